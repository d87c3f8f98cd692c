/*
 * Tracks the part of a mirror view that needs drawing, as a rectangle in a view that reaches
 * viewMargin past its edges. update takes the covered area for the current plane each frame. crop
 * and setPixels then turn the stored bounds into a clip-space matrix and a pixel rectangle, so
 * update must run before them.
 */
package com.dorvovo.shaderscompanion.client;

import org.joml.Matrix4f;

final class MirrorArea {
    private static final float MARGIN_CELLS = 1.5f;
    private static final float SHRINK_SECONDS = 0.037f;

    private final float viewMargin;
    private final float[] covered = new float[4];
    private final int[] pixels = new int[4];
    private float minX, minY, maxX, maxY;
    private long plane = Long.MIN_VALUE;

    MirrorArea(float viewMargin) {
        this.viewMargin = viewMargin;
        this.minX = -viewMargin;
        this.minY = -viewMargin;
        this.maxX = viewMargin;
        this.maxY = viewMargin;
    }

    /**
     * Bounds jump straight to a new plane's area. For the same plane they widen at once but narrow
     * only by the fraction from Smoothing.follow: minX -1.1, a target of -0.5 and a fraction of
     * 0.5 give -0.8.
     */
    void update(long framePlane, float seconds) {
        float newMinX, newMinY, newMaxX, newMaxY;
        if (MirrorPlaneSearch.coveredArea(framePlane, MARGIN_CELLS, covered)) {
            // An edge at or past -1 or 1 takes the full ±viewMargin instead of the covered value.
            newMinX = covered[0] <= -1 ? -viewMargin : covered[0];
            newMinY = covered[1] <= -1 ? -viewMargin : covered[1];
            newMaxX = covered[2] >= 1 ? viewMargin : covered[2];
            newMaxY = covered[3] >= 1 ? viewMargin : covered[3];
        } else {
            newMinX = newMinY = -viewMargin;
            newMaxX = newMaxY = viewMargin;
        }
        if (plane != framePlane) {
            plane = framePlane;
            minX = newMinX;
            minY = newMinY;
            maxX = newMaxX;
            maxY = newMaxY;
            return;
        }
        float shrink = Smoothing.follow(seconds, SHRINK_SECONDS);
        minX = newMinX < minX ? newMinX : minX + (newMinX - minX) * shrink;
        minY = newMinY < minY ? newMinY : minY + (newMinY - minY) * shrink;
        maxX = newMaxX > maxX ? newMaxX : maxX + (newMaxX - maxX) * shrink;
        maxY = newMaxY > maxY ? newMaxY : maxY + (newMaxY - maxY) * shrink;
    }

    /** Left edge of the drawn region in NDC along x (-1 = whole view width). */
    private float x0() {
        return minX / viewMargin;
    }

    private float x1() {
        return maxX / viewMargin;
    }

    private float y0() {
        return minY / viewMargin;
    }

    private float y1() {
        return maxY / viewMargin;
    }

    /** Grows the matrix's clip space so the drawn region's edges land on the NDC edges. */
    Matrix4f crop() {
        // With x0 -0.5 and x1 0.5, the x scale is 2 and the shift is 0, so that strip fills the
        // NDC width; the full area from -1 to 1 gives the identity.
        float x0 = x0(), x1 = x1(), y0 = y0(), y1 = y1();
        return new Matrix4f()
                .scaling(2.0f / (x1 - x0), 2.0f / (y1 - y0), 1.0f)
                .translate(-(x0 + x1) * 0.5f, -(y0 + y1) * 0.5f, 0.0f);
    }

    void setPixels(int width, int height) {
        // NDC is mapped to 0..1 and then to pixels, rounding outward and clamping to the tile: x0
        // -1, x1 0.5 and width 200 give x 0 and width 150.
        pixels[0] = Math.max(0, (int) Math.floor((x0() * 0.5f + 0.5f) * width));
        pixels[1] = Math.max(0, (int) Math.floor((y0() * 0.5f + 0.5f) * height));
        pixels[2] = Math.min(width, (int) Math.ceil((x1() * 0.5f + 0.5f) * width)) - pixels[0];
        pixels[3] = Math.min(height, (int) Math.ceil((y1() * 0.5f + 0.5f) * height)) - pixels[1];
    }

    int[] pixels() {
        // Returns the live array, so holders see later setPixels results.
        return pixels;
    }

    int drawnPercent(int width, int height) {
        // The max(1, ...) guards an empty tile; 150 by 100 drawn of 200 by 100 gives 75.
        return Math.round(100.0f * pixels[2] * pixels[3] / Math.max(1, width * height));
    }
}
