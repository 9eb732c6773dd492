// Stand-in for GregTech 5 (host, not served): one reason a multiblock's structure check failed.
package gregtech.api.structure.error;

public interface StructureError {
    String getID();
}
