/*
 * Keeps the frame whose transform is current, a pending candidate frame, and the frame and
 * settings last displayed. transformRevision compares the transform frame's pose, projection and
 * four sizes with a view and bumps a counter on any difference. begin installs the next frame as
 * the transform and opens a candidate, and complete promotes that candidate to displayed only if
 * its applied flag was set, otherwise clearing the displayed pair. basis reuses the stored basis
 * only while the requested revision still matches, abort drops displayed state and the candidate,
 * and clear also drops the transform.
 */
package com.velvelia.miaokatzecore.client.camera;

import com.velvelia.miaokatzecore.api.camera.CameraBasis;
import com.velvelia.miaokatzecore.api.camera.CameraPose;
import com.velvelia.miaokatzecore.api.camera.OrthographicProjection;

/** Tracks the displayed camera frame and the frame whose transform is current. */
final class CameraFrameStore {
    private CameraFrame displayed;
    private CameraFrame transform;
    private CameraSettings displayedSettings;
    /**
     * Only ever incremented, so a revision number handed out before a change never matches again
     * afterwards.
     */
    private long transformRevision;
    /**
     * Nothing in this class sets applied or worldLast. complete promotes the candidate only when
     * applied was set between begin and complete.
     */
    Candidate candidate;

    /**
     * Bumps the counter when there is no transform frame or when any pose field, projection field
     * or size differs under exact ==. It never replaces transform itself, so each call against a
     * differing view bumps again. Doubles compared with == mean a NaN component always counts as a
     * change.
     */
    long transformRevision(WorldCameras.View view, int width, int height, int scaledWidth, int scaledHeight) {
        if (transform == null
                || !samePose(transform.pose(), view.pose)
                || !sameProjection(transform.projection(), view.projection)
                || transform.displayWidth() != width
                || transform.displayHeight() != height
                || transform.scaledWidth() != scaledWidth
                || transform.scaledHeight() != scaledHeight) {
            transformRevision++;
        }
        return transformRevision;
    }

    void begin(CameraFrame next, WorldCameras.View view, CameraSettings settings,
            double headX, double headY, double headZ, double realHeadX, double realHeadY, double realHeadZ) {
        // The new frame becomes the transform at once, before it is known whether it will be
        // displayed, and any unfinished candidate is simply replaced.
        transform = next;
        candidate = new Candidate(next, view, settings, headX, headY, headZ, realHeadX, realHeadY, realHeadZ);
    }

    /**
     * Falls back to a fresh CameraBasis built from the view's pose when there is no transform or
     * when its stored revision differs from the requested one, for example revision 5 requested
     * while the frame carries 4.
     */
    CameraBasis basis(WorldCameras.View view, long revision) {
        return transform != null && transform.transformRevision() == revision
                ? transform.basis() : new CameraBasis(view.pose);
    }

    /**
     * Without a candidate, or with one never marked applied, the displayed frame and settings are
     * cleared rather than kept from an earlier frame, so displayed() then returns null.
     */
    void complete() {
        if (candidate != null && candidate.applied) {
            displayed = candidate.frame;
            displayedSettings = candidate.settings;
        } else {
            displayed = null;
            displayedSettings = null;
        }
        candidate = null;
    }

    void abort() {
        displayed = null;
        displayedSettings = null;
        candidate = null;
    }

    /**
     * Unlike abort, this also forgets the transform, so the next transformRevision call always
     * increments and basis falls back to the view's pose.
     */
    void clear() {
        abort();
        transform = null;
    }

    CameraFrame displayed() { return displayed; }
    CameraSettings displayedSettings() { return displayedSettings; }

    private static boolean samePose(CameraPose left, CameraPose right) {
        return left.anchorX() == right.anchorX()
                && left.anchorY() == right.anchorY()
                && left.anchorZ() == right.anchorZ()
                && left.yawDegrees() == right.yawDegrees()
                && left.pitchDegrees() == right.pitchDegrees();
    }

    private static boolean sameProjection(OrthographicProjection left, OrthographicProjection right) {
        return left.halfWidth() == right.halfWidth()
                && left.halfHeight() == right.halfHeight()
                && left.depthOffset() == right.depthOffset()
                && left.near() == right.near()
                && left.far() == right.far();
    }

    /** One frame candidate; it becomes displayed only once marked as applied. */
    static final class Candidate {
        final CameraFrame frame;
        final WorldCameras.View view;
        final CameraSettings settings;
        final double originX;
        final double originY;
        final double originZ;
        final double realX;
        final double realY;
        final double realZ;
        boolean applied;
        boolean worldLast;

        Candidate(CameraFrame frame, WorldCameras.View view, CameraSettings settings,
                double originX, double originY, double originZ,
                double realX, double realY, double realZ) {
            this.frame = frame;
            this.view = view;
            this.settings = settings;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.realX = realX;
            this.realY = realY;
            this.realZ = realZ;
        }
    }
}
