/*
 * Carries the time, in milliseconds, at which a plan is sampled; no range is checked here.
 */
package com.velvelia.miaokatzecore.api.animation;

public final class EvaluationInput {
    public final long localTimeMs;
    public EvaluationInput(long localTimeMs){this.localTimeMs=localTimeMs;}

}
