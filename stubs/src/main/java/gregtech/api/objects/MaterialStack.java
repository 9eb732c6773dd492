// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.api.objects;

import gregtech.api.enums.Materials;

public class MaterialStack {
    public Materials mMaterial;
    public long mAmount;

    public MaterialStack(Materials material, long amount) {
        mMaterial = material;
        mAmount = amount;
    }
}
