// Stand-in for GregTech 5 (host, not served): the programmed circuit; its damage is the circuit number.
package gregtech.common.items;

import net.minecraft.item.Item;

public class GTIntegratedCircuitItem extends Item {
    public GTIntegratedCircuitItem() {
        func_77655_b("gt.integrated_circuit");
        func_77627_a(true);
    }
}
