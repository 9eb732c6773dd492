/*
 * Holds one immutable visual frame of a machine in a fixed 100-byte layout: nine ints then eight
 * longs. MachineVisualState builds one per server observation and stamps each subscriber's nonce
 * through withNonce. write and read must keep the same field order, and read rejects any frame
 * with a wrong length or out-of-range fields.
 */
package com.velvelia.gtsr.common.machinevisual;

import io.netty.buffer.ByteBuf;

/**
 * BYTES is 9*4 + 8*4... wait, 9*4 + 8*8 = 100.
 */
public final class MachineVisualSnapshot { public static final int BYTES = 100; public final int dimension,x,y,z,registryId,orientation,flags,progress,duration; public final long session,nonce,generation,revision,sequence,sampledTick,workSequence,lastAdvanceTick;
 MachineVisualSnapshot(int dimension,int x,int y,int z,int registryId,int orientation,int flags,int progress,int duration,long session,long nonce,long generation,long revision,long sequence,long sampledTick,long workSequence,long lastAdvanceTick){this.dimension=dimension;this.x=x;this.y=y;this.z=z;this.registryId=registryId;this.orientation=orientation;this.flags=flags;this.progress=progress;this.duration=duration;this.session=session;this.nonce=nonce;this.generation=generation;this.revision=revision;this.sequence=sequence;this.sampledTick=sampledTick;this.workSequence=workSequence;this.lastAdvanceTick=lastAdvanceTick;}
 /**
  * Copies every field except the nonce, so one snapshot serves many subscribers.
  */
 MachineVisualSnapshot withNonce(long n){return new MachineVisualSnapshot(dimension,x,y,z,registryId,orientation,flags,progress,duration,session,n,generation,revision,sequence,sampledTick,workSequence,lastAdvanceTick);}
 /**
  * flags bits are 1 formed, 2 motion, 4 working, 8 stop intent; 5 means formed and working.
  */
 public boolean formed(){return (flags&1)!=0;} public boolean motionShape(){return(flags&2)!=0;} public boolean working(){return(flags&4)!=0;} public boolean stopIntent(){return(flags&8)!=0;}
 public void write(ByteBuf b){b.writeInt(dimension).writeInt(x).writeInt(y).writeInt(z).writeInt(registryId).writeInt(orientation).writeInt(flags).writeInt(progress).writeInt(duration).writeLong(session).writeLong(nonce).writeLong(generation).writeLong(revision).writeLong(sequence).writeLong(sampledTick).writeLong(workSequence).writeLong(lastAdvanceTick);}
 /**
  * Length is checked before reading; ranges checked afterwards include orientation 0 to 95, only
  * the low four flag bits, 0 <= progress <= duration, and generation above zero.
  */
 public static MachineVisualSnapshot read(ByteBuf b){if(b.readableBytes()!=BYTES)throw new IllegalArgumentException("Machine visual frame length");MachineVisualSnapshot s=new MachineVisualSnapshot(b.readInt(),b.readInt(),b.readInt(),b.readInt(),b.readInt(),b.readInt(),b.readInt(),b.readInt(),b.readInt(),b.readLong(),b.readLong(),b.readLong(),b.readLong(),b.readLong(),b.readLong(),b.readLong(),b.readLong());if(s.orientation<0||s.orientation>=96||(s.flags&~0xf)!=0||s.progress<0||s.duration<0||s.progress>s.duration||s.sequence<0||s.generation<=0||s.workSequence<0||s.y<0||s.y>=256)throw new IllegalArgumentException("Machine visual frame range");return s;}
}
