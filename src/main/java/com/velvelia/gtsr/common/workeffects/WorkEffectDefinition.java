package com.velvelia.gtsr.common.workeffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named work effect layout: the firebox cells and the emitters of a machine. Both lists are
 * copied on construction and exposed unmodifiable, in declaration order.
 */
public final class WorkEffectDefinition {

  private final String id;
  private final List<Cell> fireboxes;
  private final List<Emitter> emitters;

  public WorkEffectDefinition(String id, List<Cell> fireboxes, List<Emitter> emitters) {
    this.id = id;
    // Copying means later changes to the caller's lists do not show here. A null list throws
    // NullPointerException, but null elements are kept.
    this.fireboxes = Collections.unmodifiableList(new ArrayList<>(fireboxes));
    this.emitters = Collections.unmodifiableList(new ArrayList<>(emitters));
  }

  public String id() {
    return id;
  }

  public List<Cell> fireboxes() {
    return fireboxes;
  }

  public List<Emitter> emitters() {
    return emitters;
  }

  /** Integer cell coordinate (a, b, c). */
  public static final class Cell {
    private final int a, b, c;

    public Cell(int a, int b, int c) {
      this.a = a;
      this.b = b;
      this.c = c;
    }

    public int a() {
      return a;
    }

    public int b() {
      return b;
    }

    public int c() {
      return c;
    }
  }

  /**
   * A single emitter. {@link #preciseABC()} is non-null only for an emitter built from exact
   * coordinates; {@link #cell()} then holds the nearest-integer rounding of those coordinates.
   */
  public static final class Emitter {
    private final String id;
    private final Cell cell;
    private final Cell above;
    private final double centerYOffset;
    private final boolean residualHeat;
    private final double[] preciseABC; // null unless built from exact coordinates

    public Emitter(String id, Cell cell, Cell above, double centerYOffset, boolean residualHeat) {
      this.id = id;
      this.cell = cell;
      this.above = above;
      this.centerYOffset = centerYOffset;
      this.residualHeat = residualHeat;
      this.preciseABC = null;
    }

    /** Exact-coordinate form; the cell is the rounded position, with no offset or residual heat. */
    public Emitter(String id, double a, double b, double c) {
      this.id = id;
      // Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2. Its long result is
      // cast to int, so coordinates outside the int range wrap instead of clamping.
      this.cell = new Cell((int) Math.round(a), (int) Math.round(b), (int) Math.round(c));
      // In the exact form above() always returns null, so callers must handle that.
      this.above = null;
      this.centerYOffset = 0.0;
      this.residualHeat = false;
      this.preciseABC = new double[] {a, b, c};
    }

    /** A copy of the exact coordinates, or null unless built from exact coordinates. */
    public double[] preciseABC() {
      // Returns a clone so callers cannot change the stored exact coordinates.
      return preciseABC == null ? null : preciseABC.clone();
    }

    public String id() { return id; }
    public Cell cell() { return cell; }
    public Cell above() { return above; }
    public double centerYOffset() { return centerYOffset; }
    public boolean residualHeat() { return residualHeat; }
  }
}
