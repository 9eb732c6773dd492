// Stand-in for GregTech 5 (host, not served): an underground fluid vein kind from the config.
package gregtech.api.objects;

import net.minecraftforge.common.config.ConfigCategory;

public class GTUOFluid {
    public String Registry = "null";
    public int MaxAmount;
    public int MinAmount;
    public int Chance;
    public int DecreasePerOperationAmount;

    /**
     * The category is ignored, so every field keeps its default, unlike GregTech, which reads them
     * from the config.
     */
    public GTUOFluid(ConfigCategory category) {}
}
