/*
 * Collects up to four shadow volumes each frame and answers whether a box lies in any of them.
 * begin empties the list and moves the count of positive casts into keptLastFrame. add then
 * registers each view, and casts tests boxes until clear turns the check off up to the next begin.
 * Each Volume keeps its six source planes and rebuilds its extruded planes lazily, only when new
 * planes arrive or the light changes.
 */
package com.dorvovo.shaderscompanion.client;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Shadow volumes of the mirror views. Each view's frustum, with the mirror plane in place of
 * its near plane, is extruded away from the light; {@link #casts} tells whether a box lies
 * inside any of these volumes. The volumes are stored as normalized planes.
 */
public final class MirrorShadows {
    private static final int FRUSTUM_PLANES = 6;
    private static final int MAX_PLANES = 16;
    private static final Volume[] volumes = new Volume[MirrorView.MAX_PLANES];
    private static int volumeCount;
    private static boolean active;
    private static int kept;
    /**
     * kept counts boxes that cast during the current frame; keptLastFrame holds the previous
     * frame's total.
     */
    static int keptLastFrame;

    static {
        for (int i = 0; i < volumes.length; i++) volumes[i] = new Volume();
    }

    private MirrorShadows() {
    }

    static void begin() {
        // Volume objects are reused across frames; only the count is reset.
        volumeCount = 0;
        active = true;
        keptLastFrame = kept;
        kept = 0;
    }

    /** @param viewProjection the view's clip matrix. */
    static void add(Matrix4f viewProjection, Vector3f normal, float heightAbove) {
        // Volumes beyond the available slots are dropped.
        if (volumeCount < volumes.length) volumes[volumeCount++].set(viewProjection, normal, heightAbove);
    }

    static void clear() {
        active = false;
        volumeCount = 0;
        keptLastFrame = 0;
        kept = 0;
    }

    public static boolean casts(Vector3f light, float minX, float minY, float minZ,
                                float maxX, float maxY, float maxZ) {
        if (!active) return false;
        // Stops at the first volume that holds the box, so kept grows by at most one per call.
        for (int i = 0; i < volumeCount; i++) {
            if (volumes[i].contains(light, minX, minY, minZ, maxX, maxY, maxZ)) {
                kept++;
                return true;
            }
        }
        return false;
    }

    private static final class Volume {
        private final float[] planes = new float[MAX_PLANES * 4];
        private int planeCount;
        private boolean stale;
        private final float[] frustum = new float[FRUSTUM_PLANES * 4];
        private final Vector3f builtFor = new Vector3f();

        void set(Matrix4f viewProjection, Vector3f normal, float heightAbove) {
            Vector4f plane = new Vector4f();
            for (int i = 0; i < FRUSTUM_PLANES; i++) {
                // The near plane is replaced by the mirror plane.
                if (i == 4) plane.set(normal.x, normal.y, normal.z, heightAbove);
                else viewProjection.frustumPlane(i, plane);
                frustum[i * 4] = plane.x;
                frustum[i * 4 + 1] = plane.y;
                frustum[i * 4 + 2] = plane.z;
                frustum[i * 4 + 3] = plane.w;
            }
            // Marks the extruded planes for rebuilding on the next contains call.
            stale = true;
        }

        boolean contains(Vector3f light, float minX, float minY, float minZ,
                         float maxX, float maxY, float maxZ) {
            if (stale || !builtFor.equals(light)) build(light);
            for (int i = 0; i < planeCount; i++) {
                float nx = planes[i * 4], ny = planes[i * 4 + 1], nz = planes[i * 4 + 2];
                // Picks the box corner furthest along the plane normal; if even that corner is
                // behind the plane, the box is outside. With normal (1,0,0), w -5 and maxX 4, the
                // sum is -1, so contains returns false.
                float corner = nx * (nx < 0 ? minX : maxX)
                        + ny * (ny < 0 ? minY : maxY)
                        + nz * (nz < 0 ? minZ : maxZ);
                if (corner + planes[i * 4 + 3] < 0) return false;
            }
            return true;
        }

        /**
         * Extrudes the frustum away from the light: keeps the planes facing the light and adds
         * planes joining each of them with each plane facing away.
         */
        private void build(Vector3f light) {
            builtFor.set(light);
            stale = false;
            planeCount = 0;
            float[] towardsLight = new float[FRUSTUM_PLANES];
            for (int i = 0; i < FRUSTUM_PLANES; i++) {
                // The sign of each normal's dot product with the light tells which way the plane
                // faces it; the light's length and position play no part beyond that.
                towardsLight[i] = frustum[i * 4] * light.x + frustum[i * 4 + 1] * light.y
                        + frustum[i * 4 + 2] * light.z;
                if (towardsLight[i] >= 0) add(frustum[i * 4], frustum[i * 4 + 1],
                        frustum[i * 4 + 2], frustum[i * 4 + 3]);
            }
            for (int lit = 0; lit < FRUSTUM_PLANES; lit++) {
                if (towardsLight[lit] < 0) continue;
                for (int unlit = 0; unlit < FRUSTUM_PLANES; unlit++) {
                    if (towardsLight[unlit] >= 0) continue;
                    float a = towardsLight[lit], b = towardsLight[unlit];
                    // The blended plane's dot product with the light is a*b - b*a = 0, so it runs
                    // parallel to the light through the line where the two planes meet. With k lit
                    // planes this yields k + k(6-k) planes, at most 12, which stays below
                    // MAX_PLANES.
                    add(a * frustum[unlit * 4] - b * frustum[lit * 4],
                            a * frustum[unlit * 4 + 1] - b * frustum[lit * 4 + 1],
                            a * frustum[unlit * 4 + 2] - b * frustum[lit * 4 + 2],
                            a * frustum[unlit * 4 + 3] - b * frustum[lit * 4 + 3]);
                }
            }
        }

        private void add(float nx, float ny, float nz, float w) {
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Normalizing makes w a true distance. Near-zero normals are dropped, as when a lit
            // and an unlit plane face exactly opposite ways and the blend cancels.
            if (length < 1.0e-6f || planeCount == MAX_PLANES) return;
            int at = planeCount++ * 4;
            planes[at] = nx / length;
            planes[at + 1] = ny / length;
            planes[at + 2] = nz / length;
            planes[at + 3] = w / length;
        }
    }
}
