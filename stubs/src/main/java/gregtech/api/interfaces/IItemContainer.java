// Stand-in for GregTech 5 (host, not served): item lists whose entries are set to stacks at load.
package gregtech.api.interfaces;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public interface IItemContainer {
    Item getItem();

    boolean hasBeenSet();

    boolean isStackEqual(Object stack);

    boolean isStackEqual(Object stack, boolean wildcard, boolean ignoreNBT);

    ItemStack get(long amount, Object... replacements);

    IItemContainer set(Item item);

    IItemContainer set(ItemStack stack);
}
