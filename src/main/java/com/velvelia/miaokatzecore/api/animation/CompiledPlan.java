/*
 * Pairs a validated document with a content hash computed once at compile time, and samples the
 * document at the input's local time through Sampler.
 */
package com.velvelia.miaokatzecore.api.animation;

/** Compiled immutable evaluation snapshot. It owns no file, script, or engine state. */
public final class CompiledPlan {
    public final AnimationV1.Document document; public final String contentHash;
    private CompiledPlan(AnimationV1.Document document,String contentHash){this.document=document;this.contentHash=contentHash;}
    public static CompiledPlan compile(AnimationV1.Document document){return new CompiledPlan(document,StrictJsonCodec.contentHash(document));}
    public SampledFrame sample(EvaluationInput input){if(input==null)throw new IllegalArgumentException("evaluation input");return Sampler.sample(document,input.localTimeMs);}
}
