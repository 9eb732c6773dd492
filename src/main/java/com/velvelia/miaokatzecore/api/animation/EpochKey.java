/*
 * Immutable key of three non-negative epochs, equal when all three match.
 */
package com.velvelia.miaokatzecore.api.animation;

/**
 * The hash folds (connection*31+world)*31+session to an int by xoring its halves, e.g. epochs 1,
 * 2, 3 give 1026.
 */
public final class EpochKey { public final long connectionEpoch, worldEpoch, sessionEpoch; public EpochKey(long connection,long world,long session){AnimationV1.require(connection>=0&&world>=0&&session>=0,"negative epoch");connectionEpoch=connection;worldEpoch=world;sessionEpoch=session;} @Override public boolean equals(Object o){if(!(o instanceof EpochKey))return false;EpochKey k=(EpochKey)o;return connectionEpoch==k.connectionEpoch&&worldEpoch==k.worldEpoch&&sessionEpoch==k.sessionEpoch;} @Override public int hashCode(){long n=connectionEpoch*31+worldEpoch;n=n*31+sessionEpoch;return (int)(n^(n>>>32));} }
