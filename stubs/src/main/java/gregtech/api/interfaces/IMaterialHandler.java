// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.api.interfaces;

/** Called during GT's material init, so a mod can add its own materials. */
public interface IMaterialHandler {
    void onMaterialsInit();
}
