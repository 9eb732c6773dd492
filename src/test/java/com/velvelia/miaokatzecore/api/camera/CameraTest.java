/*
 * Tests the camera maths for orthographic views. CameraBasis projects points and casts rays for a
 * CameraPose, while CameraIntersections and RayInterval find where rays meet planes, boxes and
 * height slices. SliceSurfaceRule grades coverage near slice bounds, and ViewportCoordinates maps
 * GUI space to device space. ZoomMotion and AngleTransition ease values over time. Comparisons use
 * EPS except where exact equality is itself the rule.
 */
package com.velvelia.miaokatzecore.api.camera;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Camera maths: projection and rays, intersections, height slices, viewport, zoom and angle easing. */
class CameraTest {
    static final double EPS = 1e-9;

    @Test
    void rayFromScreenPointProjectsBackOntoIt() {
        CameraPose pose = new CameraPose(10, 64, -5, 30, 45);
        CameraBasis basis = new CameraBasis(pose);
        OrthographicProjection projection = new OrthographicProjection(20, 10, 50, 0.05, 300);
        // The pose position maps to the screen centre. Its depth is 50 along the view axis, so
        // with near 0.05 and far 300 its NDC z is 2(50 - 0.05)/299.95 - 1.
        assertPoint(0, 0, 2 * (50 - 0.05) / 299.95 - 1, basis.project(projection, 10, 64, -5));
        // A point 100 along the ray from screen point (0.5, -0.25) projects back onto the same x
        // and y.
        CameraRay ray = basis.ray(projection, 0.5, -0.25);
        assertPoint(0.5, -0.25, 2 * 100 / 299.95 - 1, basis.project(projection, ray.originX() + 100 * ray.directionX(),
                ray.originY() + 100 * ray.directionY(), ray.originZ() + 100 * ray.directionZ())); // origin on the near plane
        ProjectedPoint cached = basis.project(projection, 3, 70, 8); // the stateless form agrees
        // The static CameraProjection.project agrees with the basis.
        assertPoint(cached.ndcX(), cached.ndcY(), cached.ndcZ(), CameraProjection.project(pose, projection, 3, 70, 8));

        OrthographicProjection scaled = OrthographicProjection.scaled(854, 480, 16, 1);
        // The half extents are 854/32 and 480/32, that is, half the screen size divided by 16.
        assertArrayEquals(new double[] {26.6875, 15, 48, 302}, new double[] {scaled.halfWidth(), scaled.halfHeight(),
                scaled.depthOffset(), scaled.far()}, EPS);
        // 40000 as the last argument is refused.
        assertThrows(IllegalArgumentException.class, () -> OrthographicProjection.scaled(854, 480, 16, 40_000));
        // A zero direction vector is refused.
        assertThrows(IllegalArgumentException.class, () -> new CameraRay(0, 0, 0, 0, 0, 0));
    }

    @Test
    void intersectionsAndSliceClipping() {
        CameraRay along = new CameraRay(0, 0, 0, 1, 0, 0);
        // The plane 2y = 10 meets an upward ray from the origin at distance 5.
        assertEquals(5, CameraIntersections.plane(new CameraRay(0, 0, 0, 0, 1, 0), 0, 2, 0, 10, 0, 100), EPS);
        // For a ray lying in the plane, the result is the interval start, 1.5.
        assertEquals(1.5, CameraIntersections.plane(along, 0, 1, 0, 0, 1.5, 10), EPS); // lies in the plane
        assertEquals(2, CameraIntersections.aabb(along, 2, 0, -1, 4, 1, 1, 0, 100), EPS); // grazing a face counts
        assertEquals(0.5, CameraIntersections.aabb(along, -1, -1, -1, 1, 1, 1, 0.5, 100), EPS); // starts inside
        // A box behind the ray gives NaN rather than a negative distance.
        assertTrue(Double.isNaN(CameraIntersections.aabb(along, -4, -1, -1, -2, 1, 1, 0, 100))); // behind

        HeightSlice slice = HeightSlice.between(64, 80, 0);
        RayInterval falling = new RayInterval(new CameraRay(0, 70, 0, 0, -1, 0), 0, 100);
        // Falling from 70, the ray stays at or above 64 for distances 0 to 6.
        assertInterval(0, 6, falling.clip(slice));
        // Rising from 60, the ray enters at 64 after 4 and reaches 80 after 20.
        assertInterval(4, 20, new RayInterval(new CameraRay(0, 60, 0, 0, 1, 0), 0, 100).clip(slice));
        // Within 5 the ray covers only y 90 down to 85, all above the slice, so the result is
        // null.
        assertNull(new RayInterval(new CameraRay(0, 90, 0, 0, -1, 0), 0, 5).clip(slice));
        // With a range of 10 the ray just reaches 80, giving a one-point interval at 10.
        assertInterval(10, 10, new RayInterval(new CameraRay(0, 90, 0, 0, -1, 0), 0, 10).clip(slice));
        assertNull(new RayInterval(new CameraRay(0, 80, 0, 1, 0, 0), 0, 100).clip(slice)); // upper bound exclusive
        // A disabled slice returns the same interval object unchanged.
        assertSame(falling, falling.clip(HeightSlice.disabled()));
    }

