/*
 * Renders six 90-degree views around the camera into one 3x2 atlas, one face at a time over
 * several frames, and writes an info row that tells the shader pack where and when each face was
 * drawn. It also drives the mirror view through MirrorView. renderFrame runs inside the frame. It
 * checks whether the pack reads anything, requests chunk builds, collects the local player, draws
 * the due faces and the mirror, then writes info or unlinks what was not drawn.
 * collectEntitiesAfterFrame runs at frame end and collects entities for the next frame, against
 * the mirror's view and the faces due next. The two calls share the frame counters, the face
 * rotation and the sticky failure flag.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.far.FarViews;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws the surroundings in six directions, one for each face of a cube
 * around the camera, into an atlas texture a shader pack can read, and drives
 * the mirror view alongside it.
 */
public final class CubeView {
    // Forward and up directions for the six faces, in the order
    // +X -X +Y -Y +Z -Z. The right directions are computed below.
    static final int[][] FORWARD = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * For the +Y and -Y faces, forward lies along Y, so up has to lie along Z; an up parallel to
     * forward would leave lookAt and the cross product without a usable basis.
     */
    static final int[][] UP = {
            {0, 1, 0}, {0, 1, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, 1, 0}
    };
    /**
     * Filled once by the static initializer as forward cross up, so each face has an orthogonal
     * forward/right/up triple for boxInFace.
     */
    static final int[][] RIGHT = new int[6][];

    /**
     * Indexed by the same face number as FORWARD, UP and RIGHT.
     */
    static final String[] FACE_NAMES = {"+X", "-X", "+Y", "-Y", "+Z", "-Z"};

    /** Near plane distance shared by the cube faces and the mirror view. */
    static final float NEAR = 0.05f;

    /** CPU time budgets for the entity and block entity walks. */
    private static final long ENTITY_BUDGET_NANOS = 1_000_000;
    private static final long BLOCK_ENTITY_BUDGET_NANOS = 500_000;

    /**
     * Bit flags combined into the int that renderFrameUnguarded returns; 3 means both the cube and
     * the mirror were drawn.
     */
    private static final int DREW_CUBE = 1;
    private static final int DREW_MIRROR = 2;

    // The one-line status /shaderscompanion shows; a plain read of why something is off.
    static String status = "waiting for the first frame";

    // Read-outs /shaderscompanion shows.
    static int faceSize;
    static int frameCounter;
    static long cpuNanos;
    // The entity walk, split: the player pass inside this frame, the main-view pass at frame end.
    static long playerNanos;
    static long collectNanos;
    // Time spent drawing the mirror view this frame.
    static long mirrorNanos;
    static int sectionsQueued;
    static int entitiesDrawn;
    static int blockEntitiesDrawn;
    static int entitiesReused;
    static boolean mirrorPlayerDrawn;

    /** Set whenever renderFrame runs. */
    static boolean hookCalled;

    /**
     * Sticky: once either guarded path catches a throwable, both paths stop working, and nothing
     * here clears the flag again.
     */
    private static boolean failed;

    public static int faceSizeForChecks() {
        return faceSize;
    }

    public static long gpuNanosForChecks() {
        return GpuTimer.nanos;
    }

    public static long entityNanosForChecks() {
        // The sum of the in-frame player pass and the frame-end walk, which together make up the
        // entity cost of one frame.
        return playerNanos + collectNanos;
    }

    /**
     * Drops both captures and the renderer's copies of them. Setting entityLevel to null makes the
     * next frame's staleness check fail, so no stale entities from the old level can be drawn.
     */
    public static void forgetWorld() {
        entities.forget();
        playerEntities.forget();
        ViewRenderer.clearEntities();
        ViewRenderer.clearPlayer();
        entityLevel = null;
        MirrorPlaneSearch.checkLevel(null);
    }

