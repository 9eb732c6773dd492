/*
 * Tracks one machine's visual state on the server. advanced records work at a tick, and observe
 * samples the machine into a snapshot. observe sends only on a change or every 20 ticks.
 * Subscribed players are kept by identity, each with its nonce.
 */
package com.velvelia.gtsr.common.machinevisual;

import com.velvelia.gtsr.main.GTSteamReborn;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * generation comes from a shared counter starting at 1, satisfying read's generation > 0.
 * previousFlags = -1 can never equal real flags (0 to 15), so the first observe is always an
 * event.
 */
public final class MachineVisualState { private static final AtomicLong GENERATIONS=new AtomicLong(); private final long generation=GENERATIONS.incrementAndGet(); private long workSequence,lastAdvanceTick=Long.MIN_VALUE,sequence,lastSentTick=Long.MIN_VALUE; private int previousProgress,previousFlags=-1,previousOrientation=-1,previousDuration=-1; private MachineVisualSnapshot current; private final Map<EntityPlayerMP,Long> subscriptions=new IdentityHashMap<>();
 public void advanced(long tick){workSequence++;lastAdvanceTick=tick;}
 /**
  * The working bit needs advanced for this same tick first. A drop in progress, such as 40 to 0,
  * counts as an event. Progress is clamped into [0, duration], so 120 of 100 becomes 100. Players
  * failing canObserve are removed while sending.
  */
 public void observe(MachineVisualHost h,long tick,boolean formed,int progress,int duration,boolean motion){IGregTechTileEntity b=h.getBaseMetaTileEntity(); if(b.isClientSide()){GTSteamReborn.proxy.observeMachineVisual(h,tick);return;} boolean active=formed&&lastAdvanceTick==tick; int flags=(formed?1:0)|(motion?2:0)|(active?4:0)|(b.isAllowedToWork()?0:8); int orientation=h.getExtendedFacing().getIndex(); boolean event=flags!=previousFlags||orientation!=previousOrientation||duration!=previousDuration||progress<previousProgress; previousProgress=progress; previousFlags=flags; previousOrientation=orientation; previousDuration=duration; current=new MachineVisualSnapshot(b.getWorld().field_73011_w.field_76574_g,b.getXCoord(),b.getYCoord(),b.getZCoord(),b.getMetaTileID(),orientation,flags,Math.max(0,Math.min(progress,duration)),Math.max(0,duration),MachineVisualNetwork.session(),0,generation,h.visualDefinition().revision,++sequence,tick,workSequence,lastAdvanceTick); if(!event&&lastSentTick!=Long.MIN_VALUE&&tick-lastSentTick<20)return; lastSentTick=tick; for(var it=subscriptions.entrySet().iterator();it.hasNext();){var e=it.next(); if(!MachineVisualNetwork.canObserve(e.getKey(),h)){it.remove();continue;} MachineVisualNetwork.send(e.getKey(),current.withNonce(e.getValue()));} }
 /**
  * Ignored until the first server observe; a repeat subscribe replaces the nonce and sends the
  * current frame at once.
  */
 void subscribe(MachineVisualHost h,EntityPlayerMP p,long nonce){if(current==null||!MachineVisualNetwork.canObserve(p,h))return;subscriptions.put(p,nonce);MachineVisualNetwork.send(p,current.withNonce(nonce));}
 public MachineVisualSnapshot snapshot(){return current;} }
