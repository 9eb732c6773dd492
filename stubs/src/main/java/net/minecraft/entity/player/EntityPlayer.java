// Stand-in for Minecraft players (host, not served): inventory, held item, open container, game profile, chat; SRG member names.
package net.minecraft.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase implements ICommandSender {
    /** Forge: the key inside getEntityData() whose compound survives death and dimension changes. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    public final Container field_71069_bz;
    public Container field_71070_bA;
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();
    private final GameProfile field_146106_i;
    private final List<IChatComponent> chat = new ArrayList<>();

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        field_146106_i = profile;
        // A player's id is its profile's (an offline one from the name when the profile has none).
        field_96093_i = profile.getId() != null ? profile.getId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(StandardCharsets.UTF_8));
        field_70131_O = 1.8F;
        field_71069_bz = new ContainerPlayer(field_71071_by, world == null || !world.field_72995_K, this);
        field_71070_bA = field_71069_bz;
        if (world != null) {
            ChunkCoordinates spawn = world.func_72861_E();
            func_70012_b(spawn.field_71574_a + 0.5D, spawn.field_71572_b + 1, spawn.field_71573_c + 0.5D, 0.0F, 0.0F);
        }
    }

    public GameProfile func_146103_bH() { return field_146106_i; }

    @Override public String func_70005_c_() { return field_146106_i.getName(); }

    /**
     * Forge's fires a name-format event and caches the result; this stub returns the plain name.
     */
    public String getDisplayName() { return func_70005_c_(); }

    /**
     * Minecraft's adds the team's formatting and a click that suggests a message; here it is the
     * plain name.
     */
    @Override public IChatComponent func_145748_c_() { return new net.minecraft.util.ChatComponentText(func_70005_c_()); }

    @Override public World func_130014_f_() { return field_70170_p; }

    @Override
    public ChunkCoordinates func_82114_b() {
        return new ChunkCoordinates((int) Math.floor(field_70165_t + 0.5D), (int) Math.floor(field_70163_u + 0.5D),
                (int) Math.floor(field_70161_v + 0.5D));
    }

    @Override public ItemStack func_70694_bm() { return field_71071_by.func_70448_g(); }

    @Override public float func_70047_e() { return 1.62F; }

    /** The stand-in's players do not sneak. */
    @Override public boolean func_70093_af() { return false; }

    /** Records the message; a connected server player also sends it to its client. */
    @Override
    public void func_145747_a(IChatComponent message) { chat.add(message); }

    /** The chat messages this player has received, oldest first. */
    public List<IChatComponent> chatMessages() { return Collections.unmodifiableList(chat); }

    /** Opens a chest's window over the inventory (on the server; the client's opens with it). */
    public void func_71007_a(IInventory inventory) {
        if (field_70170_p == null || field_70170_p.field_72995_K) return;
        if (field_71070_bA != field_71069_bz) func_71053_j();
        // Minecraft opens chests in EntityPlayerMP, with a new window id sent to the client; here
        // neither happens.
        field_71070_bA = new ContainerChest(field_71071_by, inventory);
    }

    /** Closes the open container and falls back to the player's own inventory. */
    public void func_71053_j() {
        if (field_71070_bA != null) field_71070_bA.func_75134_a(this);
        field_71070_bA = field_71069_bz;
    }

    /** One tick between the player tick events; an open container the player may no longer use closes. */
    @Override
    public void func_70071_h_() {
        FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.func_70071_h_();
        if (field_70170_p != null && !field_70170_p.field_72995_K && field_71070_bA != null
                && !field_71070_bA.func_75145_c(this)) {
            func_71053_j();
        }
        FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    public void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        // Minecraft also saves inventory items, abilities and experience; only the held slot is
        // written here.
        tag.func_74768_a("SelectedItemSlot", field_71071_by.field_70461_c);
    }

    @Override
    public void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        field_71071_by.field_70461_c = tag.func_74762_e("SelectedItemSlot");
    }
}
