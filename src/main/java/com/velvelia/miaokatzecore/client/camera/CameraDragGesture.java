/*
 * Tracks one mouse press. Movement counts as a drag only once it leaves a circle of threshold
 * radius around the origin; after that, move reports deltas between calls. click reports a press
 * that never became a drag.
 */
package com.velvelia.miaokatzecore.client.camera;

final class CameraDragGesture
{
    private int originX;
    private int originY;
    private int x;
    private int y;
    private int dragX;
    private int dragY;
    private double threshold;
    private boolean active;

    void begin( int mouseX, int mouseY, double dragThreshold )
    {
        originX = x = mouseX;
        originY = y = mouseY;
        threshold = dragThreshold;
        // A zero threshold starts active, so click is then always false.
        active = dragThreshold == 0.0D;
        dragY = 0;
        dragX = 0;
    }

    boolean move( int mouseX, int mouseY )
    {
        double originDx = (double) mouseX - originX;
        double originDy = (double) mouseY - originY;
        if( !active && originDx * originDx + originDy * originDy > threshold * threshold )
        {
            active = true;
        }
        if( !active )
        {
            return false;
        }
        // Measured from the last accepted position; origin (0,0), threshold 4, then a move to
        // (5,0) gives deltaX 5.
        dragX = mouseX - x;
        dragY = mouseY - y;
        x = mouseX;
        y = mouseY;
        return true;
    }

    int deltaX()
    {
        return dragX;
    }

    int deltaY()
    {
        return dragY;
    }

    boolean click()
    {
        return threshold > 0.0D && !active;
    }
}
