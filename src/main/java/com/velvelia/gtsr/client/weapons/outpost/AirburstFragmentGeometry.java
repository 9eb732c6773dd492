/*
 * Places each of 22 airburst fragments on a fan: one call to ray gives a single fragment's 2D
 * offset, rotated by seed and scaled from BlastFxGeometry.radius(airburstSize).
 */
package com.velvelia.gtsr.client.weapons.outpost;

public final class AirburstFragmentGeometry {
    public static final double FLIGHT_TICKS = 10.0;

    private AirburstFragmentGeometry() {
    }

    public static double[] ray(int index, double airburstSize, double seed) {
        if (index < 0 || index >= 22) {
            throw new IllegalArgumentException("fragment index");
        }
        // Fans indices evenly across 139 degrees: index 0 gives -69.5, index 21 gives +69.5, about
        // 6.62 degrees apart.
        double spread = Math.toRadians(-69.5 + 139.0 * index / 21.0);
        // index % 5 cycles the length factor through 0.45, 0.56, 0.67, 0.78 and 0.89 of the
        // radius.
        double length = BlastFxGeometry.radius(airburstSize) * (0.45 + (index % 5) * 0.11);
        double angle = seed + spread;
        return new double[] {Math.cos(angle) * length, Math.sin(angle) * length};
    }
}