    @Test
    void sliceCoverageFeathersBoundsAndKeepsCaps() {
        HeightSlice hard = HeightSlice.between(64, 80, 0), feathered = HeightSlice.between(64, 80, 4);
        // Block layers 64 through 79 are inside; 80 is not.
        assertEquals(List.of(true, false, false), List.of(hard.containsBlockY(64), hard.containsBlockY(80), hard.containsBlockY(63)));
        // Coverage is smoothstep of the distance to the nearest bound over the feather. 66 is 2
        // from 64, so u = 0.5 and coverage is 0.5. 79 is 1 from 80, so u = 0.25 and 3u² - 2u³ =
        // 0.15625.
        assertEquals(0.5, SliceSurfaceRule.coverageAt(feathered, 66, 0), EPS);
        assertEquals(0.15625, SliceSurfaceRule.coverageAt(feathered, 79, 0), EPS);
        assertEquals(1, SliceSurfaceRule.coverageAt(hard, 80.0, 1), EPS); // thin upper cap stays solid
        assertEquals(0, SliceSurfaceRule.coverageAt(hard, 80.0, 0), EPS);
        // Feathered caps sample the centre of their own block layer: 80.0 - eps -> 79.5.
        assertEquals(0.04296875, SliceSurfaceRule.coverageAt(feathered.withFeatheredCaps(true), 80.0, 1), EPS);
        // With these arguments a point at 70, inside the slice, is kept, and one at 90, above it,
        // is not.
        assertEquals(List.of(true, false), List.of(SliceSurfaceRule.keeps(hard, 70, 0, 3, 2), SliceSurfaceRule.keeps(hard, 90, 0, 3, 2)));
        // An empty slice is refused.
        assertThrows(IllegalArgumentException.class, () -> HeightSlice.between(5, 5, 0));
    }

    @Test
    void viewportMapsBetweenScreenAndDeviceCoordinates() {
        ViewportCoordinates viewport = new ViewportCoordinates(10, 20, 200, 100);
        // The viewport spans x 10 to 210 and y 20 to 120, so x 110 is the centre. Screen y grows
        // downward, so the top edge is NDC +1.
        assertEquals(List.of(0.0, 1.0, -1.0), List.of(viewport.ndcX(110), viewport.ndcY(20), viewport.ndcY(120)));
        // GUI 427x240 on an 854x480 framebuffer; the viewport is clipped to the screen first.
        ViewportCoordinates.FramebufferRect rect = new ViewportCoordinates(10.25, -5, 500, 50).framebufferRect(427, 240, 854, 480);
        // The viewport is clipped to x 10.25 to 427 and y 0 to 45, then doubled. left is 20.5
        // rounded down to 20, width is 854 - 20 = 834 and height is 90. bottom, measured from the
        // framebuffer's lower edge, is 480 - 90 = 390.
        assertEquals(List.of(20, 390, 834, 90), List.of(rect.left(), rect.bottom(), rect.width(), rect.height()));
        // A zero-width viewport yields a zero-width rectangle.
        assertEquals(0, new ViewportCoordinates(10.25, 10, 0, 10).framebufferRect(427, 240, 854, 480).width());
        // ndcX on a zero-width viewport throws instead of dividing by zero.
        assertThrows(IllegalStateException.class, () -> new ViewportCoordinates(0, 0, 0, 5).ndcX(0));
    }

    @Test
    void zoomAndAngleEaseTowardTheirTargets() {
        ZoomMotion zoom = new ZoomMotion(2, 1, 10);
        zoom.multiply(1.5, 0.5);
        // multiply moves only the target; actual stays at 2 until advanced.
        assertEquals(List.of(3.0, 2.0), List.of(zoom.target(), zoom.actual()));
        zoom.advance(1, 0.5);
        zoom.multiply(100, 1); // clamped to 10, velocity +7
        zoom.multiply(2, 1); // at the bound: no extra velocity
        zoom.advance(0.5, 0);
        assertEquals(6.5, zoom.actual(), EPS);
        for (int i = 0; i < 20; i++) zoom.advance(0.5, 0);
        assertEquals(10, zoom.actual()); // ends exactly on target
        // A first argument of 1.5 is refused, while 1 and 0.5 are accepted.
        assertThrows(IllegalArgumentException.class, () -> zoom.advance(1.5, 0));

        AngleTransition angle = new AngleTransition(350);
        angle.transitionTo(10, 1000, 100);
        // The turn eases in and out quadratically. At a quarter of the time, 2t² = 0.125 of the
        // +20 turn gives 352.5, and at half it gives 360. At the end the angle reads 10, not 370.
        assertEquals(List.of(350.0, 352.5, 360.0, 10.0), List.of(angle.sample(1000), angle.sample(1025), angle.sample(1050), angle.sample(1100)));
        angle.transitionTo(-170, 0, 100); // from 10 the turn of -180 is taken as +180
        // Halfway through the +180 turn starting from 10 gives 100.
        assertEquals(100, angle.sample(50), EPS);
        angle.transitionTo(0, 50, 100); // interrupts from the sampled 100
        // The new transition starts from 100 at time 50; halfway to 0 it reads 50.
        assertEquals(50, angle.sample(100), EPS);
    }

    static void assertPoint(double x, double y, double z, ProjectedPoint point) {
        assertArrayEquals(new double[] {x, y, z}, new double[] {point.ndcX(), point.ndcY(), point.ndcZ()}, EPS);
    }

    static void assertInterval(double min, double max, RayInterval interval) {
        assertArrayEquals(new double[] {min, max}, new double[] {interval.minDistance(), interval.maxDistance()}, EPS);
    }
}
