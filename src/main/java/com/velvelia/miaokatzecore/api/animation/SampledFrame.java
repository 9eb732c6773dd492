/*
 * Immutable result of sampling a document at one local time: an insertion-ordered copy of values
 * keyed by track id, plus the source for identity checks.
 */
package com.velvelia.miaokatzecore.api.animation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SampledFrame {
    private final AnimationV1.Document source;
    public final String documentId; public final long localTimeMs; public final Map<String,Double> valuesByTrack;
    SampledFrame(AnimationV1.Document source,long time,Map<String,Double> values){this.source=source;documentId=source.id;localTimeMs=time;valuesByTrack=Collections.unmodifiableMap(new LinkedHashMap<>(values));}
    /**
     * Compares by reference, so an equal but separately built document gives false.
     */
    public boolean sampledFrom(AnimationV1.Document document){return source==document;}
    /**
     * An unknown track id throws rather than yielding a default.
     */
    public double value(String trackId){Double value=valuesByTrack.get(trackId);if(value==null)throw new IllegalArgumentException("unknown track: "+trackId);return value;}
}
