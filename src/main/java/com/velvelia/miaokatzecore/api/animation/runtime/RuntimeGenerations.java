/*
 * Issues tickets that capture four generation counters and later checks whether a ticket still
 * matches the current state. Each change method bumps one counter. Definition and asset changes
 * invalidate every outstanding ticket, a context change invalidates GPU_UPLOAD and PRESENTATION
 * tickets, and an instance change invalidates only PRESENTATION tickets. After close, accepts
 * returns false and new tickets or changes throw.
 */
package com.velvelia.miaokatzecore.api.animation.runtime;

public final class RuntimeGenerations implements AutoCloseable {
  public enum Purpose { CPU_DECODE, GPU_UPLOAD, PRESENTATION }

  private final Thread owner = Thread.currentThread();
  private long definition, asset, instance, context;
  private boolean closed;

  public static final class Ticket {
    public final Purpose purpose;
    public final long definitionGeneration, assetGeneration, instanceGeneration, contextGeneration;
    /**
     * Kept so that accepts can refuse a ticket from another instance even when its counters match.
     */
    private final RuntimeGenerations source;
    private Ticket(RuntimeGenerations source, Purpose purpose) {
      this.source = source;
      this.purpose = purpose;
      definitionGeneration = source.definition;
      assetGeneration = source.asset;
      instanceGeneration = source.instance;
      contextGeneration = source.context;
    }
  }

  public Ticket ticket(Purpose purpose) {
    checkOpen();
    if (purpose == null) throw new IllegalArgumentException("purpose");
    return new Ticket(this, purpose);
  }

  // CPU decodes ignore the context generation; only presentation checks the instance generation.
  public boolean accepts(Ticket ticket) {
    check();
    if (closed || ticket == null || ticket.source != this || ticket.definitionGeneration != definition
        || ticket.assetGeneration != asset) return false;
    if ((ticket.purpose != Purpose.CPU_DECODE && ticket.contextGeneration != context)) return false;
    return ticket.purpose != Purpose.PRESENTATION || ticket.instanceGeneration == instance;
  }

  public void changedDefinition() {
    checkOpen();
    definition = next(definition);
  }

  public void reloadedAssets() {
    checkOpen();
    asset = next(asset);
  }

  public void replacedInstance() {
    checkOpen();
    instance = next(instance);
  }

  public void changedContext() {
    checkOpen();
    context = next(context);
  }

  @Override
  public void close() {
    check();
    // close uses check rather than checkOpen, so calling it more than once is allowed.
    closed = true;
  }

  private static long next(long value) {
    // Throwing at Long.MAX_VALUE instead of wrapping means a counter never returns to an earlier
    // value that an old ticket holds.
    if (value == Long.MAX_VALUE) throw new IllegalStateException("generation exhausted; replace owner");
    return value + 1L;
  }

  private void check() {
    if (Thread.currentThread() != owner) throw new IllegalStateException("owner thread required");
  }

  private void checkOpen() {
    check();
    if (closed) throw new IllegalStateException("closed");
  }
}