    /** The capture sinks' retained memory, for /shaderscompanion status. */
    static String entityMemory() {
        // Adds both sinks together and divides the bytes by 1048576; for example, 3145728 bytes is
        // shown as 3.0 MB.
        return String.format("%d render types, %.1f MB", entities.sinkCount() + playerEntities.sinkCount(), (entities.sinkBytes() + playerEntities.sinkBytes()) / 1048576.0);
    }

    /** Frames drawn so far. */
    public static int framesDrawn() {
        return frameCounter;
    }

    // The six faces stay where they were last drawn, and the shader pack is
    // told their age in the info texture.
    private static boolean linked;
    /**
     * Round-robin cursor into the six faces. It is advanced once per drawn face, so with
     * FACES_PER_FRAME at 2 every face is redrawn every three frames.
     */
    private static int nextFace;
    /** Where each face was drawn from and when, so a moved player's old faces line up too. */
    private static final double[][] faceOrigin = new double[6][3];
    /**
     * The value of frameCounter when each face was last drawn, or -1 for never, for example after
     * a resize or an unlink; writeInfo turns this into an age.
     */
    private static final int[] faceFrame = {-1, -1, -1, -1, -1, -1};
    /** The far plane and render distance of the last drawn frame. */
    private static float lastFar;
    private static float lastMaxDistance;

    // Whether the shader pack reads the cube, the mirror view and the view behind the mirror.
    private static final TextureDemand cubeDemand = new TextureDemand(CompanionTexture.CUBE, true);
    private static final TextureDemand mirrorDemand = new TextureDemand(CompanionTexture.MIRROR, true);
    private static final TextureDemand behindDemand = new TextureDemand(CompanionTexture.MIRROR_BEHIND, true);

    // Two walks: the main-view walk at frame end, feeding the cube and the
    // mirror, and the local player's within the frame, feeding only the mirror.
    private static final EntityCapture entities = new EntityCapture();
    /**
     * The camera position at the frame-end entity walk. Captured entities sit relative to it, so
     * the next frame shifts them by the camera's movement since then.
     */
    private static Vec3 entityCamera = Vec3.f_82478_;
    /**
     * Starts at -2 so that, on the first frame (hookFrame 1), the check against hookFrame - 1 = 0
     * fails and no entities count as current.
     */
    private static long entityHookFrame = -2;
    private static Object entityLevel;
    private static final EntityCapture playerEntities = new EntityCapture();
    /**
     * Bumped at the start of every renderFrame, even when nothing is drawn, so a skipped frame
     * also makes the captured entities stale.
     */
    private static long hookFrame;
    /**
     * Armed only at the end of renderFrame, and consumed by the first collectEntitiesAfterFrame
     * call, so each frame gets at most one walk.
     */
    private static boolean collectAfterFrame;
    /**
     * Tells the frame-end walk whether to also test boxes against the faces that the next frame
     * will draw.
     */
    private static boolean cubeWanted;

    /**
     * One render target whose attachments are the albedo, data, distance and preview textures;
     * binding it once covers every face.
     */
    private static final ViewTarget cubeTarget = new ViewTarget("cube", new CompanionTexture[]{CubeTextures.ALBEDO, CubeTextures.DATA, CubeTextures.DISTANCE, CubeTextures.PREVIEW});

    /**
     * Off-heap buffer of 8 x 4 floats, one RGBA texel per info entry, allocated on first use and
     * then reused every frame.
     */
    private static FloatBuffer infoBuffer;

    static {
        // Example: for +X, forward (1,0,0) and up (0,1,0) give right (0*0-0*1, 0*0-1*0, 1*1-0*0) =
        // (0,0,1).
        for (int i = 0; i < 6; i++) {
            int[] f = FORWARD[i];
            int[] u = UP[i];
            // Right is forward cross up.
            RIGHT[i] = new int[]{f[1] * u[2] - f[2] * u[1], f[2] * u[0] - f[0] * u[2], f[0] * u[1] - f[1] * u[0]};
        }
    }

    private CubeView() {
    }

