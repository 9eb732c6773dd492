/*
 * Runs only on the client. It sends the wand's target to the server and queues "open" packets
 * coming back. On each tick end, it opens a debug menu for each queued packet that still matches
 * the player's current state.
 */
package com.velvelia.gtsr.common.debug;

import com.velvelia.gtsr.client.gui.mui2.tools.WandMenuScreens;
import com.velvelia.gtsr.client.gui.wand.GuiMachineDebugSelector;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.items.SingularityTuningWand;
import com.velvelia.gtsr.common.network.WandNet;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;

import org.lwjgl.input.Keyboard;

@SideOnly(Side.CLIENT)
public final class WandClient {
    /**
     * A concurrent queue lets `enqueue` add packets while `tick` drains them on the client tick.
     */
    private static final ConcurrentLinkedQueue<WandNet.PacketOpen> OPEN=new ConcurrentLinkedQueue<>();
    public static void init(){FMLCommonHandler.instance().bus().register(new WandClient());}
    public static void enqueue(WandNet.PacketOpen m){OPEN.add(m);}
    /**
     * Mode 0 means Alt is held and takes priority over sneaking. Sneaking gives 2, and neither
     * gives 1. The dimension, meta-tile ID and hotbar slot are sent so the reply can be checked
     * against the player's state.
     */
    public static void useTarget(EntityPlayer p,IGregTechTileEntity base,int x,int y,int z){boolean altHeld=Keyboard.isKeyDown(Keyboard.KEY_LMENU)||Keyboard.isKeyDown(Keyboard.KEY_RMENU);WandNet.sendTarget(x,y,z,p.field_71093_bK,base.getMetaTileID(),altHeld?0:(p.func_70093_af()?2:1),p.field_71071_by.field_70461_c);}
    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent e){if(e.phase!=TickEvent.Phase.END)return;WandNet.PacketOpen msg;while((msg=OPEN.poll())!=null){Minecraft mc=Minecraft.func_71410_x();if(mc.field_71441_e==null||mc.field_71439_g==null||mc.field_71439_g.field_71093_bK!=msg.dimension)continue;ItemStack stack=mc.field_71439_g.func_70694_bm();if(stack==null||!(stack.func_77973_b() instanceof SingularityTuningWand)||mc.field_71439_g.field_71071_by.field_70461_c!=msg.slot)continue;TileEntity te=mc.field_71441_e.func_147438_o(msg.x,msg.y,msg.z);if(!(te instanceof IGregTechTileEntity))continue;IGregTechTileEntity base=(IGregTechTileEntity)te;if(base.getMetaTileID()!=msg.metaId)continue;MachineDebugRegistry.Adapter a=MachineDebugRegistry.find(base.getMetaTileEntity());if(a==null||!a.family().equals(msg.family))continue;MachineDebugRegistry.Option[]schema=a.options(base.getMetaTileEntity());if(schema.length!=msg.values.length)continue;if(Mui2TerminalRoutes.toolMenus)WandMenuScreens.openProfile(msg.token,a.family(),schema,msg.values,false);else mc.func_147108_a(new GuiMachineDebugSelector(msg.token,a.family(),schema,msg.values));}}}
