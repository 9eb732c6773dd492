/*
 * Tracks whether a session is active, suspended or closed, and guards publication with tickets. A
 * ticket copies the epoch key and three counters, and canPublish accepts it only while the session
 * is not closed and none of them has changed. Document changes and resource reloads each bump
 * their own counter plus jobGeneration. Suspension affects only mayRender, so tickets stay valid
 * across suspend and resume.
 */
package com.velvelia.miaokatzecore.api.animation.runtime;

import com.velvelia.miaokatzecore.api.animation.EpochKey;

public final class SessionLifecycle implements AutoCloseable {
  public enum State { ACTIVE, SUSPENDED, CLOSED }

  private final Thread owner = Thread.currentThread();
  private final EpochKey epoch;
  private long resourceEpoch, documentRevision, jobGeneration;
  private State state = State.ACTIVE;

  public static final class Ticket {
    public final EpochKey epoch;
    public final long resourceEpoch, documentRevision, jobGeneration;
    private final SessionLifecycle source;
    private Ticket(SessionLifecycle source) {
      this.source = source;
      epoch = source.epoch;
      resourceEpoch = source.resourceEpoch;
      documentRevision = source.documentRevision;
      jobGeneration = source.jobGeneration;
    }
  }

  public SessionLifecycle(EpochKey epoch) {
    if (epoch == null) throw new IllegalArgumentException("epoch");
    this.epoch = epoch;
  }

  /**
   * Tickets can still be taken while suspended; only a closed session refuses them.
   */
  public Ticket ticket() {
    checkOpen();
    return new Ticket(this);
  }

  public boolean canPublish(Ticket ticket) {
    check();
    // The source check rejects tickets from another session even when the epoch and counters are
    // equal.
    return state != State.CLOSED && ticket != null && ticket.source == this && epoch.equals(ticket.epoch)
        && resourceEpoch == ticket.resourceEpoch && documentRevision == ticket.documentRevision
        && jobGeneration == ticket.jobGeneration;
  }

  // Both counters are computed before either is stored, so exhaustion leaves the state untouched.
  public void changedDocument() {
    checkOpen();
    long revision = next(documentRevision), jobs = next(jobGeneration);
    documentRevision = revision;
    jobGeneration = jobs;
  }

  public void resourceReload() {
    checkOpen();
    long resources = next(resourceEpoch), jobs = next(jobGeneration);
    resourceEpoch = resources;
    jobGeneration = jobs;
  }

  public void suspend() {
    checkOpen();
    state = State.SUSPENDED;
  }

  /**
   * resume also succeeds when already ACTIVE; only CLOSED is refused.
   */
  public void resume() {
    checkOpen();
    state = State.ACTIVE;
  }

  public State state() {
    check();
    return state;
  }

  public boolean mayRender() {
    check();
    return state == State.ACTIVE;
  }

  @Override
  public void close() {
    // Closing again is allowed; once closed, every later ticket, change, suspend or resume call
    // throws.
    check();
    state = State.CLOSED;
  }

  private static long next(long value) {
    if (value == Long.MAX_VALUE) throw new IllegalStateException("epoch exhausted; replace session");
    return value + 1L;
  }

  private void check() {
    if (Thread.currentThread() != owner) throw new IllegalStateException("owner thread required");
  }

  private void checkOpen() {
    check();
    if (state == State.CLOSED) throw new IllegalStateException("closed");
  }
}
