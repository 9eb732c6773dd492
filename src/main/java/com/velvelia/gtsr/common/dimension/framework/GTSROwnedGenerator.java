package com.velvelia.gtsr.common.dimension.framework;

/**
 * Marker interface for world generators owned by GTSR.
 */
public interface GTSROwnedGenerator {
}
