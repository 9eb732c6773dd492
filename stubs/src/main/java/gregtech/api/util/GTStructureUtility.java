// Stand-in for GregTech 5 (host, not served): GT's structure element helpers.
package gregtech.api.util;

public final class GTStructureUtility {
    private GTStructureUtility() {}

    /** A hatch element builder for machines of this class. */
    public static <T> HatchElementBuilder<T> buildHatchAdder(Class<T> machineClass) { return HatchElementBuilder.builder(); }

    public static <T> HatchElementBuilder<T> buildHatchAdder() { return HatchElementBuilder.builder(); }
}
