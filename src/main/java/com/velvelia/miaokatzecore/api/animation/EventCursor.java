/*
 * Decides which cues of a document fire as playback age advances, for one instance and generation,
 * once or looping over the document duration. start, then advance, scan every cue, keep
 * occurrences above a watermark of the last age processed and not too late, apply the late policy,
 * order them by time then id, and deliver what both the instance and the owner budget allow.
 * seekSilently moves the watermark without delivering.
 */
package com.velvelia.miaokatzecore.api.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Independent one-shot/loop cursor scoped to one instance and playback generation. */
public final class EventCursor implements AutoCloseable {
    private final Thread owner=Thread.currentThread();
    public final EpochKey epoch; public final String instanceId; public final long playbackGeneration;
    private final AnimationV1.Document document; private final boolean loop; private final EventBudget localBudget, ownerBudget;
    private boolean started, closed; private long highWatermark=-1, lastFrame=-1, lastWall=-1;
    /**
     * Distinct budgets charge each event once to each; in loop mode a cue at exactly the duration
     * is rejected, as it would land on the next loop's time 0.
     */
    public EventCursor(EpochKey epoch,String instanceId,long playbackGeneration,AnimationV1.Document document,boolean loop,EventBudget localBudget,EventBudget ownerBudget){AnimationV1.require(epoch!=null&&document!=null&&playbackGeneration>=0,"cursor identity");AnimationV1.require(localBudget!=null&&ownerBudget!=null&&localBudget!=ownerBudget,"distinct instance/owner budgets");this.epoch=epoch;this.instanceId=AnimationV1.id(instanceId);this.playbackGeneration=playbackGeneration;this.document=document;this.loop=loop;this.localBudget=localBudget;this.ownerBudget=ownerBudget;if(loop)for(AnimationV1.Cue cue:document.cues)AnimationV1.require(cue.timeMs<document.durationMs,"loop cue must be in [0,duration)");}
    public static final class Occurrence{ public final EpochKey epoch; public final String instanceId,cueId; public final long playbackGeneration,loopOccurrence,absoluteTimeMs; public final AnimationV1.Cue cue; private Occurrence(EventCursor c,AnimationV1.Cue cue,long occurrence,long absoluteTimeMs){epoch=c.epoch;instanceId=c.instanceId;cueId=cue.id;playbackGeneration=c.playbackGeneration;loopOccurrence=occurrence;this.absoluteTimeMs=absoluteTimeMs;this.cue=cue;} }
    public static final class Dispatch{ public final List<Occurrence> events; public final int scanned, expired, policyDropped, budgetDropped; private Dispatch(List<Occurrence> events,int scanned,int expired,int policyDropped,int budgetDropped){this.events=Collections.unmodifiableList(new ArrayList<>(events));this.scanned=scanned;this.expired=expired;this.policyDropped=policyDropped;this.budgetDropped=budgetDropped;} }
    /** ageMs is elapsed on the instance timeline; frame and monotonicMs must not move backwards. */
    public Dispatch start(long ageMs,boolean fresh,long frame,long monotonicMs){ownerThread();AnimationV1.require(!started&&!closed,"already started/closed");AnimationV1.require(!fresh || ageMs==0,"fresh start must be t=0");check(ageMs,frame,monotonicMs);started=true;return collect(ageMs,frame,monotonicMs,true,fresh);}
    /**
     * Ages at or below the watermark return an empty dispatch without scanning, though clocks and
     * budgets are still checked and advanced first.
     */
    public Dispatch advance(long ageMs,long frame,long monotonicMs){ownerThread();AnimationV1.require(started&&!closed,"not active");check(ageMs,frame,monotonicMs);if(ageMs<=highWatermark)return new Dispatch(Collections.<Occurrence>emptyList(),0,0,0,0);return collect(ageMs,frame,monotonicMs,false,false);}
    /** Consumes history during replay/seek without playing outdated one-shot effects. */
    public void seekSilently(long ageMs){ownerThread();AnimationV1.require(started&&!closed&&ageMs>=0&&ageMs<=AnimationV1.MAX_AGE_MS,"seek");highWatermark=Math.max(highWatermark,ageMs);}    private void check(long ageMs,long frame,long monotonicMs){AnimationV1.require(ageMs>=0&&ageMs<=AnimationV1.MAX_AGE_MS,"age range");AnimationV1.require(frame>=lastFrame&&frame>=0&&monotonicMs>=lastWall&&monotonicMs>=0,"regressing presentation clock");localBudget.validateClock(frame,monotonicMs);ownerBudget.validateClock(frame,monotonicMs);localBudget.available(frame,monotonicMs);ownerBudget.available(frame,monotonicMs);lastFrame=frame;lastWall=monotonicMs;}
    /**
     * Only each cue's latest occurrence up to age counts: with duration 1000, a cue at 200 and age
     * 2350, occurrence is 2 and absolute time 2200, kept if above the watermark, else expired if
     * 150 exceeds validForMs. DROP discards on a non-fresh start and, looping, after a jump of a
     * full duration; ONCE_IF_CURRENT discards occurrences from an earlier loop than age's.
     * Over-budget events count as budgetDropped; the watermark becomes age either way.
     */
    private Dispatch collect(long age,long frame,long wall,boolean initial,boolean fresh){List<Occurrence> out=new ArrayList<>();int scanned=0,expired=0,policyDropped=0;long previous=highWatermark;for(AnimationV1.Cue cue:document.cues){scanned++;if(age<cue.timeMs)continue;long occurrence=loop?(age-cue.timeMs)/document.durationMs:0,absolute=occurrence*document.durationMs+cue.timeMs;if(absolute<=previous)continue;if(age-absolute>cue.validForMs){expired++;continue;}boolean discard=false;if(initial&&!fresh&&cue.latePolicy==AnimationV1.LatePolicy.DROP)discard=true;if(loop&&cue.latePolicy==AnimationV1.LatePolicy.ONCE_IF_CURRENT&&occurrence!=age/document.durationMs)discard=true;if(loop&&!initial&&cue.latePolicy==AnimationV1.LatePolicy.DROP&&age-previous>=document.durationMs)discard=true;if(discard){policyDropped++;continue;}out.add(new Occurrence(this,cue,occurrence,absolute));}Collections.sort(out,new Comparator<Occurrence>(){@Override public int compare(Occurrence left,Occurrence right){int c=Long.compare(left.absoluteTimeMs,right.absoluteTimeMs);return c!=0?c:left.cueId.compareTo(right.cueId);}});List<Occurrence> delivered=new ArrayList<>();int dropped=0;for(Occurrence occurrence:out){if(!localBudget.available(frame,wall)||!ownerBudget.available(frame,wall)){dropped++;continue;}localBudget.consume(wall);ownerBudget.consume(wall);delivered.add(occurrence);}highWatermark=age;return new Dispatch(delivered,scanned,expired,policyDropped,dropped);}
    private void ownerThread(){if(Thread.currentThread()!=owner)throw new IllegalStateException("event cursor owner thread");}
    @Override public void close(){ownerThread();closed=true;}
}
