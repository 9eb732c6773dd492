// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.common.registry;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;

import cpw.mods.fml.common.Loader;

/**
 * Registers under "modid:name" for the mod whose code runs, as FML does. Block ids are handed out
 * from 256 up, item ids from 4096 up, each the lowest free one; a block's item shares its id.
 * A name registered twice is refused.
 */
public final class GameRegistry {
    private GameRegistry() {}

    public static void registerItem(Item item, String name) {
        String key = owner() + ":" + name;
        if (Item.field_150901_e.func_148741_d(key)) throw new IllegalArgumentException("The name " + key + " has been registered twice");
        int id = 4096;
        while (Item.field_150901_e.func_148754_a(id) != null) id++;
        Item.field_150901_e.func_148756_a(id, key, item);
    }

    public static Block registerBlock(Block block, String name) {
        return registerBlock(block, ItemBlock.class, name);
    }

    public static Block registerBlock(Block block, Class<? extends ItemBlock> itemClass, String name) {
        String key = owner() + ":" + name;
        if (Block.field_149771_c.func_148741_d(key)) throw new IllegalArgumentException("The name " + key + " has been registered twice");
        ItemBlock item;
        try {
            item = itemClass.getConstructor(Block.class).newInstance(block);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make the item of block " + key, e);
        }
        int id = 256;
        while (Block.field_149771_c.func_148754_a(id) != null || Item.field_150901_e.func_148754_a(id) != null) id++;
        Block.field_149771_c.func_148756_a(id, key, block);
        Item.field_150901_e.func_148756_a(id, key, item);
        return block;
    }

    public static void registerTileEntity(Class<? extends TileEntity> type, String id) {
        TileEntity.func_145826_a(type, id);
    }

    public static Item findItem(String modId, String name) {
        return (Item) Item.field_150901_e.func_82594_a(modId + ":" + name);
    }

    /** A stack of the named item, or null when no mod registered it. */
    public static ItemStack findItemStack(String modId, String name, int stackSize) {
        Item item = findItem(modId, name);
        return item == null ? null : new ItemStack(item, stackSize, 0);
    }

    /** The mod id and name an item was registered under, or null for an unregistered one. */
    public static UniqueIdentifier findUniqueIdentifierFor(Item item) {
        String key = Item.field_150901_e.func_148750_c(item);
        return key == null ? null : new UniqueIdentifier(key);
    }

    /** A registry name split at its colon. */
    public static final class UniqueIdentifier {
        public final String modId;
        public final String name;

        public UniqueIdentifier(String key) {
            int colon = key.indexOf(':');
            modId = colon < 0 ? "minecraft" : key.substring(0, colon);
            name = key.substring(colon + 1);
        }

        @Override
        public String toString() { return modId + ":" + name; }
    }

    private static String owner() {
        String modid = Loader.activeModId();
        return modid == null ? "minecraft" : modid;
    }
}
