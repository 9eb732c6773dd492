// Stand-in for GregTech 5 (host, not served): what a machine may void when its outputs are full.
package gregtech.api.enums;

public enum VoidingMode {
    VOID_NONE, VOID_ITEM, VOID_FLUID, VOID_ALL
}
