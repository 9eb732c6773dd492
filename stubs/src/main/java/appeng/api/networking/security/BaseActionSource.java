// Stand-in for Applied Energistics 2 (host, not served): who a storage call acts for.
package appeng.api.networking.security;

public class BaseActionSource {
    public boolean isPlayer() { return false; }

    public boolean isMachine() { return false; }
}
