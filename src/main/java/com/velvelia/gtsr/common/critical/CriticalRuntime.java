/*
 * Registers critical-machine support with the game and guards the machines while the world runs.
 * register, guarded to run once, registers the render anchor block, a Forge event listener and the
 * night clock. CLEARANCE holds server-side states added by registerClearance until
 * unregisterClearance, and every server block event reaches changedDuringClearance, which forwards
 * the position to each tracked state in the same world. The listener also invalidates world data
 * at changed positions, cancels breaking or using protected blocks, limits who can break a
 * controller, and hands explosions and world unloads to CriticalBlockProtection.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.loader.recipes.CriticalMachineRecipes;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.util.GTUtility;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.event.world.WorldEvent;

public final class CriticalRuntime {
    private static boolean registered;
    /**
     * Backed by a WeakHashMap, so a state that is never unregistered can still be collected once
     * nothing else refers to it.
     */
    private static final Set<CriticalMachineState> CLEARANCE =
        Collections.newSetFromMap(new WeakHashMap<CriticalMachineState, Boolean>());

    /**
     * States with no world, or whose world has field_72995_K set, are never added, matching the
     * check in changedDuringClearance.
     */
    static void registerClearance(CriticalMachineState state) {
        if (state.worldObj != null && !state.worldObj.field_72995_K) CLEARANCE.add(state);
    }

    static void unregisterClearance(CriticalMachineState state) {
        if (state.worldObj != null && !state.worldObj.field_72995_K) CLEARANCE.remove(state);
    }

    /**
     * The isEmpty check skips the loop when nothing is tracked; only states sharing the event's
     * exact world object record the position.
     */
    public static void changedDuringClearance(World world, int x, int y, int z) {
        if (world.field_72995_K || CLEARANCE.isEmpty()) return;
        for (CriticalMachineState state : CLEARANCE) {
            if (state.worldObj == world) state.recordClearanceChange(x, y, z);
        }
    }

    private CriticalRuntime() {}

    public static ItemStack getLoomControllerStack() {
        return GTSRItemList.CriticalLoom.get(1);
    }

    public static int getLoomMetaId() {
        return MetaTileEntityID.CRITICAL_LOOM.ID;
    }

    public static void registerRecipes() {
        CriticalMachineRecipes.register();
    }

    /**
     * The flag keeps the listener from being subscribed twice, which would make each event be
     * handled twice.
     */
    public static void register() {
        if (registered) return;
        CriticalRenderAnchors.register();
        MinecraftForge.EVENT_BUS.register(new StructureChangeListener());
        CriticalNightClock.register();
        registered = true;
    }

    public static final class StructureChangeListener {
        @SubscribeEvent
        public void onWorldUnload(WorldEvent.Unload event) {
            CriticalBlockProtection.unloadClientWorld(event.world);
        }
        /**
         * LOWEST priority makes this run after handlers of higher priority, so the filter sees the
         * explosion as they left it.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onExplosion(ExplosionEvent.Detonate event) {
            CriticalBlockProtection.filterExplosion(event);
        }

        /**
         * Protected blocks cannot be broken by anyone; this check comes before the controller
         * lookup, so it covers non-machine blocks too.
         */
        @SubscribeEvent
        public void onControllerBreak(BlockEvent.BreakEvent event) {
            if (event.world.field_72995_K) return;
            if (CriticalBlockProtection.protects(event.world, event.x, event.y, event.z)) {
                event.setCanceled(true);
                return;
            }
            TileEntity tileEntity = event.world.func_147438_o(event.x, event.y, event.z);
            if (!(tileEntity instanceof IGregTechTileEntity)) return;
            IMetaTileEntity metaTileEntity = ((IGregTechTileEntity) tileEntity).getMetaTileEntity();
            if (!(metaTileEntity instanceof MTECriticalMachine)) return;
            MTECriticalMachine machine = (MTECriticalMachine) metaTileEntity;
            CriticalMachineState state = machine.getCriticalState();
            // A loom-owned main whose effective state is its own local state may be broken only if
            // canRemoveOrphanedMain accepts the player; any other controller needs both canUse for
            // the player and canRemove.
            if (machine.getLocalCriticalState().isLoomOwnedMain() &&
                state == machine.getLocalCriticalState()) {
                event.setCanceled(!machine.canRemoveOrphanedMain(event.getPlayer()));
                return;
            }
            if (!state.canUse(event.getPlayer()) || !state.canRemove()) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public void onPlayerInteract(PlayerInteractEvent event) {
            // Client worlds and RIGHT_CLICK_AIR are ignored; the remaining actions are checked
            // against the clicked position.
            if (event.world.field_72995_K || event.action == PlayerInteractEvent.Action.RIGHT_CLICK_AIR) return;
            if (!CriticalBlockProtection.protects(event.world, event.x, event.y, event.z)) return;
            // Left clicks on protected blocks are always cancelled.
            if (event.action == PlayerInteractEvent.Action.LEFT_CLICK_BLOCK) {
                event.setCanceled(true);
                return;
            }
            // On a protected material block a right click may still place a held ItemBlock against
            // it, by denying the block's own use and allowing the item's. Placement is refused
            // when the event is already cancelled or item use denied, nothing or a non-block is
            // held, the face is UNKNOWN, or the neighbouring cell fails func_147437_c or is
            // protected; e.g. face 1 (UP) at 10,64,10 tests 10,65,10.
            if (event.world.func_147439_a(event.x, event.y, event.z) instanceof CriticalMaterials.MaterialBlock) {
                ItemStack held = event.entityPlayer == null ? null : event.entityPlayer.func_70694_bm();
                ForgeDirection side = ForgeDirection.getOrientation(event.face);
                if (event.isCanceled() || event.useItem == Event.Result.DENY ||
                    held == null || !(held.func_77973_b() instanceof ItemBlock) ||
                    side == ForgeDirection.UNKNOWN ||
                    !event.world.func_147437_c(event.x + side.offsetX, event.y + side.offsetY,
                        event.z + side.offsetZ) ||
                    CriticalBlockProtection.protects(event.world, event.x + side.offsetX,
                        event.y + side.offsetY, event.z + side.offsetZ)) {
                    event.setCanceled(true);
                } else {
                    event.useBlock = Event.Result.DENY;
                    event.useItem = Event.Result.ALLOW;
                }
            } else if (event.entityPlayer != null &&
                GTUtility.isStackInList(event.entityPlayer.func_70694_bm(), GregTechAPI.sWrenchList)) {
                // On other protected blocks only a right click with an item from the GregTech
                // wrench list is cancelled.
                event.setCanceled(true);
            }
        }

        /**
         * Taking the BlockEvent base type means Forge also delivers its subclasses here, so each
         * server block event both notifies clearance states and invalidates world data at that
         * position.
         */
        @SubscribeEvent
        public void onChange(BlockEvent event) {
            if (!event.world.field_72995_K) {
                CriticalRuntime.changedDuringClearance(event.world, event.x, event.y, event.z);
                CriticalWorldData.get(event.world).invalidateAt(event.world, event.x, event.y, event.z);
            }
        }
    }
}
