// Stand-in for GregTech 5 (host, not served): the structure errors GT knows.
package gregtech.api.structure.error;

public final class StructureErrorRegistry {
    public static final StructureError UNKNOWN_STRUCTURE_ERROR = () -> "unknown";

    private StructureErrorRegistry() {}
}
