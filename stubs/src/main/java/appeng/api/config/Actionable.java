// Stand-in for Applied Energistics 2 (host, not served): whether a storage call acts or only tries.
package appeng.api.config;

public enum Actionable {
    MODULATE, SIMULATE
}
