/*
 * Renders up to four planar reflections each frame into tiles placed side by side in one shared
 * render target. A second target can hold what lies behind water and glass. update runs first each
 * frame: it clears every MirrorPlaneView, asks MirrorPlaneSearch for planes, sizes the tiles and
 * sets up one view per plane found. draw then renders those views, and writeInfo packs their
 * parameters into MIRROR_INFO for the shader pack. All state is static and shared, so draw and
 * writeInfo see the slots, tile size and active views that the last update left. unlink wipes the
 * info rows.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.nio.FloatBuffer;

import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

final class MirrorView {

    /**
     * Upper bound on planes, which sizes views and planeDemands; writeInfo and unlink always write
     * four rows whatever the slot count.
     */
    static final int MAX_PLANES = 4;

    static final float MARGIN = 1.1f;

    /**
     * Rebuilt by every update; when planes are active, the text comes from describe().
     */
    static String status = "no reflecting surface in view";

    /**
     * Measured in update's finally block, so early returns and exceptions are timed too.
     */
    static long cpuNanos;

    private static final ViewTarget target = new ViewTarget("mirror", new CompanionTexture[]{CubeTextures.MIRROR_ALBEDO,
            CubeTextures.MIRROR_DATA, CubeTextures.MIRROR_DISTANCE});
    /**
     * Filled only when draw is asked for it, and passed to the views in place of null.
     */
    private static final ViewTarget behindTarget = new ViewTarget("mirror behind", false,
            new CompanionTexture[]{CubeTextures.MIRROR_BEHIND_ALBEDO, CubeTextures.MIRROR_BEHIND_DATA,
            CubeTextures.MIRROR_BEHIND_DISTANCE});
    private static final MirrorPlaneView[] views = new MirrorPlaneView[MAX_PLANES];
    /**
     * Indexed by plane count; entries 0 and 1 are never filled, so every loop over it starts at 2
     * and a count of 1 is the default.
     */
    private static final TextureDemand[] planeDemands = new TextureDemand[MAX_PLANES + 1];

    private static boolean active;
    private static boolean linked;
    private static FloatBuffer infoBuffer;
    /**
     * Number of tiles laid out by the last update; starting at 1 keeps the loops bounded before
     * the first update.
     */
    private static int slots = 1;
    private static int tileWidth, tileHeight;
    /**
     * Zero means GL has not been queried yet; update fills it once and reuses it.
     */
    private static int maxTextureSize;

    static {
        for (int slot = 0; slot < MAX_PLANES; slot++) {
            views[slot] = new MirrorPlaneView(slot);
        }
        for (int count = 2; count <= MAX_PLANES; count++) {
            planeDemands[count] = new TextureDemand(CompanionTexture.mirrorPlanesGroup(count), true);
        }
    }

    private MirrorView() {}

    /**
     * Returns the largest plane count whose texture group is still wanted, or 1 when none is; with
     * 2 and 3 wanted but 4 idle it returns 3. Every demand is updated, not just up to the first
     * hit, so all idle counters keep advancing.
     */
    static int updatePlaneDemand() {
        int wanted = 1;
        for (int count = 2; count <= MAX_PLANES; count++) {
            if (planeDemands[count].update()) {
                wanted = count;
            }
        }
        return wanted;
    }

    /**
     * The demands were built with idleAtStart, so after a reset each one starts idle again until
     * its request count changes.
     */
    static void resetPlaneDemand() {
        for (int count = 2; count <= MAX_PLANES; count++) {
            planeDemands[count].reset();
        }
    }

    static boolean update(Minecraft mc, Camera camera, Matrix4f view, Matrix4f projection, float near, float far,
            float maxDistance, int planes) {
        long started = System.nanoTime();
        try {
            // Everything is cleared first so an early return never leaves a plane from the
            // previous frame active.
            active = false;
            slots = planes;
            for (MirrorPlaneView one : views) {
                one.deactivate();
            }
            MirrorPlaneSearch.checkLevel(mc.f_91073_);
            // Any fog type other than NONE turns reflections off and also drops the planes the
            // search remembers.
            if (camera.m_167685_() != FogType.NONE) {
                status = "camera under water, in lava or in powder snow";
                MirrorPlaneSearch.forget();
                return false;
            }
            Vec3 cameraPosition = camera.m_90583_();
            MirrorPlaneSearch.find(mc, camera, cameraPosition, view, projection, slots);

            RenderTarget main = mc.m_91385_();
            if (maxTextureSize == 0) {
                maxTextureSize = GL11C.glGetInteger(GL11C.GL_MAX_TEXTURE_SIZE);
            }
            // Width is the scaled screen width, capped so that slots tiles fit side by side within
            // the GL limit, with 16 as a floor; 1920 at scale 50 gives 960, and with a limit of
            // 16384 and 4 slots the cap is 4096, so 960 stays.
            tileWidth = Math.max(16, Math.min(main.f_83915_ * Config.MIRROR_SCALE.get() / 100,
                    maxTextureSize / slots));
            tileHeight = Math.max(16, main.f_83916_ * Config.MIRROR_SCALE.get() / 100);
            boolean shadowEnabled = Config.MIRROR_SHADOWS.get();
            if (shadowEnabled) {
                MirrorShadows.begin();
            }
            for (int slot = 0; slot < slots; slot++) {
                long plane = MirrorPlaneSearch.plane(slot);
                // Long.MIN_VALUE means the slot found no plane; its view stays deactivated and its
                // tile is skipped by draw.
                if (plane != Long.MIN_VALUE) {
                    views[slot].setUp(plane, cameraPosition, view, projection, near, far, maxDistance, tileWidth,
                            tileHeight);
                    active = true;
                    if (shadowEnabled) {
                        views[slot].addShadowVolume();
                    }
                }
            }
            status = active ? describe() : "no reflecting surface in view";
            return active;
        } finally {
            // Shadow casters survive only when a plane is active and shadows are on; otherwise
            // they are cleared, also after an exception.
            if (!active || !Config.MIRROR_SHADOWS.get()) {
                MirrorShadows.clear();
            }
            cpuNanos = System.nanoTime() - started;
        }
    }

    static void draw(Vec3 camera, RenderRegionManager regions, boolean behind, boolean farViews) {
        // The width covers every slot, empty ones included, so each tile starts at slot *
        // tileWidth.
        int width = tileWidth * slots;
        // ensureSize returns true only when it had to resize, so the size is logged once per
        // change.
        if (target.ensureSize(width, tileHeight)) {
            ShadersCompanion.LOGGER.info("Shaders Companion: mirror view of {} x {} pixels ({} tiles of {} x {})",
                    width, tileHeight, slots, tileWidth, tileHeight);
        }
        if (behind) {
            behindTarget.ensureSize(width, tileHeight);
        }
        target.bind();
        GlStateManager._viewport(0, 0, width, tileHeight);
        GlStateManager._scissorBox(0, 0, width, tileHeight);
        // A single clear covers all tiles, so tiles of inactive slots keep the cleared value.
        target.clear(-1.0f);
        for (int slot = 0; slot < slots; slot++) {
            if (views[slot].active()) {
                views[slot].draw(target, behind ? behindTarget : null, slot * tileWidth, camera, regions,
                        farViews);
            }
        }
    }

    /**
     * Releases a target's memory when the frame produced no color from it. GL state is captured
     * before and restored afterwards, even if shrinking throws.
     */
    static void shrinkUnused(boolean producedMainColor, boolean producedBehindColor) {
        boolean shrinkMain = !producedMainColor && target.holdsMemory();
        boolean shrinkBehind = !producedBehindColor && behindTarget.holdsMemory();
        if (!shrinkMain && !shrinkBehind) {
            return;
        }
        GlState saved = GlState.capture();
        try {
            if (shrinkMain) {
                target.shrink();
            }
            if (shrinkBehind) {
                behindTarget.shrink();
            }
        } finally {
            saved.restore();
        }
        ShadersCompanion.LOGGER.info("Shaders Companion: {} shrunk while unused",
                shrinkMain ? "mirror view textures" : "mirror view textures behind water and glass");
    }

    /**
     * Joins active plane descriptions with "; ", e.g. "A; B (2 of 3 planes), ..."; the local
     * counter doubles as the separator check.
     */
    private static String describe() {
        StringBuilder planes = new StringBuilder();
        int active = 0;
        for (int slot = 0; slot < slots; slot++) {
            if (views[slot].active()) {
                planes.append(active++ == 0 ? "" : "; ").append(views[slot].describe());
            }
        }
        return "mirroring %s%s (%d of %d planes), %d switches, %d shadow casters kept for them".formatted(
                planes, MirrorPlaneSearch.describeRival(), active, slots, MirrorPlaneSearch.switches,
                MirrorShadows.keptLastFrame);
    }

    static boolean active() {
        return active;
    }

    static int activePlanes() {
        int count = 0;
        for (int slot = 0; slot < slots; slot++) {
            count += views[slot].active() ? 1 : 0;
        }
        return count;
    }

    /**
     * Union of the boxes seen by active planes; starting from NONE means no active plane yields
     * NONE.
     */
    static BoxTest seen() {
        BoxTest union = BoxTest.NONE;
        for (int slot = 0; slot < slots; slot++) {
            if (views[slot].active()) {
                union = union.or(views[slot].seen());
            }
        }
        return union;
    }

    static BoxTest seenWhole() {
        BoxTest union = BoxTest.NONE;
        for (int slot = 0; slot < slots; slot++) {
            if (views[slot].active()) {
                union = union.or(views[slot].seenWhole());
            }
        }
        return union;
    }

    /**
     * Writes four rows of 36 floats (144 in total) and uploads them to MIRROR_INFO. A slot that is
     * inactive, at or beyond slots, or present while update found nothing gets an empty row, so
     * the pack reads no leftover plane data.
     */
    static void writeInfo(int frameCounter, float near, float far, float terrainRange, float farRange) {
        if (infoBuffer == null) {
            // Allocated on first use and reused every frame.
            infoBuffer = MemoryUtil.memAllocFloat(144);
        }
        infoBuffer.clear();
        for (int slot = 0; slot < MAX_PLANES; slot++) {
            if (active && slot < slots && views[slot].active()) {
                views[slot].writeRow(infoBuffer, frameCounter, near, far, terrainRange, farRange,
                        slot * tileWidth);
            }
            else {
                putEmptyRow();
            }
        }
        infoBuffer.flip();
        CubeTextures.MIRROR_INFO.writeRows(infoBuffer, CubeTextures.MIRROR_INFO_WIDTH, MAX_PLANES);
        // Records that rows were uploaded, so unlink knows it must overwrite them.
        linked = true;
    }

    /**
     * Four fixed leading values, then 32 zeros: 36 floats, the same stride writeInfo reserves per
     * slot.
     */
    private static void putEmptyRow() {
        infoBuffer.put(CubeTextures.MAGIC).put(CubeTextures.MIRROR_PROTOCOL).put(0.0f).put(0.0f);
        for (int f = 4; f < 36; f++) {
            infoBuffer.put(0.0f);
        }
    }

    /**
     * Always deactivates views and clears shadows. The info texture is rewritten only if writeInfo
     * uploaded rows since the last unlink.
     */
    static void unlink() {
        active = false;
        for (MirrorPlaneView one : views) {
            one.deactivate();
        }
        MirrorShadows.clear();
        if (!linked) {
            return;
        }
        linked = false;
        if (infoBuffer == null) {
            return;
        }
        infoBuffer.clear();
        for (int slot = 0; slot < MAX_PLANES; slot++) {
            putEmptyRow();
        }
        infoBuffer.flip();
        CubeTextures.MIRROR_INFO.writeRows(infoBuffer, CubeTextures.MIRROR_INFO_WIDTH, MAX_PLANES);
    }

    static boolean linked() {
        return linked;
    }
}