    /**
     * Draws this frame's cube faces and mirror view, or tells the shader pack
     * they are gone when they weren't drawn.
     */
    public static void renderFrame(Camera camera, float partialTick, Matrix4f view) {
        // Lets the status read-out tell apart a hook that never ran from one that runs but draws
        // nothing.
        hookCalled = true;
        // Counts frames so the frame-end entity walk can be matched to the frame after it.
        hookFrame++;
        // Cleared first, so a frame that returns early or fails never leaves the frame-end walk
        // armed.
        collectAfterFrame = false;
        FarViews.viewsRead(false);
        int drew = 0;
        if (!failed) {
            try {
                drew = renderFrameUnguarded(camera, partialTick, view);
                boolean mirrorDrawn = (drew & DREW_MIRROR) != 0;
                // Runs only after a successful draw; on a throw the catch skips it.
                MirrorView.shrinkUnused(mirrorDrawn, mirrorDrawn && behindDemand.wanted());
            } catch (Throwable t) {
                failed = true;
                status = "stopped after an error: " + t;
                ShadersCompanion.LOGGER.error("Shaders Companion stopped drawing after an error", t);
            }
        }
        // Whatever wasn't drawn this frame is unlinked from the shader pack.
        boolean cubeGone = (drew & DREW_CUBE) == 0;
        boolean mirrorGone = (drew & DREW_MIRROR) == 0;
        // Unlinking writes textures, so the main view's GL state is saved and restored around it.
        if ((cubeGone && linked) || (mirrorGone && MirrorView.linked())) {
            GlState saved = GlState.capture();
            try {
                if (cubeGone) {
                    unlink();
                }
                if (mirrorGone) {
                    MirrorView.unlink();
                }
            } finally {
                saved.restore();
            }
        } else if (mirrorGone) {
            // Reached only when the mirror is not linked, so no GL state is saved around this
            // call.
            MirrorView.unlink();
        }
        // The main-view entity walk runs after the frame
        // (collectEntitiesAfterFrame); it is never armed after a failure.
        collectAfterFrame = drew != 0 && !failed;
        cubeWanted = (drew & DREW_CUBE) != 0;
    }

    /**
     * The main view's entity walk, run after the frame, against what the
     * mirror and the next cube faces will see.
     */
    public static void collectEntitiesAfterFrame(Camera camera, float partialTick) {
        // collectNanos is reset here too, so the read-out does not keep showing a walk from an
        // earlier frame.
        if (!collectAfterFrame || failed) {
            collectNanos = 0;
            return;
        }
        collectAfterFrame = false;
        Minecraft mc = Minecraft.m_91087_();
        GlState saved = null;
        long start = System.nanoTime();
        try {
            SodiumWorldRenderer worldRenderer = SodiumWorldRenderer.instanceNullable();
            RenderSectionManager sections = worldRenderer == null ? null : SodiumAccess.sectionManager(worldRenderer);
            if (mc.f_91073_ == null || sections == null) {
                return;
            }
            // The walk may touch GL state, so it is saved and restored around it.
            saved = GlState.capture();
            // Faces the next cube frame will draw, so their boxes count.
            int faces = cubeWanted ? Config.FACES_PER_FRAME.get() : 0;
            BoxTest seen = MirrorView.active() ? MirrorView.seenWhole() : BoxTest.NONE;
            for (int i = 0; i < faces; i++) {
                final int face = (nextFace + i) % 6;
                // face is copied to a final local so each lambda keeps its own face rather than
                // the loop variable.
                seen = seen.or((minX, minY, minZ, maxX, maxY, maxZ) -> boxInFace(face, minX, minY, minZ, maxX, maxY, maxZ));
            }
            collectEntities(mc, camera, partialTick, seen, SodiumAccess.regions(sections));
            // These three are recorded only after a full walk; an early return or a throw leaves
            // the previous values, which then fail the next frame's check.
            entityCamera = camera.m_90583_();
            entityHookFrame = hookFrame;
            entityLevel = mc.f_91073_;
        } catch (Throwable t) {
            failed = true;
            status = "stopped after an error: " + t;
            ShadersCompanion.LOGGER.error("Shaders Companion stopped drawing after an error", t);
        } finally {
            if (saved != null) {
                saved.restore();
            }
            collectNanos = System.nanoTime() - start;
        }
    }

