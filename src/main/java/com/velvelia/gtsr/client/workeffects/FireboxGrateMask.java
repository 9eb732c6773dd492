/*
 * Scans a possibly animated casing texture for pixels that are dark and grey in every frame and
 * are covered by the foreground grate, and returns them as rectangles in 0 to 1 texture
 * coordinates. Horizontal runs of such pixels are merged with identical runs on the rows below
 * into one rectangle.
 */
package com.velvelia.gtsr.client.workeffects;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Finds the dark grate openings of a firebox casing texture as rectangles in UV space. */
final class FireboxGrateMask {
    private FireboxGrateMask() {}

    static List<double[]> openings(BufferedImage base, BufferedImage foreground) {
        int size = base.getWidth();
        // Frames are stacked vertically, so the height must be a whole multiple of the width.
        if (base.getHeight() % size != 0) {
            throw new IllegalArgumentException("Firebox frames must be square");
        }
        List<int[]> rectangles = new ArrayList<>();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; ) {
                if (!opening(base, foreground, x, y, size)) {
                    x++;
                    continue;
                }
                int left = x++;
                while (x < size && opening(base, foreground, x, y, size)) {
                    x++;
                }
                int[] rectangle = null;
                // A run extends a rectangle only if both edges match and that rectangle ends
                // exactly at this row; otherwise a new one-row rectangle starts. Rectangles are
                // held as left, top, right, bottom, with right and bottom exclusive.
                for (int[] previous : rectangles) {
                    if (previous[0] == left && previous[2] == x && previous[3] == y) {
                        rectangle = previous;
                        break;
                    }
                }
                if (rectangle == null) {
                    rectangles.add(new int[] {left, y, x, y + 1});
                } else {
                    rectangle[3]++;
                }
            }
        }
        List<double[]> result = new ArrayList<>();
        // Example: in a 16-pixel texture, a run from x 4 to 7 on rows 10 and 11 becomes
        // {4,10,8,12} and then {0.25, 0.625, 0.5, 0.75}.
        for (int[] rectangle : rectangles) {
            result.add(new double[] {
                rectangle[0] / (double) size,
                rectangle[1] / (double) size,
                rectangle[2] / (double) size,
                rectangle[3] / (double) size
            });
        }
        return result;
    }

    private static boolean opening(BufferedImage base, BufferedImage foreground, int x, int y, int size) {
        // The foreground is sampled at the scaled position, so it may differ in resolution from
        // the base; a fully transparent foreground pixel never counts as an opening.
        if ((foreground.getRGB(x * foreground.getWidth() / size, y * foreground.getHeight() / size) >>> 24) == 0) {
            return false;
        }
        for (int frame = 0; frame < base.getHeight(); frame += size) {
            int pixel = base.getRGB(x, y + frame);
            int red = pixel >> 16 & 0xFF;
            int green = pixel >> 8 & 0xFF;
            int blue = pixel & 0xFF;
            int brightest = Math.max(red, Math.max(green, blue));
            int darkest = Math.min(red, Math.min(green, blue));
            // Every frame's pixel must be fully opaque, have channels that differ by at most 1,
            // and have no channel above 20.
            if (pixel >>> 24 != 0xFF || brightest - darkest > 1 || brightest > 20) {
                return false;
            }
        }
        return true;
    }
}
