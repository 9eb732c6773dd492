/*
 * Rate-limits events per frame and per rolling second for cursors on its owner thread, keeping
 * recent event times in a ring sized to the per-second cap.
 */
package com.velvelia.miaokatzecore.api.animation;

/** One budget instance may be shared only by cursors driven by the same owner thread. */
public final class EventBudget {
    private final Thread owner=Thread.currentThread();
    public final int maxPerFrame,maxPerSecond; private final long[] times; private int head,count,frameCount; private long frame=-1,lastTime=-1;
    public EventBudget(int maxPerFrame,int maxPerSecond){AnimationV1.require(maxPerFrame>=1&&maxPerFrame<=128&&maxPerSecond>=1&&maxPerSecond<=4096,"event budget");this.maxPerFrame=maxPerFrame;this.maxPerSecond=maxPerSecond;times=new long[maxPerSecond];}
    void validateClock(long frameId,long monotonicMs){if(Thread.currentThread()!=owner)throw new IllegalStateException("event budget owner thread");AnimationV1.require(frameId>=frame&&frameId>=0&&monotonicMs>=lastTime&&monotonicMs>=0,"regressing budget clock/frame");}
    /**
     * A new frame id resets the frame count, and times at least 1000 ms old leave the head; with a
     * per-second cap of 2 and events at 100 and 600, a call at 1099 returns false but one at 1100
     * frees a slot.
     */
    boolean available(long frameId,long monotonicMs){validateClock(frameId,monotonicMs);if(frameId!=frame){frame=frameId;frameCount=0;}lastTime=monotonicMs;while(count>0&&monotonicMs-times[head]>=1000){head=(head+1)%times.length;count--;}return frameCount<maxPerFrame&&count<maxPerSecond;}
    /**
     * Only appends; callers must first get true from available.
     */
    void consume(long time){times[(head+count)%times.length]=time;count++;frameCount++;}
}