    /**
     * The checks run in order, from the cheapest to the most involved; each one that fails sets
     * status and returns 0, so renderFrame unlinks whatever was linked.
     */
    private static int renderFrameUnguarded(Camera camera, float partialTick, Matrix4f view) throws IllegalAccessException {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !Config.ENABLED.get()) {
            status = mc.f_91073_ == null ? "no world loaded" : "turned off (/shaderscompanion on, or enabled in the config)";
            return 0;
        }
        if (!IrisApi.getInstance().isShaderPackInUse()) {
            status = "no shader pack in use";
            // Forget which textures the pack read.
            cubeDemand.reset();
            mirrorDemand.reset();
            behindDemand.reset();
            MirrorView.resetPlaneDemand();
            return 0;
        }
        boolean wantCube = cubeDemand.update();
        boolean mirrorRead = mirrorDemand.update();
        behindDemand.update();
        int mirrorPlanes = MirrorView.updatePlaneDemand();
        boolean wantMirror = mirrorRead && Config.MIRROR.get();
        // The mirror status is overwritten only with the reason the mirror is off; otherwise
        // MirrorView keeps its own status.
        MirrorView.status = !Config.MIRROR.get() ? "turned off in the config" : !mirrorRead ? "the shader pack doesn't read the mirror view" : MirrorView.status;
        if (!wantCube && !wantMirror) {
            status = "the shader pack doesn't read the cube";
            return 0;
        }
        FarViews.viewsRead(true);
        SodiumWorldRenderer worldRenderer = SodiumWorldRenderer.instanceNullable();
        RenderSectionManager sections = worldRenderer == null ? null : SodiumAccess.sectionManager(worldRenderer);
        if (sections == null) {
            status = "Embeddium has no world renderer yet";
            return 0;
        }
        // The terrain vertex format must be one the view renderer can draw.
        String formatProblem = ViewRenderer.checkVertexType(SodiumAccess.vertexType(sections));
        if (formatProblem != null) {
            status = formatProblem;
            return 0;
        }

