// Stand-in for GregTech 5 (host, not served): a hatch giving items and fluids together, by pattern.
package gregtech.common.tileentities.machines;

import java.util.Iterator;

public interface IDualInputHatch {
    Iterator<? extends IDualInputInventory> inventories();

    boolean isValid();
}
