/*
 * Holds box-shaped bodies keyed by id and advances them in fixed steps, but only while enabled and
 * not settled. step integrates awake bodies, clamps them inside the bounds, orders them by height,
 * and resolves every pair with the chosen contact model over repeated passes. It then puts slow,
 * supported bodies to sleep. put, remove and wake re-arm every body and bump the revision, while
 * step bumps both revision and tick. snapshot and restore convert to and from SceneSnapshot, and
 * restore turns stepping off, so setEnabled(true) must follow before step does anything.
 */
package com.velvelia.miaokatzecore.api.miaovision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/** Strict deterministic rigid-body scene authority; callers provide time and synchronisation. */
public final strictfp class SceneSimulation {
    /**
     * Fixed substep length; gravity per substep, velocity limits and spin updates are all scaled
     * against it.
     */
    private static final double DT = 1D / 60D;
    private final String layoutId;
    private final SceneBounds bounds;
    /** How overlapping body pairs are resolved. */
    public strictfp enum ContactModel {
        /** Penetration-projected conservative AABB. */
        CONSERVATIVE_AABB,
        /** SAT oriented-box normal with bounded angular support. */
        ORIENTED_BOX
    }
    private final ContactModel contactModel;
    /**
     * TreeMap keeps bodies in id order, so snapshots and the array step starts from are
     * deterministic.
     */
    private final TreeMap<String, Moving> bodies = new TreeMap<>();
    /**
     * Incremented by every mutation (put, remove, wake, step); tick counts executed steps only.
     */
    private long revision;
    private long tick;
    private boolean enabled;
    /**
     * True when nothing needs integrating; an empty scene starts settled.
     */
    private boolean settled = true;

    public SceneSimulation(String layoutId, SceneBounds bounds) {
        this(layoutId, bounds, ContactModel.CONSERVATIVE_AABB);
    }

    public SceneSimulation(String layoutId, SceneBounds bounds, ContactModel contactModel) {
        if (contactModel == null) throw new IllegalArgumentException("contactModel");
        this.contactModel = contactModel;
        // Building a discarded snapshot runs SceneSnapshot's checks, so a null, empty or
        // over-128-character layoutId is rejected before any field is set.
        new SceneSnapshot(layoutId, 0, 0, new ArrayList<>());
        if (bounds == null) throw new IllegalArgumentException("bounds");
        this.layoutId = layoutId;
        this.bounds = bounds;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public boolean isSettled() { return settled; }
    public int size() { return bodies.size(); }
    public long revision() { return revision; }
    public long tick() { return tick; }
    public SceneBounds bounds() { return bounds; }

    public void put(SceneBody body) {
        if (body == null) throw new IllegalArgumentException("body");
        bounds.validate(body);
        // Only a new id counts against capacity; replacing an existing id is allowed even when the
        // scene is full.
        if (!bodies.containsKey(body.id) && bodies.size() >= SceneSnapshot.MAX_BODIES)
            throw new IllegalArgumentException("scene capacity");
        // Checked before mutating, so an exhausted counter throws with the scene unchanged.
        checkCounter(revision);
        bodies.put(body.id, new Moving(body));
        // Any change wakes every body, because a neighbour that was resting on the changed body
        // may now be unsupported.
        wakeAll();
        revision++;
    }

    public boolean remove(String id) {
        if (!bodies.containsKey(id)) return false;
        checkCounter(revision);
        bodies.remove(id);
        wakeAll();
        revision++;
        return true;
    }

    /** Re-arm integration of all bodies. */
    public void wake() {
        if (bodies.isEmpty()) return;
        checkCounter(revision);
        wakeAll();
        revision++;
    }

    private void wakeAll() {
        for (Moving b : bodies.values()) { b.sleeping = false; b.quiet = 0; }
        // Leaves settled true only for an empty scene.
        settled = bodies.isEmpty();
    }

    /** Advance one bounded deterministic tick. */
    public boolean step() {
        // A false return means nothing advanced, including the counters.
        if (!enabled || settled) return false;
        checkCounter(revision); checkCounter(tick);
        // Works on an array copy so the sorting below never disturbs the id-ordered map.
        Moving[] values = bodies.values().toArray(new Moving[bodies.size()]);
        // Three substeps per call, each integrating by DT, so one step advances 3 × DT = 1/20 s of
        // simulated time.
        for (int sub = 0; sub < 3; sub++) {
            for (Moving b : values) if (!b.sleeping) { b.integrate(); wall(b); }
            // Ascending by y with id as tie-break, so lower bodies are resolved first and equal
            // heights resolve in a repeatable order.
            Arrays.sort(values, (a, b) -> {
                int c = Double.compare(a.y, b.y);
                return c != 0 ? c : a.id.compareTo(b.id);
            });
            // Four relaxation passes per substep; re-clamping after each pass pulls back any body
            // that a contact pushed outside the bounds.
            for (int pass = 0; pass < 4; pass++) {
                for (int i = 0; i < values.length; i++) for (int j = i + 1; j < values.length; j++) {
                    if (contactModel == ContactModel.ORIENTED_BOX) orientedContact(values[i], values[j]);
                    else collide(values[i], values[j]);
                }
                for (Moving b : values) if (!b.sleeping) wall(b);
            }
        }
        settled = true;
        for (Moving b : values) {
            if (!b.sleeping) {
                // A body counts as quiet only if it found support in the last substep and both
                // squared speeds are under 0.003 (e.g. vx = 0.05 gives 0.0025). The counter is
                // capped at 20 and resets on any noisy tick, so sleep needs 20 consecutive quiet
                // steps.
                if (b.supported && b.vx * b.vx + b.vy * b.vy + b.vz * b.vz < 0.003
                        && b.wx * b.wx + b.wy * b.wy + b.wz * b.wz < 0.003) b.quiet = Math.min(20, b.quiet + 1); else b.quiet = 0;
                if (b.quiet >= 20) { b.sleeping = true; b.vx = b.vy = b.vz = 0; b.wx = b.wy = b.wz = 0; }
            }
            // The scene settles only when every body is asleep.
            if (!b.sleeping) settled = false;
        }
        revision++; tick++;
        return true;
    }

    public SceneSnapshot snapshot() {
        ArrayList<SceneBody> result = new ArrayList<>(bodies.size());
        for (Moving b : bodies.values()) result.add(b.freeze());
        // The snapshot constructor re-sorts by id and enforces capacity, so this never exceeds
        // MAX_BODIES.
        return new SceneSnapshot(layoutId, revision, tick, result);
    }

    /** Restore and stop local simulation. */
    public void restore(SceneSnapshot snapshot) {
        if (snapshot == null || !layoutId.equals(snapshot.layoutId))
            throw new IllegalArgumentException("scene layout mismatch");
        // Everything is validated into a separate map first, so a body failing bounds.validate
        // throws before the current bodies are replaced.
        TreeMap<String, Moving> next = new TreeMap<String, Moving>();
        boolean sleeping = true;
        for (SceneBody b : snapshot.bodies) {
            bounds.validate(b);
            next.put(b.id, new Moving(b));
            // Settled after restore only if every restored body was sleeping; an empty snapshot
            // restores as settled.
            sleeping &= b.sleeping;
        }
        bodies.clear(); bodies.putAll(next); revision = snapshot.revision;
        tick = snapshot.tick; settled = sleeping; enabled = false;
    }

    private static void checkCounter(long value) {
        // Refusing at Long.MAX_VALUE keeps the increment from wrapping negative, which
        // SceneSnapshot would reject.
        if (value == Long.MAX_VALUE) throw new IllegalStateException("scene counter exhausted");
    }

    private void wall(Moving b) {
        double[] e = b.extents();
        // If the rotated box is wider than the bounds on any axis, the rotation from this
        // integration is undone and spin stopped, so clamping below has a box that fits.
        if (e[0] * 2 > bounds.maxX - bounds.minX || e[1] * 2 > bounds.maxY - bounds.minY || e[2] * 2 > bounds.maxZ - bounds.minZ) {
            b.qx = b.oldQx; b.qy = b.oldQy; b.qz = b.oldQz; b.qw = b.oldQw; b.wx = b.wy = b.wz = 0;
            b.updateExtents();
            e = b.extents();
        }
        // Contact projection removes penetration; the boundary also eliminates non-restoring outward motion.
        if (b.x < bounds.minX + e[0]) { b.x = bounds.minX + e[0]; b.vx = Math.abs(b.vx) * .15D; }
        if (b.x > bounds.maxX - e[0]) { b.x = bounds.maxX - e[0]; b.vx = -Math.abs(b.vx) * .15D; }
        if (b.z < bounds.minZ + e[2]) { b.z = bounds.minZ + e[2]; b.vz = Math.abs(b.vz) * .15D; }
        if (b.z > bounds.maxZ - e[2]) { b.z = bounds.maxZ - e[2]; b.vz = -Math.abs(b.vz) * .15D; }
        // Floor contact: vertical speed above 0.7 bounces back at 12% (vy = -2 becomes 0.24),
        // while slower landings stop dead (vy = -0.5 becomes 0). The body is marked supported,
        // gets friction, and in oriented mode is torqued toward upright.
        if (b.y < bounds.minY + e[1]) { b.y = bounds.minY + e[1]; b.vy = Math.abs(b.vy) > .7D ? Math.abs(b.vy) * .12D : 0; b.supported = true; b.friction(); if (contactModel == ContactModel.ORIENTED_BOX) b.supportOrientation(); }
        if (b.y > bounds.maxY - e[1]) { b.y = bounds.maxY - e[1]; b.vy = -Math.abs(b.vy) * .15D; }
    }

    /**
     * Separating-axis test over 15 candidate axes: three face normals of each box, then nine cross
     * products of an a-axis with a b-axis.
     */
    private static void orientedContact(Moving a, Moving b) {
        if (a.sleeping && b.sleeping) return;
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        // Cheap rejection using the world-aligned extents before the full test.
        if (Math.abs(dx) >= a.ex + b.ex || Math.abs(dy) >= a.ey + b.ey || Math.abs(dz) >= a.ez + b.ez) return;
        double depth = Double.MAX_VALUE, nx = 0, ny = 0, nz = 0;
        for (int i = 0; i < 15; i++) {
            double ax, ay, az;
            if (i < 6) {
                double[][] axes = i < 3 ? a.axes : b.axes; int index = i % 3;
                ax = axes[index][0]; ay = axes[index][1]; az = axes[index][2];
            } else {
                int ia = (i - 6) / 3, ib = (i - 6) % 3;
                ax = a.axes[ia][1] * b.axes[ib][2] - a.axes[ia][2] * b.axes[ib][1];
                ay = a.axes[ia][2] * b.axes[ib][0] - a.axes[ia][0] * b.axes[ib][2];
                az = a.axes[ia][0] * b.axes[ib][1] - a.axes[ia][1] * b.axes[ib][0];
                double length = Math.sqrt(ax * ax + ay * ay + az * az);
                // Nearly parallel edge pairs give a degenerate cross product and are skipped.
                if (length < 1e-5D) continue;
                ax /= length; ay /= length; az /= length;
            }
            double distance = dx * ax + dy * ay + dz * az;
            double overlap = a.radius(ax, ay, az) + b.radius(ax, ay, az) - Math.abs(distance);
            // One separating axis proves the boxes do not touch.
            if (overlap <= 0) return;
            // Keeps the axis of least penetration, oriented to point from a toward b.
            if (overlap < depth) { depth = overlap; double sign = distance >= 0 ? 1 : -1; nx = ax * sign; ny = ay * sign; nz = az * sign; }
        }
        double rel = (b.vx - a.vx) * nx + (b.vy - a.vy) * ny + (b.vz - a.vz) * nz;
        // A fast approach along the normal wakes both bodies so a sleeping one can be pushed.
        if (rel < -0.8) { a.sleeping = false; b.sleeping = false; a.quiet = b.quiet = 0; }
        // Inverse masses are 1 or 0: sleeping bodies are immovable and all awake bodies weigh the
        // same.
        double ima = a.sleeping ? 0 : 1, imb = b.sleeping ? 0 : 1;
        // When b sits on a (normal mostly upward) and a is resting, a is held fixed so the
        // correction lifts b rather than driving a into whatever supports it.
        if (ny > .55D && (a.supported || a.sleeping)) ima = 0;
        if (ny < -.55D && (b.supported || b.sleeping)) imb = 0;
        double total = ima + imb;
        if (total == 0) return;
        // The 1e-6 margin leaves the pair strictly separated after correction.
        double correction = depth + 1e-6D;
        a.x -= nx * correction * ima / total; a.y -= ny * correction * ima / total; a.z -= nz * correction * ima / total;
        b.x += nx * correction * imb / total; b.y += ny * correction * imb / total; b.z += nz * correction * imb / total;
        if (rel < 0) {
            // No restitution: with both awake, total = 2 and each body takes half the impulse, so
            // the relative normal speed becomes exactly zero.
            double impulse = -rel / total;
            a.vx -= nx * impulse * ima; a.vy -= ny * impulse * ima; a.vz -= nz * impulse * ima;
            b.vx += nx * impulse * imb; b.vy += ny * impulse * imb; b.vz += nz * impulse * imb;
            // Only hard impacts, below -0.4, add spin.
            if (rel < -0.4D) {
                a.contactTorque(nx, ny, nz, -impulse * ima);
                b.contactTorque(-nx, -ny, -nz, -impulse * imb);
            }
        }
        // The body on top of the contact gets support, friction and the upright torque.
        if (ny > .55D && !b.sleeping) { b.supported = true; b.friction(); b.supportOrientation(); }
        else if (ny < -.55D && !a.sleeping) { a.supported = true; a.friction(); a.supportOrientation(); }
    }

    /**
     * Axis-aligned resolution along the axis of least overlap, using the world-aligned extents.
     */
    private static void collide(Moving a, Moving b) {
        if (a.sleeping && b.sleeping) return;
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double ox = a.ex + b.ex - Math.abs(dx), oy = a.ey + b.ey - Math.abs(dy), oz = a.ez + b.ez - Math.abs(dz);
        if (ox <= 0 || oy <= 0 || oz <= 0) return;
        // Ties prefer y, then x, then z.
        int axis = oy <= ox && oy <= oz ? 1 : (ox <= oz ? 0 : 2);
        if (axis == 1) { // Vertical overlap stacks the upper body on the lower one.
            // Stacking snaps the upper body onto the lower (low.y = 1, low.ey = 0.5, high.ey =
            // 0.25 gives high.y = 1.75). Its vy is raised to at least the lower body's, and
            // anything under 0.2 is zeroed; if the upper body sleeps, the lower one is moved down
            // instead.
            Moving low = dy >= 0 ? a : b, high = dy >= 0 ? b : a;
            if (!high.sleeping) { high.y = low.y + low.ey + high.ey; if (high.vy < low.vy) high.vy = low.vy; if (Math.abs(high.vy) < .2D) high.vy = 0; high.supported = true; high.friction(); }
            else if (!low.sleeping) { low.y = high.y - high.ey - low.ey; if (low.vy > 0) low.vy = 0; }
            return;
        }
        double overlap = axis == 0 ? ox : oz;
        double sign = (axis == 0 ? dx : axis == 1 ? dy : dz) >= 0 ? 1 : -1;
        double rel = axis == 0 ? b.vx - a.vx : axis == 1 ? b.vy - a.vy : b.vz - a.vz;
        // Any fast relative speed on the axis, approaching or separating, wakes both bodies.
        if (Math.abs(rel) > .8D) { a.sleeping = false; b.sleeping = false; a.quiet = b.quiet = 0; }
        double ima = a.sleeping ? 0 : 1, imb = b.sleeping ? 0 : 1;
        double total = ima + imb;
        if (total == 0) return;
        // The overlap is split by inverse mass: two awake bodies each move half, and a lone awake
        // body takes all of it.
        double da = overlap * ima / total, db = overlap * imb / total;
        if (axis == 0) { a.x -= sign * da; b.x += sign * db; }
        else if (axis == 1) { a.y -= sign * da; b.y += sign * db; if (sign > 0) b.supported = true; else a.supported = true; }
        else { a.z -= sign * da; b.z += sign * db; }
        if (rel * sign < 0) { // Colliding, not separating.
            // The impulse cancels the relative speed on the contact axis.
            double impulse = -rel / total;
            if (axis == 0) { a.vx -= impulse * ima; b.vx += impulse * imb; }
            else if (axis == 1) { a.vy -= impulse * ima; b.vy += impulse * imb; }
            else { a.vz -= impulse * ima; b.vz += impulse * imb; }
        }
        a.friction(); b.friction();
    }

    /**
     * Mutable working state for one body. hx, hy and hz are body-frame half sizes; ex, ey and ez
     * are the world-aligned half extents of the rotated box; each row of axes is a body axis in
     * world coordinates. The old quaternion lets wall undo the last rotation.
     */
    private static final strictfp class Moving {
        final String id; final double hx, hy, hz;
        double ex, ey, ez;
        final double[][] axes = new double[3][3];
        double x, y, z, qx, qy, qz, qw, vx, vy, vz, wx, wy, wz, oldQx, oldQy, oldQz, oldQw;
        boolean sleeping, supported; int quiet;
        Moving(SceneBody b) { id = b.id; hx = b.halfX; hy = b.halfY; hz = b.halfZ; x = b.x; y = b.y; z = b.z;
            qx = oldQx = b.qx; qy = oldQy = b.qy; qz = oldQz = b.qz; qw = oldQw = b.qw;
            vx = b.vx; vy = b.vy; vz = b.vz; wx = b.wx; wy = b.wy; wz = b.wz; sleeping = b.sleeping; quiet = b.quietTicks; updateExtents(); }
        void integrate() {
            // Cleared each integration, so supported reflects only contacts found afterwards in
            // this substep.
            supported = false;
            // First-order quaternion update, renormalized afterwards.
            oldQx = qx; oldQy = qy; oldQz = qz; oldQw = qw;
            double ux = qx + DT * .5D * (wx * qw + wy * qz - wz * qy);
            double uy = qy + DT * .5D * (-wx * qz + wy * qw + wz * qx);
            double uz = qz + DT * .5D * (wx * qy - wy * qx + wz * qw);
            double uw = qw - DT * .5D * (wx * qx + wy * qy + wz * qz);
            // Renormalizing keeps the quaternion unit length despite first-order drift.
            double length = Math.sqrt(ux * ux + uy * uy + uz * uz + uw * uw);
            qx = ux / length; qy = uy / length; qz = uz / length; qw = uw / length; updateExtents();
            // Gravity takes 0.1635 off vy each substep, down to a floor of -32.
            vy = Math.max(-32D, vy - 0.1635D);
            // Each substep moves a body at most half its own extent per axis (ey = 0.5 caps vy at
            // 15, i.e. 0.25 per substep), so it cannot pass through a contact in one substep.
            vx = limit(vx, ex * 0.5D / DT); vy = limit(vy, ey * 0.5D / DT); vz = limit(vz, ez * 0.5D / DT);
            x += vx * DT; y += vy * DT; z += vz * DT;
            vx *= .998D; vz *= .998D; wx *= .995D; wy *= .995D; wz *= .995D;
        }
        static double limit(double value, double max) { return Math.max(-max, Math.min(max, value)); }
        /**
         * Applied on every support or contact, so resting bodies lose horizontal speed and spin
         * quickly.
         */
        void friction() { vx *= .85D; vz *= .85D; wx *= .75D; wy *= .75D; wz *= .75D; }
        double[] extents() { return new double[] { ex, ey, ez }; }
        /**
         * Half-length of the box's projection onto a unit direction; SAT compares the sum of two
         * of these against the centre distance.
         */
        double radius(double x, double y, double z) {
            return hx * Math.abs(axes[0][0] * x + axes[0][1] * y + axes[0][2] * z)
                + hy * Math.abs(axes[1][0] * x + axes[1][1] * y + axes[1][2] * z)
                + hz * Math.abs(axes[2][0] * x + axes[2][1] * y + axes[2][2] * z);
        }
        void contactTorque(double nx, double ny, double nz, double impulse) {
            if (impulse == 0) return;
            // The lever arm runs to the box corner furthest along the normal; axes nearly
            // perpendicular to the normal contribute no offset.
            double lx = 0, ly = 0, lz = 0;
            for (int i = 0; i < 3; i++) {
                double dot = axes[i][0] * nx + axes[i][1] * ny + axes[i][2] * nz;
                double h = (i == 0 ? hx : i == 1 ? hy : hz) * (Math.abs(dot) < 1e-5D ? 0 : Math.signum(dot));
                lx += axes[i][0] * h; ly += axes[i][1] * h; lz += axes[i][2] * h;
            }
            // The 0.02 floor keeps tiny boxes from receiving huge spin.
            double inertia = Math.max(.02D, (hx * hx + hy * hy + hz * hz) / 3.0D);
            // The added spin is the lever crossed with the normal, scaled by the impulse, and each
            // component is clamped to ±8.
            double spinScale = impulse * .18D / inertia;
            wx = limit(wx + (ly * nz - lz * ny) * spinScale, 8D);
            wy = limit(wy + (lz * nx - lx * nz) * spinScale, 8D);
            wz = limit(wz + (lx * ny - ly * nx) * spinScale, 8D);
        }
        /** Spins the body so its thinnest axis, or its most vertical axis, turns toward upright. */
        void supportOrientation() {
            // Ties for thinnest go to x, then y.
            int i = 0, thinnestAxis = hx == Math.min(hx, Math.min(hy, hz)) ? 0 : hy == Math.min(hx, Math.min(hy, hz)) ? 1 : 2;
            double thinnest = Math.min(hx, Math.min(hy, hz)), largest = Math.max(hx, Math.max(hy, hz));
            // Flat boxes (thinnest under 35% of largest, e.g. 0.1 against 1) stand their thinnest
            // axis up; otherwise the axis already closest to vertical is chosen.
            if (thinnest < largest * .35D) i = thinnestAxis;
            else { i = 0; if (Math.abs(axes[1][1]) > Math.abs(axes[i][1])) i = 1; if (Math.abs(axes[2][1]) > Math.abs(axes[i][1])) i = 2; }
            double sign = axes[i][1] >= 0 ? 1 : -1;
            // The spin axis is the chosen axis, flipped to point upward, crossed with world up;
            // its length is the sine of the tilt, so an upright axis adds no spin.
            double ax = -axes[i][2] * sign, az = axes[i][0] * sign;
            wx = limit(wx + ax * 18D * DT, 8D); wz = limit(wz + az * 18D * DT, 8D);
            // A body still tilted by more than a sine of 0.01 cannot count toward sleep.
            if (ax * ax + az * az > .0001D) quiet = 0;
        }
        void updateExtents() {
            // Rows are the columns of the quaternion's rotation matrix, i.e. the body axes in
            // world space.
            axes[0][0] = 1 - 2 * (qy * qy + qz * qz);
            axes[0][1] = 2 * (qx * qy + qz * qw);
            axes[0][2] = 2 * (qx * qz - qy * qw);
            axes[1][0] = 2 * (qx * qy - qz * qw);
            axes[1][1] = 1 - 2 * (qx * qx + qz * qz);
            axes[1][2] = 2 * (qy * qz + qx * qw);
            axes[2][0] = 2 * (qx * qz + qy * qw);
            axes[2][1] = 2 * (qy * qz - qx * qw);
            axes[2][2] = 1 - 2 * (qx * qx + qy * qy);
            // Each world extent sums the absolute axis components times the half sizes, giving the
            // tightest world-aligned box around the rotated one.
            ex = Math.abs(1 - 2 * (qy * qy + qz * qz)) * hx + Math.abs(2 * (qx * qy - qz * qw)) * hy + Math.abs(2 * (qx * qz + qy * qw)) * hz;
            ey = Math.abs(2 * (qx * qy + qz * qw)) * hx + Math.abs(1 - 2 * (qx * qx + qz * qz)) * hy + Math.abs(2 * (qy * qz - qx * qw)) * hz;
            ez = Math.abs(2 * (qx * qz - qy * qw)) * hx + Math.abs(2 * (qy * qz + qx * qw)) * hy + Math.abs(1 - 2 * (qx * qx + qy * qy)) * hz;
        }
        SceneBody freeze() { return new SceneBody(id, hx, hy, hz, x, y, z, qx, qy, qz, qw, vx, vy, vz, wx, wy, wz, sleeping, quiet); }
    }
}