        GlState saved = null;
        try {
            Vec3 cameraPos = camera.m_90583_();
            int size = Config.FACE_SIZE.get();
            // The main view's GL state is restored after drawing.
            saved = GlState.capture();
            long start = System.nanoTime();
            ensureResources(size);
            GpuTimer.begin();

            // A positive config value wins; otherwise the setting is counted in 16-block units, so
            // 12 gives 192 blocks.
            float maxDistance = Config.MAX_DISTANCE.get() > 0 ? Config.MAX_DISTANCE.get() : mc.f_91066_.m_193772_() * 16.0f;
            RenderRegionManager regions = SodiumAccess.regions(sections);
            requestBuilds(sections, regions, cameraPos, maxDistance);

            int faces = wantCube ? Config.FACES_PER_FRAME.get() : 0;
            int farRange = FarViews.range();
            // The far plane covers both the render distance and the far views' range.
            float far = Math.max(maxDistance, farRange) * 1.75f + 512.0f;
            lastFar = far;
            lastMaxDistance = maxDistance;

            // The projection matrix is copied before it is handed over, so the global one is not
            // the instance MirrorView receives.
            boolean mirror = wantMirror && MirrorView.update(mc, camera, view, new Matrix4f(RenderSystem.getProjectionMatrix()), NEAR, far, maxDistance, mirrorPlanes);

            long entityStart = System.nanoTime();
            // Only the local player is collected here; the main-view walk runs
            // at frame end (collectEntitiesAfterFrame).
            collectLocalPlayer(mc, camera, partialTick, mirror ? MirrorView.seen() : BoxTest.NONE);
            // The frame-end walk's entities are kept only if they are from the previous frame and this level.
            boolean current = entityHookFrame == hookFrame - 1 && entityLevel == mc.f_91073_;
            if (!current) {
                ViewRenderer.clearEntities();
                entitiesDrawn = 0;
                blockEntitiesDrawn = 0;
                entitiesReused = 0;
            }
            // Shifts the captured entities by the camera's movement since the walk; if a component
            // was 100.0 then and is 100.5 now, the offset is -0.5.
            ViewRenderer.setEntityOffset(
                    (float) (entityCamera.f_82479_ - cameraPos.f_82479_),
                    (float) (entityCamera.f_82480_ - cameraPos.f_82480_),
                    (float) (entityCamera.f_82481_ - cameraPos.f_82481_));
            playerNanos = System.nanoTime() - entityStart;

            cubeTarget.bind();

            ViewRenderer.beginFrame(NEAR, far);
            // Given the total number of views this frame, faces plus active mirror planes; it
            // returns whether far views take part, and only then must endFrame run.
            boolean farViews = FarViews.beginFrame(faces + (mirror ? MirrorView.activePlanes() : 0));
            long mirrorStart;
            try {
                for (int i = 0; i < faces; i++) {
                    int face = nextFace;
                    nextFace = (nextFace + 1) % 6;
                    drawFace(face, size, cameraPos, maxDistance, far, regions, farViews);
                    faceOrigin[face][0] = cameraPos.f_82479_;
                    faceOrigin[face][1] = cameraPos.f_82480_;
                    faceOrigin[face][2] = cameraPos.f_82481_;
                    // faceFrame records the counter before the increment below, so writeInfo
                    // reports an age of 0 for a face drawn this frame.
                    faceFrame[face] = frameCounter;
                }

                mirrorStart = System.nanoTime();
                if (mirror) {
                    MirrorView.draw(cameraPos, regions, behindDemand.wanted(), farViews);
                }
            } finally {
                if (farViews) {
                    FarViews.endFrame();
                }
            }
            // mirrorNanos is measured from mirrorStart even when the mirror is off, which gives
            // close to zero.
            mirrorNanos = System.nanoTime() - mirrorStart;

            GpuTimer.end();
            cpuNanos = System.nanoTime() - start;
            frameCounter++;

            int drew = 0;
            // The info rows carry the far-view range only when far views were drawn this frame.
            float farInfoRange = FarViews.drewThisFrame() ? farRange : 0.0f;
            if (wantCube) {
                writeInfo(cameraPos, farInfoRange);
                linked = true;
                drew |= DREW_CUBE;
            }
            if (wantMirror) {
                MirrorView.writeInfo(frameCounter, NEAR, far, maxDistance, farInfoRange);
                drew |= DREW_MIRROR;
            }
            status = wantCube ? "drawing" : "drawing the mirror view only";
            return drew;
        } catch (Throwable t) {
            // The GPU timer is ended before the rethrow, so a timing begun above is always closed.
            GpuTimer.end();
            throw t;
        } finally {
            if (saved != null) {
                saved.restore();
            }
        }
    }

    static float lastMaxDistance() {
        return lastMaxDistance;
    }

    /** Tells the shader pack the cube is gone: every face is marked as never drawn. */
    private static void unlink() {
        // Returning early keeps a repeat unlink from rewriting the info texture every frame.
        if (!linked) {
            return;
        }
        linked = false;
        for (int i = 0; i < 6; i++) {
            faceFrame[i] = -1;
        }
        infoBuffer.clear();
        // Header with face size 0, then every row marked as never drawn.
        infoBuffer.put(CubeTextures.MAGIC).put(CubeTextures.PROTOCOL).put(0).put(0);
        for (int i = 1; i < CubeTextures.INFO_WIDTH; i++) {
            infoBuffer.put(0f).put(0f).put(0f).put(-1f);
        }
        infoBuffer.flip();
        CubeTextures.INFO.writeRow(infoBuffer, CubeTextures.INFO_WIDTH);
    }

    private static void ensureResources(int size) {
        ViewRenderer.ensureResources();
        if (infoBuffer == null) {
            // Allocated off-heap once and never resized, because the row is always 8 texels.
            infoBuffer = MemoryUtil.memAllocFloat(CubeTextures.INFO_WIDTH * 4);
        }
        // The atlas holds the six faces in a 3x2 grid.
        if (cubeTarget.ensureSize(size * 3, size * 2)) {
            CubeTextures.INFO.allocate(CubeTextures.INFO_WIDTH, 1);
            faceSize = size;
            for (int i = 0; i < 6; i++) {
                faceFrame[i] = -1;
            }
            ShadersCompanion.LOGGER.info("Shaders Companion: cube faces of {} pixels ({} x {} atlas)", size, size * 3, size * 2);
        }
    }

    /**
     * The local player, collected within this frame for the mirror view only.
     */
    private static void collectLocalPlayer(Minecraft mc, Camera camera, float partialTick, BoxTest mirrorSeen) {
        ViewRenderer.clearPlayer();
        mirrorPlayerDrawn = false;
        // begin runs even when nothing is collected, so the previous frame's player capture is
        // cleared either way.
        playerEntities.begin(mc.f_91073_, false);
        if (mirrorSeen == BoxTest.NONE || !Config.ENTITIES.get()) {
            return;
        }
        playerEntities.collectLocalPlayer(mc, camera, partialTick, mirrorSeen);
        mirrorPlayerDrawn = playerEntities.mirrorPlayerDrawn;
        ViewRenderer.setPlayer(playerEntities);
    }

    /**
     * The surroundings' entities and block entities, shared between the cube
     * and the mirror: collected once against what either will draw, each walk
     * within its own time budget.
     */
    private static void collectEntities(Minecraft mc, Camera camera, float partialTick, BoxTest seen, RenderRegionManager regions) {
        ViewRenderer.clearEntities();
        entitiesDrawn = 0;
        blockEntitiesDrawn = 0;
        entitiesReused = 0;
        // As with the player capture, begin runs before the NONE check, so an empty view still
        // clears the last walk.
        entities.begin(mc.f_91073_, Config.ENTITY_LOD.get());
        if (seen == BoxTest.NONE) {
            return;
        }
        if (Config.ENTITIES.get()) {
            // Entities and block entities each get their own CPU budget, 1 ms and 0.5 ms, so a
            // slow entity pass cannot take the block entities' time.
            entities.collect(mc, camera, partialTick, seen, Config.ENTITY_DISTANCE.get(), Config.MAX_ENTITIES.get(), ENTITY_BUDGET_NANOS);
        }
        if (Config.BLOCK_ENTITIES.get()) {
            entities.collectBlockEntities(mc, camera, partialTick, seen,
                    regions.getLoadedRegions(), Config.BLOCK_ENTITY_DISTANCE.get(), Config.MAX_BLOCK_ENTITIES.get(), BLOCK_ENTITY_BUDGET_NANOS);
        }
        entitiesDrawn = entities.entitiesDrawn;
        blockEntitiesDrawn = entities.blockEntitiesDrawn;
        entitiesReused = entities.reused;
        ViewRenderer.setEntities(entities);
    }

    private static void drawFace(
            int face, int size, Vec3 camera, float maxDistance, float far, RenderRegionManager regions, boolean farViews) {
        // Faces 0-2 fill the first atlas row and faces 3-5 the second; for example, face 4 (+Z) at
        // size 256 starts at (256, 256).
        int x = (face % 3) * size;
        int y = (face / 3) * size;
        // Viewport and scissor are both set to the cell, so the clear below touches only this
        // face.
        GlStateManager._viewport(x, y, size, size);
        GlStateManager._scissorBox(x, y, size, size);
        cubeTarget.clear(0.0f);

        int[] f = FORWARD[face];
        int[] u = UP[face];
        // A 90-degree field of view with aspect 1 covers exactly one cube face. lookAt from the
        // origin means geometry is drawn relative to the camera.
        Matrix4f viewProjection = new Matrix4f()
                .setPerspective((float) Math.toRadians(90.0), 1.0f, NEAR, far)
                .lookAt(0.0f, 0.0f, 0.0f, f[0], f[1], f[2], u[0], u[1], u[2]);

        // The squared distance is compared with nearestDistanceSq, so no square root is taken per
        // box.
        double maxDistanceSq = (double) maxDistance * maxDistance;
        BoxTest seen = (minX, minY, minZ, maxX, maxY, maxZ) -> boxVisible(face, minX, minY, minZ, maxX, maxY, maxZ, maxDistanceSq);
        ViewRenderer.drawView(
                viewProjection, seen,
                farViews ? new ViewRenderer.Far(null, null, false) : null,
                camera, camera, ViewRenderer.NO_CLIP, ViewRenderer.NO_OFFSET, regions, false, null);
    }

    /**
     * Promotes pending near sections onto Sodium's own background build queues,
     * so the faces show the world around the player instead of culling what was
     * never built.
     */
    private static void requestBuilds(
            RenderSectionManager sections, RenderRegionManager regions, Vec3 camera, float maxDistance) throws IllegalAccessException {
        Map<ChunkUpdateType, ArrayDeque<RenderSection>> queues = SodiumAccess.taskLists(sections);
        if (queues == null) {
            return;
        }
        double maxDistanceSq = (double) maxDistance * maxDistance;
        int queued = 0;

        for (RenderRegion region : regions.getLoadedRegions()) {
            // Skip regions wholly out of range; a region is 128 x 64 x 128 blocks.
            double rx = region.getOriginX() - camera.f_82479_;
            double ry = region.getOriginY() - camera.f_82480_;
            double rz = region.getOriginZ() - camera.f_82481_;
            // Example: a region whose nearest edge is 300 blocks out is skipped when maxDistance
            // is 192, since 90000 > 36864.
            if (nearestDistanceSq(rx, ry, rz, rx + 128, ry + 64, rz + 128) > maxDistanceSq) {
                continue;
            }
            for (int index = 0; index < RenderRegion.REGION_SIZE; index++) {
                RenderSection section = region.getSection(index);
                // Sections that are disposed or already hold a build cancellation token are
                // skipped.
                if (section == null || section.isDisposed() || section.getBuildCancellationToken() != null) {
                    continue;
                }
                ChunkUpdateType type = section.getPendingUpdate();
                if (type != ChunkUpdateType.INITIAL_BUILD && type != ChunkUpdateType.REBUILD) {
                    continue;
                }
                // Chunk coordinates are shifted left by 4, which turns section indices into block
                // coordinates of 16-block sections.
                double sx = (section.getChunkX() << 4) - camera.f_82479_;
                double sy = (section.getChunkY() << 4) - camera.f_82480_;
                double sz = (section.getChunkZ() << 4) - camera.f_82481_;
                if (nearestDistanceSq(sx, sy, sz, sx + 16, sy + 16, sz + 16) > maxDistanceSq) {
                    continue;
                }
                ArrayDeque<RenderSection> queue = queues.get(type);
                // Each queue's own maximum size is respected, and contains avoids queuing a
                // section twice; its linear scan is cheap while queues stay short.
                if (queue == null || queue.size() >= type.getMaximumQueueSize() || queue.contains(section)) {
                    continue;
                }
                queue.add(section);
                queued++;
            }
        }
        // Publishes how many sections this frame added, for the status read-out.
        sectionsQueued = queued;
    }

    /**
     * Squared horizontal distance from the camera (the origin) to a
     * camera-relative box; height is ignored.
     */
    static double nearestDistanceSq(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // On each axis the gap is zero when the box spans the origin; otherwise it is the distance
        // to the nearer edge. For x from -20 to -10, max(-20, 10) = 10.
        double dx = Math.max(Math.max(minX, -maxX), 0.0);
        double dz = Math.max(Math.max(minZ, -maxZ), 0.0);
        return dx * dx + dz * dz;
    }

    /**
     * A box is drawn in a face when it is both in that face's frustum and
     * inside the render distance.
     */
    static boolean boxVisible(
            int face, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double maxDistanceSq) {
        // The cheap distance gate runs first, so most far-off boxes never reach the four plane
        // tests.
        if (nearestDistanceSq(minX, minY, minZ, maxX, maxY, maxZ) > maxDistanceSq) {
            return false;
        }
        return boxInFace(face, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Whether a box overlaps a face's 90-degree pyramid, with no distance
     * gate; only the four side planes are tested.
     */
    static boolean boxInFace(int face, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        int[] f = FORWARD[face];
        int[] r = RIGHT[face];
        int[] u = UP[face];
        // The side planes pass through the origin and their normals are the
        // 45-degree corners between forward and the right/up axes.
        if (!inside(f[0] - r[0], f[1] - r[1], f[2] - r[2], minX, minY, minZ, maxX, maxY, maxZ)) {
            return false;
        }
        if (!inside(f[0] + r[0], f[1] + r[1], f[2] + r[2], minX, minY, minZ, maxX, maxY, maxZ)) {
            return false;
        }
        if (!inside(f[0] - u[0], f[1] - u[1], f[2] - u[2], minX, minY, minZ, maxX, maxY, maxZ)) {
            return false;
        }
        return inside(f[0] + u[0], f[1] + u[1], f[2] + u[2], minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * False only when the whole box is on the outside of the plane through the
     * origin with normal (nx, ny, nz); the box's corner farthest along the
     * normal decides it.
     */
    private static boolean inside(
            int nx, int ny, int nz, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Each axis takes the box bound that lies farthest along the normal's sign. If even that
        // corner is behind the plane, so is the whole box.
        double px = nx >= 0 ? maxX : minX;
        double py = ny >= 0 ? maxY : minY;
        double pz = nz >= 0 ? maxZ : minZ;
        return (double) nx * px + (double) ny * py + (double) nz * pz >= 0.0;
    }

    /**
     * Writes the info row the shader pack reads: a header (magic, version, face
     * size, frame), each face's origin relative to the camera and its age in
     * frames (-1 for never drawn), then near, far, render distance and the
     * far-view range.
     */
    private static void writeInfo(Vec3 camera, float farInfoRange) {
        infoBuffer.clear();
        // The frame value wraps at 4096; frame 4100 is written as 4.
        infoBuffer.put(CubeTextures.MAGIC).put(CubeTextures.PROTOCOL).put(faceSize).put(frameCounter % 4096);
        for (int face = 0; face < 6; face++) {
            if (faceFrame[face] < 0) {
                infoBuffer.put(0f).put(0f).put(0f).put(-1f);
                continue;
            }
            // Each face origin is written relative to the current camera, so the pack can
            // reproject old faces after the player has moved.
            infoBuffer.put((float) (faceOrigin[face][0] - camera.f_82479_))
                    .put((float) (faceOrigin[face][1] - camera.f_82480_))
                    .put((float) (faceOrigin[face][2] - camera.f_82481_))
                    .put((float) (frameCounter - 1 - faceFrame[face]));
        }
        // The last texel repeats the near plane, far plane and render distance of this frame,
        // since lastFar and lastMaxDistance were just set by renderFrameUnguarded.
        infoBuffer.put(NEAR).put(lastFar).put(lastMaxDistance).put(farInfoRange);
        infoBuffer.flip();
        CubeTextures.INFO.writeRow(infoBuffer, CubeTextures.INFO_WIDTH);
    }
}
