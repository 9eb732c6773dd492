/*
 * Holds the compiled plan of one playing animation and samples frames from it, confined to the
 * thread that built it. Every call but close checks that thread and that the instance is open;
 * replacement swaps the plan but keeps id and generation.
 */
package com.velvelia.miaokatzecore.api.animation;

import java.io.IOException;
import java.io.InputStream;

public final class AnimationInstance implements AutoCloseable {
    public final String instanceId; public final long playbackGeneration;
    private final Thread owner = Thread.currentThread();
    private CompiledPlan current; private boolean closed, preparing;
    public AnimationInstance(String id,long generation,CompiledPlan initial)
    {instanceId=AnimationV1.id(id);AnimationV1.require(generation>=0&&initial!=null,"instance identity/plan");playbackGeneration=generation;current=initial;}
    public CompiledPlan plan(){active();return current;}
    public SampledFrame evaluate(EvaluationInput input){active();return current.sample(input);}
    public void replace(CompiledPlan plan){active();if(preparing)throw new IllegalStateException("animation replacement already preparing");if(plan==null)throw new IllegalArgumentException("plan");current=plan;}
    /**
     * Decoding and compiling finish before current changes, so a read or compile failure leaves
     * the old plan active; preparing is cleared in finally before replace runs, because replace
     * rejects calls while it is set.
     */
    public void replaceFrom(InputStream json)throws IOException{active();if(preparing)throw new IllegalStateException("animation replacement already preparing");preparing=true;CompiledPlan next;try{next=CompiledPlan.compile(StrictJsonCodec.decode(json));}finally{preparing=false;}replace(next);}
    private void active(){ownerThread();if(closed)throw new IllegalStateException("animation instance closed");}
    private void ownerThread(){if(Thread.currentThread()!=owner)throw new IllegalStateException("animation instance owner thread");}
    /**
     * Drops the plan; later calls other than close throw, and a second close is harmless.
     */
    @Override public void close(){ownerThread();closed=true;current=null;}
}
