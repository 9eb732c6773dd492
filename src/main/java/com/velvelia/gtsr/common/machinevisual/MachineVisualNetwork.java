/*
 * Carries machine visual data between client and server. A client calls request with a nonce, and
 * the server queues each Subscribe under the connection that sent it. At the end of each server
 * tick, tick drains that queue, checks sender, dimension, loaded position, per-player rate and
 * canObserve, then hands the player to the machine's MachineVisualState, which pushes Frame
 * messages back through send. register must run first, since it binds both message ids and puts an
 * instance on the FML bus.
 */
package com.velvelia.gtsr.common.machinevisual;

import com.velvelia.gtsr.common.network.BoundedRequestQueue;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.main.GTSteamReborn;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import io.netty.buffer.ByteBuf;

import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;

/**
 * A Subscribe is four ints and a long, so fromBytes accepts exactly 4*4+8 = 24 bytes; any other
 * length, or a y outside 0 to 255, throws before a handler runs. RATES has weak keys, so a
 * player's window is dropped with the player object.
 */
public final class MachineVisualNetwork { private static final SimpleNetworkWrapper NETWORK=NetworkRegistry.INSTANCE.newSimpleChannel("gtsr_workvis"); private static final long SESSION=new SecureRandom().nextLong(); private static final BoundedRequestQueue<Pending> QUEUE=new BoundedRequestQueue<>(); private static final Map<EntityPlayerMP,Rate> RATES=new WeakHashMap<>(); public static final class Subscribe implements IMessage { int d,x,y,z; long nonce; @Override public void fromBytes(ByteBuf b) { if(b.readableBytes()!=24) throw new IllegalArgumentException("Machine subscription length"); d=b.readInt(); x=b.readInt(); y=b.readInt(); z=b.readInt(); nonce=b.readLong(); if(y<0||y>=256) throw new IllegalArgumentException("Machine subscription height"); } @Override public void toBytes(ByteBuf b) { b.writeInt(d).writeInt(x).writeInt(y).writeInt(z).writeLong(nonce); } }
 /**
  * Length and range checks live in MachineVisualSnapshot.read.
  */
 public static final class Frame implements IMessage { MachineVisualSnapshot s; @Override public void fromBytes(ByteBuf b) { s=MachineVisualSnapshot.read(b); } @Override public void toBytes(ByteBuf b) { s.write(b); } }
 /**
  * No world access happens here; the message waits in QUEUE, keyed by its connection, until tick.
  */
 public static final class SubscribeHandler implements IMessageHandler<Subscribe,IMessage> { @Override public IMessage onMessage(Subscribe m,MessageContext c) { var h=c.getServerHandler(); QUEUE.offer(h,new Pending(h,m)); return null; } }
 public static final class FrameHandler implements IMessageHandler<Frame,IMessage> { @Override public IMessage onMessage(Frame m,MessageContext c) { GTSteamReborn.proxy.receiveMachineVisual(m.s); return null; } }
 /**
  * Only register creates an instance, because tick is an instance method on the event bus.
  */
 private MachineVisualNetwork() {}
 public static void register() { NETWORK.registerMessage(SubscribeHandler.class,Subscribe.class,0,Side.SERVER); NETWORK.registerMessage(FrameHandler.class,Frame.class,1,Side.CLIENT); FMLCommonHandler.instance().bus().register(new MachineVisualNetwork()); }
 static long session() { return SESSION; }
 /**
  * The nonce is echoed in every Frame sent for this subscription, letting the client match
  * replies.
  */
 public static void request(MachineVisualHost host,long nonce) { IGregTechTileEntity b=host.getBaseMetaTileEntity(); Subscribe m=new Subscribe(); m.d=b.getWorld().field_73011_w.field_76574_g; m.x=b.getXCoord(); m.y=b.getYCoord(); m.z=b.getZCoord(); m.nonce=nonce; NETWORK.sendToServer(m); }
 static void send(EntityPlayerMP player,MachineVisualSnapshot s) { Frame f=new Frame(); f.s=s; NETWORK.sendTo(f,player); }
 /**
  * All checks must hold: the player is current and in the tile's world, that world is a
  * WorldServer, func_145837_r is false, h is still the tile's meta tile, func_70092_e to the block
  * centre is at most 64*64, and the player manager accepts the chunk at x>>4, z>>4 (x = 37 gives
  * 2).
  */
 static boolean canObserve(EntityPlayerMP p,MachineVisualHost h) { IGregTechTileEntity b=h.getBaseMetaTileEntity(); return ServerPacketAuthority.isCurrentPlayer(p)&&p.field_70170_p==b.getWorld()&&b.getWorld() instanceof WorldServer&&!((TileEntity)b).func_145837_r()&&b.getMetaTileEntity()==h&&p.func_70092_e(b.getXCoord()+.5,b.getYCoord()+.5,b.getZCoord()+.5)<=64*64&&((WorldServer)b.getWorld()).func_73040_p().func_72694_a(p,b.getXCoord()>>4,b.getZCoord()>>4); }
 // Handles at most 64 queued subscriptions per server tick; each player may subscribe at most 64 times per 20 ticks.
 @SubscribeEvent public void tick(TickEvent.ServerTickEvent e) { if(e.phase!=TickEvent.Phase.END) return; for(int i=0;i<BoundedRequestQueue.MAX_PER_TICK;i++) { Pending q=QUEUE.poll(); if(q==null) return; var p=q.player; var m=q.m; if(!ServerPacketAuthority.isCurrentPlayer(p,q.h)||p.field_71093_bK!=m.d||!p.field_70170_p.func_72899_e(m.x,m.y,m.z)) continue; Rate r=RATES.computeIfAbsent(p,k->new Rate()); if(p.field_70173_aa<r.tick||p.field_70173_aa-r.tick>=20) { r.tick=p.field_70173_aa; r.count=0; } if(++r.count>64) continue; TileEntity t=p.field_70170_p.func_147438_o(m.x,m.y,m.z); if(!(t instanceof IGregTechTileEntity)) continue; IGregTechTileEntity d=(IGregTechTileEntity)t; if(d.getMetaTileEntity() instanceof MachineVisualHost h&&canObserve(p,h)) h.visualState().subscribe(h,p,m.nonce); } }
 /**
  * tick holds the field_70173_aa value that opened the 20-tick window; a window opened at 100
  * still counts a request at 119, while 120 or any lower value resets count.
  */
 private static final class Rate { int tick,count; }
 /**
  * player is captured at receipt so tick can verify the connection still belongs to that player.
  */
 private static final class Pending { final EntityPlayerMP player; final NetHandlerPlayServer h; final Subscribe m; Pending(NetHandlerPlayServer h,Subscribe m) { player=h.field_147369_b; this.h=h; this.m=m; } }
}
