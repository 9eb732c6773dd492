// Stand-in for GregTech 5 (host, not served): a single-block processing machine of one recipe map.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.recipe.RecipeMap;

public abstract class MTEBasicMachine extends MTEBasicTank {
    public MTEBasicMachine(int id, String name, String regionalName, int tier, int slots, String[] description) {
        super(id, name, regionalName, tier, slots, description);
    }

    public MTEBasicMachine(String name, int tier, int slots, String[] description, ITexture[][][] textures) {
        super(name, tier, slots, description, textures);
    }

    /** The map the machine processes, or null. */
    public RecipeMap<?> getRecipeMap() { return null; }

    @Override public int getCapacity() { return 16000; }
}
