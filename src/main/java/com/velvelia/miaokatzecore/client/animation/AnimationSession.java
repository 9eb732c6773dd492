/*
 * Runs one compiled animation on the thread that created it, sampling frames from a CompiledPlan
 * and handing them to a host callback. RuntimeGenerations tickets and a ResourceOwner track which
 * frames and resources are still current. Every public mutator checks the owner thread, an open
 * lifecycle and that no host callback is running, so a host cannot re-enter the session during
 * present or invalidation. Any failure in a callback closes the session and is rethrown. A close
 * requested from inside a callback is deferred and finished once the callback returns.
 */
package com.velvelia.miaokatzecore.client.animation;

import com.velvelia.miaokatzecore.api.animation.AnimationV1;
import com.velvelia.miaokatzecore.api.animation.CompiledPlan;
import com.velvelia.miaokatzecore.api.animation.EpochKey;
import com.velvelia.miaokatzecore.api.animation.EvaluationInput;
import com.velvelia.miaokatzecore.api.animation.SampledFrame;
import com.velvelia.miaokatzecore.api.animation.runtime.RuntimeGenerations;
import com.velvelia.miaokatzecore.api.animation.runtime.SessionLifecycle;

public final class AnimationSession implements AutoCloseable {

  private final Thread owner = Thread.currentThread();
  private final SessionLifecycle lifecycle;
  private final RuntimeGenerations generations = new RuntimeGenerations();
  private final ResourceOwner resources = new ResourceOwner(generations);
  private final TrustedHost host;

  private CompiledPlan plan;
  private SampledFrame presented;
  /**
   * True only while a host or resource callback runs; close() uses it to defer cleanup, and
   * checkMutation() uses it to reject re-entrant calls.
   */
  private boolean callbackActive;
  /**
   * Guards cleanup so host and resources are released at most once, even when close and a deferred
   * cleanup both reach it.
   */
  private boolean cleaned;

  public AnimationSession(
      final EpochKey epoch, final AnimationV1.Document document, final TrustedHost host) {
    if (document == null || host == null) {
      throw new IllegalArgumentException("document/host");
    }
    plan = CompiledPlan.compile(document);
    lifecycle = new SessionLifecycle(epoch);
    this.host = host;
  }

  public SessionLifecycle.State state() {
    return lifecycle.state();
  }

  public RuntimeGenerations.Ticket ticket(final RuntimeGenerations.Purpose purpose) {
    checkOpen();
    return generations.ticket(purpose);
  }

  public boolean accepts(final RuntimeGenerations.Ticket ticket) {
    return generations.accepts(ticket);
  }

  public ResourceOwner resources() {
    checkOpen();
    return resources;
  }

  public SampledFrame presentedFrame() {
    check();
    return presented;
  }

  public boolean present(final long localTimeMs) throws Exception {
    checkMutation();
    if (!lifecycle.mayRender()) {
      return false;
    }
    final SampledFrame frame = plan.sample(new EvaluationInput(localTimeMs));
    // Taken before the callback and checked again afterwards, so presented is only updated if
    // generations still accepts this ticket.
    final RuntimeGenerations.Ticket publication =
        generations.ticket(RuntimeGenerations.Purpose.PRESENTATION);
    try {
      callbackActive = true;
      try {
        host.present(frame);
      } finally {
        callbackActive = false;
      }
      // The host may have called close() during the callback, which skipped cleanup because
      // callbackActive was set; cleanup runs here instead and the frame is discarded.
      if (state() == SessionLifecycle.State.CLOSED) {
        cleanup();
        return false;
      }
      if (!lifecycle.mayRender() || !generations.accepts(publication)) {
        return false;
      }
      presented = frame;
      return true;
    } catch (final Exception | Error failure) {
      fail(failure);
      throw failure;
    }
  }

  public boolean seek(final long localTimeMs) throws Exception {
    checkMutation();
    presented = null;
    stopTransientEffects();
    // If stopping effects closed the session, present is not called at all, since its
    // checkMutation would throw.
    return state() != SessionLifecycle.State.CLOSED && present(localTimeMs);
  }

