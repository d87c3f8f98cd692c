/*
 * Sets up and draws one reflected view for the mirror plane held in a given slot. setUp runs first
 * each frame. It reflects the camera across the plane, builds the draw, packed and cropped
 * matrices and their frusta, updates the drawn area and picks a resolution. draw, seen,
 * addShadowVolume and writeRow all read what setUp stored, so they only make sense after it. The
 * pixel rectangle from the MirrorArea feeds both the scissor in draw and the copy into the behind
 * target.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.FloatBuffer;

import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;

import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30C;

final class MirrorPlaneView {
    private static final float CLIP_EPSILON = 0.01f;
    // Resolution follows how much of the screen the plane holds. A new level only applies
    // once it has been wanted for a while: stepping down waits a second, stepping up a fifth.
    private static final float LOD_75_BELOW = 0.35f;
    private static final float LOD_50_BELOW = 0.15f;
    private static final long LOD_UP_NANOS = 200_000_000;
    private static final long LOD_DOWN_NANOS = 1_000_000_000;
    // A tile takes this long to fade in.
    private static final float FADE_IN_SECONDS = 0.15f;

    private final int slot;
    private final MirrorArea area = new MirrorArea(MirrorView.MARGIN);
    // Level-of-detail state, reset whenever the plane changes.
    private long lodPlane = Long.MIN_VALUE;
    /**
     * lodPercent is the level in use; lodWaiting and lodWaitingSince record a different wanted
     * level and when it was first wanted.
     */
    private int lodPercent = 100;
    private int lodWaiting = 100;
    private long lodWaitingSince;
    private boolean active;

    private int width;
    private int height;
    private int axis;
    private int side;
    private double coordinate;
    private double heightAbove;
    private final Vector3f normal = new Vector3f();
    private final Vector3f origin = new Vector3f();
    private Vec3 originWorld = Vec3.f_82478_;
    private final Matrix4f drawMatrix = new Matrix4f();
    private final Matrix4f packMatrix = new Matrix4f();
    private final Matrix4f croppedMatrix = new Matrix4f();
    private final FrustumIntersection frustum = new FrustumIntersection();
    private final FrustumIntersection wholeFrustum = new FrustumIntersection();
    private float maxDistanceSq;

    MirrorPlaneView(int slot) {
        this.slot = slot;
    }

    boolean active() {
        return active;
    }

    void deactivate() {
        active = false;
    }

    void setUp(long newPlane, Vec3 cameraPos, Matrix4f view, Matrix4f projection,
               float near, float far, float maxDistance, int tileWidth, int tileHeight) {
        axis = MirrorPlaneSearch.axis(newPlane);
        side = MirrorPlaneSearch.side(newPlane);
        coordinate = MirrorPlaneSearch.coordinate(newPlane);
        heightAbove = MirrorPlaneSearch.heightOf(newPlane, cameraPos);
        normal.set(axis == 0 ? side : 0, axis == 1 ? side : 0, axis == 2 ? side : 0);
        // The reflected camera sits twice the height away, on the far side of the plane: axis 1,
        // side +1 and heightAbove 3 give normal (0,1,0) and origin (0,-6,0).
        origin.set(normal).mul((float) (-2.0 * heightAbove));
        originWorld = cameraPos.m_82520_(origin.x, origin.y, origin.z);

        // The mirror view is a little wider than the camera's, leaving a margin around the screen.
        float tanY = MirrorView.MARGIN / projection.m11();
        float aspect = projection.m11() / projection.m00();
        // Negates the coordinate along the plane's axis, mirroring the scene before the view
        // transform.
        Matrix4f mirror = new Matrix4f().scaling(
                axis == 0 ? -1 : 1, axis == 1 ? -1 : 1, axis == 2 ? -1 : 1);
        drawMatrix.setPerspective(2.0f * (float) Math.atan(tanY), aspect, near, far).mul(view).mul(mirror);
        packMatrix.set(drawMatrix).translate(-origin.x, -origin.y, -origin.z);
        // Crop to the wall area. Only this matrix carries the crop, so `packMatrix` keeps
        // the whole view.
        area.update(newPlane, MirrorPlaneSearch.lastStep());
        // lastStep serves as the elapsed seconds for smoothing, and the crop multiplies on the
        // left, so it acts in clip space after packMatrix.
        croppedMatrix.set(area.crop()).mul(packMatrix);
        frustum.set(croppedMatrix);
        // An uncropped frustum as well, for tests that need the whole view.
        wholeFrustum.set(packMatrix);
        maxDistanceSq = maxDistance * maxDistance;

        int lod = chooseLod(newPlane);
        // Never below 16 px; a 1000 px tile at 75 gives 750.
        width = Math.max(16, tileWidth * lod / 100);
        height = Math.max(16, tileHeight * lod / 100);
        // Must follow the size change, since the pixel rectangle is scaled from width and height.
        area.setPixels(width, height);
        active = true;
    }

    /**
     * A share of at least 0.35, or the option being off, wants 100; at least 0.15 wants 75;
     * anything less wants 50. A changed wish restarts the clock. It applies once held for
     * LOD_UP_NANOS when raising or LOD_DOWN_NANOS when lowering, so at level 100 a steady share of
     * 0.2 switches to 75 after a second. Wanting the current level again cancels the wait.
     */
    private int chooseLod(long plane) {
        if (plane != lodPlane) {
            lodPlane = plane;
            lodPercent = 100;
            lodWaiting = 100;
        }
        float share = MirrorPlaneSearch.heldShare(slot);
        int wanted = !Config.MIRROR_LOD.get() || share >= LOD_75_BELOW ? 100
                : share >= LOD_50_BELOW ? 75 : 50;
        long now = System.nanoTime();
        if (wanted == lodPercent) {
            lodWaiting = wanted;
        } else if (wanted != lodWaiting) {
            lodWaiting = wanted;
            lodWaitingSince = now;
        } else if (now - lodWaitingSince >= (wanted > lodPercent ? LOD_UP_NANOS : LOD_DOWN_NANOS)) {
            lodPercent = wanted;
        }
        return lodPercent;
    }

    /** Adds this view's reflected frustum to the shadow volumes. */
    void addShadowVolume() {
        MirrorShadows.add(croppedMatrix, normal, (float) heightAbove);
    }

    /**
     * @param target       the tile being filled
     * @param behindTarget receives a copy of the drawn area, or null
     */
    void draw(ViewTarget target, ViewTarget behindTarget, int tileX, Vec3 camera,
              RenderRegionManager regions, boolean farViews) {
        // The viewport spans the whole tile so the projection keeps its shape, while the scissor
        // box covers only the drawn rectangle.
        GlStateManager._viewport(tileX, 0, width, height);
        int[] drawn = area.pixels();
        int x = tileX + drawn[0];
        GlStateManager._scissorBox(x, drawn[1], drawn[2], drawn[3]);
        GL30C.glClearBufferfv(GL30C.GL_COLOR, ViewProgram.DISTANCE_OUTPUT, new float[]{0, 0, 0, 0});

        float[] cameraOffset = {
                (float) (camera.f_82479_ - originWorld.f_82479_),
                (float) (camera.f_82480_ - originWorld.f_82480_),
                (float) (camera.f_82481_ - originWorld.f_82481_),
        };
        // The lambda reads the drawn array when it runs, not when it is created.
        Runnable copyBehind = behindTarget == null ? null
                : () -> target.copyTo(behindTarget, x, drawn[1], drawn[2], drawn[3]);
        ViewRenderer.Far far = farViews
                ? new ViewRenderer.Far(croppedMatrix, cameraClipPlane(), axis == 1) : null;
        ViewRenderer.drawView(drawMatrix, seen(), far, camera, originWorld,
                clipPlane(), cameraOffset, regions, true, copyBehind);
    }

    BoxTest seen() {
        return (minX, minY, minZ, maxX, maxY, maxZ) ->
                CubeView.nearestDistanceSq(minX, minY, minZ, maxX, maxY, maxZ) <= maxDistanceSq
                        && inView(frustum, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The same test against the uncropped view. */
    BoxTest seenWhole() {
        return (minX, minY, minZ, maxX, maxY, maxZ) ->
                CubeView.nearestDistanceSq(minX, minY, minZ, maxX, maxY, maxZ) <= maxDistanceSq
                        && inView(wholeFrustum, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The frustum test plus the clip plane, so nothing from behind the wall is drawn. */
    private boolean inView(FrustumIntersection test,
                           double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // front adds heightAbove to the box's extent furthest along the normal. For side +1 on y
        // with heightAbove 2 and maxY -2.5, front is -0.5, so the box is rejected before the
        // frustum test.
        double front = heightAbove + (side > 0
                ? (axis == 0 ? maxX : axis == 1 ? maxY : maxZ)
                : -(axis == 0 ? minX : axis == 1 ? minY : minZ));
        return front > CLIP_EPSILON && test.testAab(
                (float) minX, (float) minY, (float) minZ, (float) maxX, (float) maxY, (float) maxZ);
    }

    /** The clip plane for the reflected draw, at the mirror. */
    private float[] clipPlane() {
        return new float[]{normal.x, normal.y, normal.z, (float) -heightAbove - CLIP_EPSILON};
    }

    /** The same plane on the camera's side, for the far view. */
    private float[] cameraClipPlane() {
        return new float[]{normal.x, normal.y, normal.z, (float) heightAbove - CLIP_EPSILON};
    }

    /** Appends this entry to the mirror SSBO. One row is 36 floats. */
    void writeRow(FloatBuffer buffer, int frameCounter, float near, float far,
                  float terrainRange, float farRange, int tileX) {
        // Row layout: four header values; the normal with heightAbove; the origin with the frame
        // counter; 16 matrix floats; four ranges; then fade, tile x and two zeros.
        buffer.put(CubeTextures.MAGIC).put(CubeTextures.MIRROR_PROTOCOL).put(width).put(height);
        buffer.put(normal.x).put(normal.y).put(normal.z).put((float) heightAbove);
        buffer.put(origin.x).put(origin.y).put(origin.z).put(frameCounter % 4096);
        // This get writes at an absolute index without moving the position, hence the manual
        // advance by 16.
        packMatrix.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 16);
        buffer.put(near).put(far).put(terrainRange).put(farRange);
        // Fade-in, tile x.
        buffer.put(Math.min(1.0f, MirrorPlaneSearch.planeAge(slot) / FADE_IN_SECONDS))
                .put(tileX).put(0.0f).put(0.0f);
    }

    String describe() {
        String axisName = axis == 0 ? "x" : axis == 1 ? "y" : "z";
        // Yields text such as "y = 64.000 (+ side, share 0.42), 960 x 540 px (80% of it drawn)".
        return String.format("%s = %.3f (%s side, share %.2f), %d x %d px (%d%% of it drawn)",
                axisName, coordinate, side > 0 ? "+" : "-", MirrorPlaneSearch.share(slot),
                width, height, area.drawnPercent(width, height));
    }
}
