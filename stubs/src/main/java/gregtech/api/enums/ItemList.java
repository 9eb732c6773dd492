// Stand-in for GregTech 5 (host, not served): GT's own items, set to stacks at load.
package gregtech.api.enums;

import gregtech.api.interfaces.IItemContainer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** Reading an entry that was never set throws, as in GT. */
public enum ItemList implements IItemContainer {
    Display_Fluid,
    Circuit_Integrated,
    Electric_Motor_UV,
    Electric_Motor_UHV,
    Electric_Piston_UHV,
    Electric_Pump_UV,
    Electric_Pump_UHV,
    Conveyor_Module_UHV,
    Robot_Arm_UHV,
    Emitter_UV,
    Emitter_UHV,
    Sensor_UHV,
    Field_Generator_UV,
    Field_Generator_UHV,
    Gravistar,
    Hull_MAX,
    Hatch_Input_LV, Hatch_Input_HV, Hatch_Input_IV, Hatch_Input_MAX,
    Hatch_Output_LV, Hatch_Output_HV, Hatch_Output_IV, Hatch_Output_MAX,
    Hatch_Input_Bus_LV, Hatch_Input_Bus_HV, Hatch_Input_Bus_IV,
    Hatch_Output_Bus_LV, Hatch_Output_Bus_HV, Hatch_Output_Bus_IV,
    Hatch_Energy_LV, Hatch_Energy_IV, Hatch_Energy_LuV,
    Hatch_Dynamo_LV, Hatch_Dynamo_IV,
    Hatch_Muffler_HV,
    Hatch_AutoMaintenance,
    Hatch_Input_ME, Hatch_Input_Bus_ME,
    Hatch_CraftingInput_Bus_ME, Hatch_CraftingInput_Bus_ME_ItemOnly, Hatch_CraftingInput_Bus_Slave;

    private ItemStack mStack;
    private boolean mHasNotBeenSet = true;

    @Override public IItemContainer set(Item item) { return set(item == null ? null : new ItemStack(item, 1, 0)); }

    @Override public IItemContainer set(ItemStack stack) {
        mHasNotBeenSet = false;
        if (stack != null) mStack = stack.func_77946_l();
        return this;
    }

    @Override public boolean hasBeenSet() { return !mHasNotBeenSet; }

    @Override public Item getItem() {
        sanityCheck();
        return mStack == null ? null : mStack.func_77973_b();
    }

    /**
     * Replacements are ignored: an entry set to null gives null here, whereas GT returns a copy of
     * the first valid replacement at the amount.
     */
    @Override public ItemStack get(long amount, Object... replacements) {
        sanityCheck();
        if (mStack == null) return null;
        ItemStack copy = mStack.func_77946_l();
        copy.field_77994_a = (int) amount;
        return copy;
    }

    /** A stack of the entry's item at another damage. */
    public ItemStack getWithDamage(long amount, long damage) {
        sanityCheck();
        return mStack == null ? null : new ItemStack(mStack.func_77973_b(), (int) amount, (int) damage);
    }

    @Override public boolean isStackEqual(Object stack) { return isStackEqual(stack, false, false); }

    /**
     * ignoreNBT is ignored and NBT is never compared here, unlike GT, which compares the stacks'
     * NBT unless ignoreNBT is set.
     */
    @Override public boolean isStackEqual(Object stack, boolean wildcard, boolean ignoreNBT) {
        if (!(stack instanceof ItemStack) || mStack == null) return false;
        ItemStack other = (ItemStack) stack;
        return other.func_77973_b() == mStack.func_77973_b() && (wildcard || other.func_77960_j() == mStack.func_77960_j());
    }

    private void sanityCheck() {
        if (mHasNotBeenSet) throw new IllegalAccessError("The Enum '" + name() + "' has not been set to an Item at this time!");
    }
}
