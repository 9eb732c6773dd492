// Stand-in for Applied Energistics 2 (host, not served): a machine storage calls can act for.
package appeng.api.networking.security;

public interface IActionHost {
}