  public void suspend() throws Exception {
    checkMutation();
    lifecycle.suspend();
    presented = null;
    stopTransientEffects();
  }

  public void resume() {
    checkMutation();
    lifecycle.resume();
  }

  public void replaceDocument(final AnimationV1.Document replacement) throws Exception {
    checkMutation();
    if (replacement == null) {
      throw new IllegalArgumentException("document");
    }
    // Compiling first means a bad replacement throws before the generation changes or the old plan
    // is dropped.
    final CompiledPlan prepared = CompiledPlan.compile(replacement);
    generations.changedDefinition();
    plan = prepared;
    invalidate();
  }

  public void resourceReload() throws Exception {
    checkMutation();
    generations.reloadedAssets();
    invalidate();
  }

  public void contextChanged() throws Exception {
    checkMutation();
    generations.changedContext();
    invalidate();
  }

  private void invalidate() throws Exception {
    presented = null;
    try {
      stopTransientEffects();
      callbackActive = true;
      try {
        // Retiring runs with callbackActive set because closing a handle runs resource release
        // code, which must not re-enter the session.
        resources.retireInvalidated();
      } finally {
        callbackActive = false;
      }
      if (state() == SessionLifecycle.State.CLOSED) {
        cleanup();
      }
    } catch (final Exception | Error failure) {
      fail(failure);
      throw failure;
    }
  }

  private void stopTransientEffects() throws Exception {
    try {
      callbackActive = true;
      try {
        host.stopTransientEffects();
      } finally {
        callbackActive = false;
      }
      if (state() == SessionLifecycle.State.CLOSED) {
        cleanup();
      }
    } catch (final Exception | Error failure) {
      fail(failure);
      throw failure;
    }
  }

  private void fail(final Throwable primary) {
    try {
      close();
    } catch (final Exception | Error cleanup) {
      // Throwable.addSuppressed rejects the throwable itself, so the same instance rethrown from
      // cleanup is not added.
      if (cleanup != primary) {
        primary.addSuppressed(cleanup);
      }
    }
  }

  @Override
  public void close() throws Exception {
    check();
    lifecycle.close();
    generations.close();
    presented = null;
    // Inside a callback the lifecycle is marked closed now, but releasing host and resources waits
    // for the caller's post-callback state check.
    if (callbackActive) {
      return;
    }
    cleanup();
  }

  private void cleanup() throws Exception {
    if (cleaned) {
      return;
    }
    cleaned = true;
    // Each release step runs even if an earlier one throws; the first failure is thrown with later
    // ones suppressed, and an Error is rethrown as an Error.
    Throwable failure = null;
    try {
      host.stopTransientEffects();
    } catch (final Exception | Error thrown) {
      failure = thrown;
    }
    try {
      resources.close();
    } catch (final Exception | Error thrown) {
      if (failure == null) {
        failure = thrown;
      } else if (failure != thrown) {
        failure.addSuppressed(thrown);
      }
    }
    try {
      host.close();
    } catch (final Exception | Error thrown) {
      if (failure == null) {
        failure = thrown;
      } else if (failure != thrown) {
        failure.addSuppressed(thrown);
      }
    }
    if (failure instanceof Error) {
      throw (Error) failure;
    }
    if (failure != null) {
      throw (Exception) failure;
    }
  }

  private void check() {
    if (Thread.currentThread() != owner) {
      throw new IllegalStateException("owner thread required");
    }
  }

  private void checkOpen() {
    check();
    if (state() == SessionLifecycle.State.CLOSED) {
      throw new IllegalStateException("closed");
    }
  }

  private void checkMutation() {
    checkOpen();
    if (callbackActive) {
      throw new IllegalStateException("reentrant host mutation");
    }
  }

  public interface TrustedHost extends AutoCloseable {

    void present(SampledFrame frame) throws Exception;

    void stopTransientEffects() throws Exception;

    @Override
    void close() throws Exception;
  }
}
