// Stand-in for GregTech 5 (host, not served): the item output bus of a multiblock.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.IOutputBus;
import gregtech.api.interfaces.IOutputBusTransaction;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.util.GTUtility;
import net.minecraft.item.ItemStack;

/** (tier + 1)² slots the machine stores its products in; stacks stop at 64. */
public class MTEHatchOutputBus extends MTEHatch implements IOutputBus {
    public MTEHatchOutputBus(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, (1 + tier) * (1 + tier), new String[] {"Item Output for Multiblocks"});
    }

    public MTEHatchOutputBus(int id, String name, String regionalName, int tier, int slots) {
        super(id, name, regionalName, tier, slots, new String[] {"Item Output for Multiblocks"});
    }

    public MTEHatchOutputBus(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, (1 + tier) * (1 + tier), description, textures);
    }

    public MTEHatchOutputBus(String name, int tier, int slots, String[] description, ITexture[][][] textures) {
        super(name, tier, slots, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchOutputBus(mName, mTier, mInventory.length, mDescriptionArray, mTextures);
    }

    /**
     * Both texture methods give the bare casing texture in this stub, while GregTech 5 lays the
     * item output face overlay over it.
     */
    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    /** Machines put items in through the multiblock, not from outside. */
    @Override public boolean isItemValidForSlot(int slot, ItemStack stack) { return false; }

    /**
     * Stores the whole stack or nothing: first onto equal stacks, then into empty slots; returns
     * whether it was stored (and the stack was used up when not simulating).
     */
    public boolean storeAll(ItemStack stack) {
        ItemStack[] copy = copyInventory();
        ItemStack rest = stack.func_77946_l();
        store(copy, rest);
        if (rest.field_77994_a > 0) return false;
        System.arraycopy(copy, 0, mInventory, 0, copy.length);
        stack.field_77994_a = 0;
        markDirty();
        return true;
    }

    private ItemStack[] copyInventory() {
        ItemStack[] copy = new ItemStack[mInventory.length];
        for (int i = 0; i < copy.length; i++) copy[i] = mInventory[i] == null ? null : mInventory[i].func_77946_l();
        return copy;
    }

    /** Moves what fits of {@code stack} into {@code slots}, lowering its size. */
    static void store(ItemStack[] slots, ItemStack stack) {
        for (ItemStack held : slots) {
            if (stack.field_77994_a <= 0) return;
            if (held != null && GTUtility.areStacksEqual(held, stack)) {
                int moved = Math.min(stack.field_77994_a, 64 - held.field_77994_a);
                if (moved > 0) {
                    held.field_77994_a += moved;
                    stack.field_77994_a -= moved;
                }
            }
        }
        for (int i = 0; i < slots.length && stack.field_77994_a > 0; i++) {
            if (slots[i] == null) {
                int moved = Math.min(stack.field_77994_a, 64);
                slots[i] = stack.func_77946_l();
                slots[i].field_77994_a = moved;
                stack.field_77994_a -= moved;
            }
        }
    }

    @Override public IOutputBusTransaction createTransaction() { return new Transaction(); }

    /** Stores into a copy of the slots, written back on commit. */
    private final class Transaction implements IOutputBusTransaction {
        private final ItemStack[] pending = copyInventory();

        @Override public IOutputBus getBus() { return MTEHatchOutputBus.this; }

        @Override public boolean hasAvailableSpace() {
            for (ItemStack stack : pending) if (stack == null || stack.field_77994_a < 64) return true;
            return false;
        }

        @Override public boolean storePartial(GTUtility.ItemId id, ItemStack stack, long stackSize,
                long fullStackSize) {
            int before = stack.field_77994_a;
            store(pending, stack);
            return stack.field_77994_a < before;
        }

        @Override public void complete(GTUtility.ItemId id) {}

        @Override public void commit() {
            System.arraycopy(pending, 0, mInventory, 0, pending.length);
            markDirty();
        }
    }
}
