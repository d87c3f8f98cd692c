/*
 * Runs the far terrain's share of each frame on the render thread, and answers its chat commands.
 * Each frame it picks a drawing mode and decides whether the worker should keep meshing. It posts
 * the camera view to the worker when it has changed enough, then drains finished meshes and drops
 * from the residency's outbox into a map keyed by node. Changed keys are marked for GPU upload.
 * All state is static and shared between frame, the command setters, which only write Config and
 * flags read on the next frame, and the status text; stats and maps are computed on the worker
 * through ask.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.mojang.blaze3d.shaders.FogShape;
import com.dorvovo.shaderscompanion.client.Config;
import com.dorvovo.shaderscompanion.client.FarTextures;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.fml.ModList;

/**
 * The render thread's side of the far terrain: decides each frame how it is
 * drawn (for the shader pack, as the debug overlay, into the mod's views, or
 * not at all), posts the camera's view to the worker, takes the meshes the
 * worker's residency ships and keeps the GPU buffers in step with them.
 */
public final class FarTerrain {

    /** forces meshing on (/shaderscompanion far mesh). */
    static boolean meshing;
    /** when positive, overrides the configured far range. */
    static int forcedFarRange;

    /** the newest view posted to the worker, and when. */
    private static FarResidency.View postedView;
    /**
     * System.nanoTime of the last post; a small move is posted only once 250 ms have passed since
     * this.
     */
    private static long postedAt;
    /**
     * The residency whose meshes the map holds; when the worker's residency differs, everything
     * held belongs to the old one and is discarded.
     */
    private static FarResidency outboxOf;
    /**
     * At most one mesh per node key: a newer mesh for the same key replaces the old one, and a
     * drop removes it.
     */
    private static final Long2ObjectOpenHashMap<NodeMesh> meshes = new Long2ObjectOpenHashMap<>();
    /**
     * Running totals over the map, kept in step by takeMeshes adding each new mesh and subtracting
     * whatever it replaced or dropped; zeroed whenever the map is cleared.
     */
    private static long meshQuads;
    private static long meshBytes;
    /** measured cost of the frame part on the render thread, summed over all frames. */
    static long meshFrameNanos;
    /**
     * The largest single frame cost seen, in nanoseconds.
     */
    static long meshFrameMaxNanos;
    /**
     * Divisor for the average in terrainStatus, which reports 0 while this is still zero.
     */
    static long meshFrames;
    /** what the last frame part cost. */
    private static long lastTerrainNanos;

    /** forces the far debug view, and treats farTerrain off as auto. */
    static boolean forcedDebug;
    /** whether vertex buffers are being maintained for the GPU draws. */
    private static boolean gpuOn;
    /** the view this frame was drawn from. */
    private static FarResidency.View frameView;

    /** this frame's drawing: off, the pack's pass (jittered or still), the debug overlay. */
    public static final int MODE_NONE = 0, MODE_PACK = 1, MODE_PACK_STILL = 2, MODE_OVERLAY = 3;
    /**
     * Written at the start of every frame by decideMode, and reset to MODE_NONE by stopped.
     */
    private static int drawMode;
    /** why the far terrain can't draw right now, or null. */
    private static String blocked;

    /** Voxy mod ids: in auto mode a loaded one keeps the mod's far terrain from drawing. */
    private static final String[] VOXY_IDS = {"voxy", "neovoxy", "neo_voxy"};
    /**
     * The first id from VOXY_IDS the mod list reports loaded, or null when none is.
     */
    private static String voxy;
    /**
     * The mod list is looked up only on the first call to voxyLoaded; later calls return the
     * cached answer.
     */
    private static boolean voxyChecked;

    /** forces the debug overlay instead of the pack's pass. */
    static boolean forcedOverlay;
    /** this frame's meshes drawn into the mod's views. */
    private static boolean viewsOn;

    /** the fog the overlay draws with: from this fraction of the far range to the far range. */
    static final float FOG_START = 0.25f;
    /** skips the fog replacement. */
    static volatile boolean fogMatchOff;

    /** time budget for taking meshes from the outbox each frame. */
    private static final long TAKE_NANOS = 300_000;

    /**
     * Static members only; never instantiated.
     */
    private FarTerrain() {}

    public static int drawMode() { return drawMode; }

    /** This frame's drawing: off unless the feature runs and something wants it drawn. */
    private static int decideMode() {
        // Computed before the other checks so that terrainStatus can explain a blocked state even
        // when the mode is off for another reason.
        blocked = blockedReason();
        if (!FarStore.active || FarStore.failure != null
                || !Config.ENABLED.get() || blocked != null) return MODE_NONE;
        // Alone mode counts as wanting the debug view even when neither the command nor the config
        // asks for it.
        boolean debugView = forcedDebug || Config.FAR_TERRAIN_DEBUG.get() || FarRenderer.alone;
        // show alone is the far terrain alone: the debug view only.
        if (forcedOverlay || FarRenderer.alone) return debugView ? MODE_OVERLAY : MODE_NONE;
        // demand 0 means the pack reads no far terrain; 1 gives the jittered pass and any other
        // value the still one, so demand 2 yields MODE_PACK_STILL.
        int want = FarTextures.demand();
        if (want == FarTextures.NOT_BOUND) return debugView ? MODE_OVERLAY : MODE_NONE;
        return want == FarTextures.BOUND_JITTERED ? MODE_PACK : MODE_PACK_STILL;
    }

    /**
     * Under the debug overlay without a shader pack, replaces vanilla terrain
     * fog with a spherical fog that reaches out to the far range, so the far
     * terrain isn't hidden inside vanilla's horizon.
     */
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Acts only on terrain fog with no fluid or powder-snow fog, and only while the debug
        // overlay draws without alone.
        if (fogMatchOff || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE
                || drawMode != MODE_OVERLAY || FarRenderer.alone) return;
        var mc = Minecraft.m_91087_();
        // No level loaded: vanilla fog stays as it is.
        if (mc.f_91073_ == null) return;
        // a shader pack, blindness and darkness keep vanilla's fog
        if (IrisApi.getInstance().isShaderPackInUse()
                || event.getCamera().m_90592_() instanceof LivingEntity eye
                && (eye.m_21023_(MobEffects.f_19610_)
                        || eye.m_21023_(MobEffects.f_216964_))) return;
        var camera = event.getCamera();
        var pos = camera.m_90588_();
        if (mc.f_91073_.m_104583_().m_5781_(pos.m_123341_(), pos.m_123343_())
                || mc.f_91065_.m_93090_().m_93715_()) return;
        // Example: far range 2048 with vanilla's far plane at 256 gives fog from 512 to 2048; with
        // a far range of 128 and vanilla at 192 the method returns and vanilla's fog stands.
        float far = farRange();
        // never pull the fog in closer than vanilla's
        if (far <= event.getFarPlaneDistance()) return;
        event.setNearPlaneDistance(far * FOG_START);
        event.setFarPlaneDistance(far);
        event.setFogShape(FogShape.SPHERE);
        // Forge applies changed fog distances and shape only when the RenderFog event is
        // cancelled.
        event.setCanceled(true);
    }

    /**
     * Gives "off", "auto" or whatever else the config holds, such as "companion"; forcedDebug only
     * lifts "off" to "auto".
     */
    private static String farTerrainSetting() {
        String mode = Config.FAR_TERRAIN.get();
        // development forcing observes the surface even with farTerrain off
        return forcedDebug && mode.equals("off") ? "auto" : mode;
    }

    /** Why the far terrain can't draw right now, or null: farTerrain off, or a Voxy mod loaded in auto mode. */
    private static String blockedReason() {
        String mode = farTerrainSetting();
        // These strings are shown to the player through terrainStatus.
        if (mode.equals("off")) return "farTerrain is off (/shaderscompanion far on, or far mode auto)";
        if (mode.equals("auto")) {
            String v = voxyLoaded();
            // Only "auto" yields to a loaded mod from VOXY_IDS; "companion" draws regardless.
            if (v != null) return "a Voxy mod (" + v + ") is loaded (farTerrain = companion draws the mod's far terrain too)";
        }
        return null;
    }

    private static String voxyLoaded() {
        // Sets the flag before searching, so a search that finds nothing is also never repeated.
        if (!voxyChecked) {
            voxyChecked = true;
            for (String id : VOXY_IDS) {
                if (ModList.get().isLoaded(id)) { voxy = id; break; }
            }
        }
        return voxy;
    }

    /** Keep the residency publishing whenever its meshes are wanted anywhere. */
    private static boolean meshingOn() {
        // The meshing command keeps meshing on unconditionally; otherwise meshing runs only while
        // something draws and the renderer reports no problem, so a renderer problem stops meshing
        // even with views wanted.
        return meshing || ((drawMode != MODE_NONE || viewsOn) && FarRenderer.problem() == null);
    }

    private static boolean viewsWanted() {
        // True only when the store runs without a failure, the mod is enabled, views are
        // configured to include far terrain, farTerrain is not "off", and FarViews reports that
        // the views read it.
        return FarStore.active && FarStore.failure != null == false && Config.ENABLED.get()
                && Config.FAR_TERRAIN_IN_VIEWS.get() && !farTerrainSetting().equals("off")
                && FarViews.viewsRead();
    }

    /** Whether this frame's views include far terrain: the toggle, a view to draw from, and the buffers to draw. */
    static boolean viewsDraw() { return viewsOn && gpuOn && frameView != null; }

    static boolean gpuOn() { return gpuOn; }

    static FarResidency.View frameView() { return frameView; }

    static long terrainFrameNanos() { return lastTerrainNanos; }

    /**
     * Turn the vertex buffers on or off: on the on edge every mesh the render
     * thread holds is marked for upload, on the off edge the buffers are released.
     */
    private static void setGpu(boolean on) {
        // Acts only on edges; repeated calls with the same value cost nothing.
        if (on == gpuOn) return;
        gpuOn = on;
        if (on) {
            var gpu = FarRenderer.buffers();
            // Stubbed meshes are skipped because they hold nothing to upload; every other held
            // mesh is staged again, since the buffers were released at the last off edge.
            for (var mesh : meshes.values()) if (!mesh.stubbed()) gpu.markDirty(mesh.key);
            // resetUploadClock runs after every mesh is marked, so the upload that follows starts
            // from a fresh clock.
            gpu.resetUploadClock();
        } else {
            // The check below must run before the map is cleared: stopped and frame call
            // takeMeshes(null) only after this, so the stubbed meshes are still there to see.
            FarRenderer.release();
            // stubbed meshes have nothing held here to rebuild from: the worker restarts the residency
            boolean stubs = false;
            for (var mesh : meshes.values()) stubs |= mesh.stubbed();
            if (stubs && FarStore.worker != null) FarStore.worker.post(FarWorker::restartResidency);
        }
    }

    /** One frame: decide the drawing, post the view to the worker, take its meshes and upload them. Render thread only. */
    static void frame(Minecraft mc, Camera camera) {
        // The worker is dereferenced without a null check, so frame must only be called while the
        // far store has a worker.
        var worker = FarStore.worker;
        drawMode = decideMode();
        viewsOn = viewsWanted();
        boolean on = meshingOn();
        // When the meshing flag flips, the posted view is forgotten so that the first meshing
        // frame posts its view at once.
        if (worker.meshingWanted != on) {
            worker.meshingWanted = on;
            postedView = null;
        }
        // Meshing off: buffers are released and takeMeshes(null) empties the map, in that order so
        // setGpu can still see stubbed meshes.
        if (!on) {
            setGpu(false);
            takeMeshes(null);
            frameView = null;
            lastTerrainNanos = 0;
            return;
        }
        long frameStart = System.nanoTime();

        // Post the view when its rings changed, when the camera moved far, or
        // now and then when it moved a little.
        var view = new FarResidency.View(camera.m_90583_().f_82479_, camera.m_90583_().f_82480_,
                camera.m_90583_().f_82481_, mc.f_91066_.m_193772_(),
                mc.m_91268_().m_85442_(), mc.f_91066_.m_231837_().m_231551_(),
                Config.FAR_PIXELS_PER_VOXEL.get(), farRange(), FarTextures.shadowWanted() && (drawMode == MODE_PACK || drawMode == MODE_PACK_STILL));
        // Kept even when not posted, so the views and the renderer draw from this frame's camera.
        frameView = view;
        // && binds tighter than ||: with unchanged rings, a 40-block move posts at once; a 5-block
        // move posts only once 250 ms have passed since the last post; a 0.5-block move never
        // posts on its own.
        if (postedView == null || !view.sameRings(postedView)
                || view.distance(postedView) >= 32.0
                || frameStart - postedAt >= 250_000_000L
                        && view.distance(postedView) >= 1.0) {
            postedView = view;
            postedAt = frameStart;
            worker.postView(view);
        }

        // colours for the worker's published block state and biome ids
        var states = worker.publishedStates;
        var biomes = worker.publishedBiomes;
        if (states != null && biomes != null && mc.f_91073_ != null)
            StateColors.frame(states, biomes, mc.f_91073_);

        // Called before takeMeshes, so on the on edge existing meshes are marked by setGpu and
        // meshes taken this frame are marked by takeMeshes.
        setGpu((drawMode != MODE_NONE || viewsOn) && FarRenderer.available());
        takeMeshes(worker.residency);
        if (gpuOn) {
            var gpu = FarRenderer.buffers();
            // Colours are synced before the upload, so this frame's upload uses the current state
            // colours.
            gpu.syncColours();
            gpu.upload(meshes);
        }
        // The cost covers posting, colours, taking and uploading, but not the mode decision made
        // before frameStart.
        long cost = System.nanoTime() - frameStart;
        lastTerrainNanos = cost;
        meshFrameNanos += cost;
        meshFrameMaxNanos = Math.max(meshFrameMaxNanos, cost);
        meshFrames++;
    }

    /** Take the residency's finished meshes and drops, within a time budget; a new residency starts over. */
    private static void takeMeshes(FarResidency residency) {
        // A null or new residency empties the map and its totals; the GPU buffers are cleared only
        // if they are on and exist.
        if (residency != outboxOf) {
            meshes.clear();
            meshQuads = 0;
            meshBytes = 0;
            outboxOf = residency;
            if (gpuOn && FarRenderer.hasBuffers()) FarRenderer.buffers().clearAll();
        }
        if (residency == null) return;
        // the clock is read every 64 items; what is left waits for the next frame
        long start = System.nanoTime();
        // The counter starts at 1, so the clock is first read on the 64th item: at least 63 items
        // are taken each frame, then take stops once 300 microseconds have passed.
        for (int taken = 1;; taken++) {
            if ((taken & 63) == 0 && System.nanoTime() - start >= TAKE_NANOS) return;
            Object item = residency.outbox.poll();
            if (item == null) return;
            long key;
            NodeMesh previous;
            if (item instanceof NodeMesh mesh) {
                key = mesh.key;
                // put returns any mesh this one replaces, and its counts are subtracted below, so
                // a replacement changes the totals only by the difference.
                previous = meshes.put(key, mesh);
                meshQuads += mesh.quadCount;
                meshBytes += mesh.bytes();
            } else {
                key = ((FarResidency.Drop) item).key();
                // A drop for a key that is not held removes nothing and subtracts nothing, but its
                // key is still marked dirty below.
                previous = meshes.remove(key);
            }
            if (previous != null) {
                meshQuads -= previous.quadCount;
                meshBytes -= previous.bytes();
            }
            // dirty, not applied now: uploaded at drawing time; while the GPU is off there is nothing to stage
            if (gpuOn) FarRenderer.buffers().markDirty(key);
        }
    }

    /** The far range in blocks: the configured one, or the forced value. */
    static int farRange() {
        // A zero or negative forced value falls back to the configured range.
        return forcedFarRange > 0 ? forcedFarRange : Config.FAR_RANGE.get();
    }

    /** The far terrain's status for /shaderscompanion far status. */
    public static String terrainStatus() {
        var worker = FarStore.worker;
        // Reports off unless the store is forced on, configured on, or the debug view is forced.
        if (!(FarStore.forcedOn || Config.FAR_STORE.get() || forcedDebug))
            return "off (/shaderscompanion far on turns it on with the far store)";
        if (!FarStore.active || worker == null) return "waiting for the far store (farStore)";
        String path = switch (drawMode) {
            case MODE_PACK -> "for the shader pack, jittered for its TAA";
            case MODE_PACK_STILL -> "for the shader pack, not jittered (it binds far_info_still)";
            case MODE_OVERLAY -> forcedOverlay || FarRenderer.alone
                    ? "debug view" + (FarRenderer.alone ? ", alone" : "")
                    : "debug view: the shader pack doesn't read far terrain";
            default -> !Config.ENABLED.get()
                    ? "off with the rest of the mod's drawing (/shaderscompanion on)"
                    : blocked != null ? "off: " + blocked
                    : FarRenderer.problem() != null ? "off: " + FarRenderer.problem()
                    : "off: the shader pack doesn't read far terrain and the debug view is hidden (/shaderscompanion far show)";
        };
        // Note added only while drawing in companion mode with a mod from VOXY_IDS loaded.
        if (drawMode != MODE_NONE && farTerrainSetting().equals("companion") && voxyLoaded() != null)
            path += " (farTerrain = companion: a Voxy mod draws far terrain too)";
        if (viewsOn) path += drawMode == MODE_NONE
                ? "; drawn into the mod's views only: " + FarViews.status()
                : "; in the mod's views: " + FarViews.status();
        // Without meshing there are no residency or GPU figures to add; a renderer problem is
        // appended only when a mode was chosen but cannot be drawn.
        if (!meshingOn()) return drawMode == MODE_NONE || FarRenderer.problem() == null ? path
                : path + "; it can't draw: " + FarRenderer.problem();
        // meshStatus is null until the worker publishes one.
        String residency = worker.meshStatus == null ? "starting" : worker.meshStatus;
        // the renderer's status while the GPU is on, the held meshes otherwise
        String gpu = gpuOn ? FarRenderer.status()
                : String.format("the render thread holds %d meshes (%d quads, %.1f MB)%s",
                        meshes.size(), meshQuads, meshBytes / 1048576.0,
                        FarRenderer.problem() == null ? "" : "; it can't draw: " + FarRenderer.problem());
        // The frame cost is the mean over all frames and the max, both converted from nanoseconds
        // to microseconds.
        return String.format("%s; %s; %s; the far store's frame part %.0f us a frame (max %.0f); %s",
                path, residency, gpu,
                meshFrames == 0 ? 0.0 : meshFrameNanos / 1000.0 / meshFrames,
                meshFrameMaxNanos / 1000.0, StateColors.status());
    }

    /** /shaderscompanion far mesh [on|off]: keeps the meshing residency running even while nothing draws. */
    public static String setMeshing(boolean on) {
        // Read by meshingOn on the next frame; nothing else changes here.
        meshing = on;
        return on ? "Far terrain meshing on (needs farStore on; /shaderscompanion far show draws it)"
                : "Far terrain meshing off (the debug view still meshes while it is on)";
    }

    /** /shaderscompanion far [on|off]: the far feature, its store included. */
    public static String setFarTerrain(boolean on) {
        // Each setting is saved right after it is set, so the change outlasts the session.
        Config.FAR_STORE.set(on); Config.FAR_STORE.save();
        // on sets the mode to auto; off also turns the debug view off
        Config.FAR_TERRAIN.set(on ? "auto" : "off"); Config.FAR_TERRAIN.save();
        // Turning off also hides the debug view, but turning on leaves it as it was.
        if (!on) { Config.FAR_TERRAIN_DEBUG.set(false); Config.FAR_TERRAIN_DEBUG.save(); }
        // Alone mode is cleared either way.
        FarRenderer.alone = false;
        return on ? "Far terrain on: the store fills from the chunks you load (in singleplayer also from the world's saved chunks, by itself with farAutoImport, or /shaderscompanion lod import); a shader pack that reads it (ABZA Shader 3) draws it; /shaderscompanion far show shows it without one, in the debug view"
                : "Far terrain off (what is stored stays on disk)";
    }

    /** /shaderscompanion far mode: whether the mod's far terrain draws, and whether a Voxy mod stops it. */
    public static String setFarTerrainMode(String mode) {
        // The mode is stored exactly as given; the switch's default covers "auto" and any other
        // string.
        Config.FAR_TERRAIN.set(mode); Config.FAR_TERRAIN.save();
        String whyOn = !FarStore.forcedOn && !Config.FAR_STORE.get()
                ? "; it needs farStore on (/shaderscompanion far on)" : "";
        return switch (mode) {
            case "companion" -> "Far terrain: the mod's own, even while a Voxy mod is loaded" + whyOn;
            case "off" -> "Far terrain: none of the mod's (the store keeps filling while farStore is on)";
            default -> "Far terrain: the mod's own, unless a Voxy mod is loaded" + whyOn;
        };
    }

    /** /shaderscompanion far show/hide/alone: the far terrain's debug view; alone shows the far terrain over a plain sky. */
    public static String setDebugView(boolean show, boolean alone) {
        // Saved before the checks below, so the setting changes even when the reply says the view
        // will not show.
        Config.FAR_TERRAIN_DEBUG.set(show); Config.FAR_TERRAIN_DEBUG.save();
        FarRenderer.alone = alone;
        if (!show) return "Far terrain debug view off";
        String whyOn = !FarStore.forcedOn && !Config.FAR_STORE.get()
                ? "; it needs farStore on (/shaderscompanion far on)" : "";
        // while the pack draws the far terrain, the debug view stays off unless alone
        if (!alone && (drawMode == MODE_PACK || drawMode == MODE_PACK_STILL))
            return "The shader pack draws the far terrain itself: the debug view would paint over it "
                    + "(where the chunk terrain's depth is the sky, the pack's far terrain is), so it shows "
                    + "only while the pack doesn't; far show alone shows the far terrain alone";
        return (alone ? "Far terrain debug view on, alone (only the far terrain, over a plain sky)"
                        : "Far terrain debug view on (far terrain where the screen shows sky)") + whyOn;
    }

    /**
     * /shaderscompanion far stats: asked through the worker, so the counts come
     * from the thread that maintains them: the residency's lines and the
     * mesher thread's counters.
     */
    public static CompletableFuture<String[]> terrainStats() {
        // With the store off there is no worker to ask, so the future completes at once.
        if (!FarStore.active) {
            return CompletableFuture.completedFuture(new String[] {
                    "The far store is off (farStore in config/shaderscompanion-client.toml)"});
        }
        var worker = FarStore.worker;
        // The lambda runs on the worker; it ignores the store argument and reads the residency and
        // mesher there.
        return worker.ask(store -> {
            var residency = worker.residency;
            var mesher = worker.mesher;
            String[] lines = residency == null
                    ? new String[] {"Far terrain meshing is off (/shaderscompanion far mesh on)"}
                    : residency.lines();
            if (mesher != null) {
                // Copies the residency's lines one longer and fills the new last slot, leaving the
                // residency's own array untouched.
                lines = Arrays.copyOf(lines, lines.length + 1);
                lines[lines.length - 1] = String.format(
                        "Mesher thread: %.1f s of processor time so far, %d jobs failed; "
                                + "%d blobs decoded, neighbours' face layers %d from its cache, %d decoded; "
                                + "%d dark air voxels left open beside unknown terrain or broken light",
                        cpuNanos(mesher.thread) / 1e9, mesher.failures,
                        mesher.decodes, mesher.layerHits, mesher.layerMisses,
                        mesher.unfilled);
            }
            return lines;
        });
    }

    /** The given thread's processor time in nanoseconds, or -1 where the platform won't say. */
    static long cpuNanos(Thread thread) {
        // ThreadMXBean.getThreadCpuTime returns -1 when thread CPU time is unsupported or
        // disabled, or when the thread is no longer alive.
        return ManagementFactory.getThreadMXBean()
                .getThreadCpuTime(thread.getId());
    }

    /**
     * Writes a mesh map and a LOD map of the given area at the given level into
     * screenshots/, on the worker; the results come back as chat lines.
     */
    public static CompletableFuture<String[]> meshMap(int level, int minX, int minZ, int size,
                                                      String name) {
        if (!FarStore.active) {
            return CompletableFuture.completedFuture(new String[] {
                    "The far store is off (farStore in config/shaderscompanion-client.toml)"});
        }
        // The directory is resolved on the calling thread before the work is handed to the worker.
        var dir = Minecraft.m_91087_().f_91069_.toPath().resolve("screenshots");
        return FarStore.worker.ask(store -> {
            // The worker may hand over a null store; that case replies with a single line.
            if (store == null) return new String[] {"The far store is off"};
            try {
                // Both maps cover the same square: size serves as both width and height.
                String mesh = FarMeshMap.write(store, level, minX, minZ, size, size,
                        dir.resolve(name + "-mesh-L" + level + ".png"));
                String lod = LodMap.write(store, level, minX, minZ, size, size,
                        dir.resolve(name + "-lod-L" + level + ".png"));
                return new String[] {"Saved screenshots/" + name + "-mesh-L" + level + ".png: " + mesh,
                        "Saved screenshots/" + name + "-lod-L" + level + ".png: " + lod};
            } catch (IOException e) {
                // An IOException from either map becomes one reply line; if the mesh map was
                // written before the LOD map failed, its file remains but is not reported.
                return new String[] {"Mesh map failed: " + e};
            }
        });
    }

    /** meshMap around the live camera: (2*radius+1)^2 nodes of the given level. */
    public static CompletableFuture<String[]> meshMapAroundCamera(int level, int radius) {
        var cam = Minecraft.m_91087_().f_91063_.m_109153_();
        // Node edge in blocks doubles per level: level 0 is 32, level 2 is 128.
        int nodeBlocks = 32 << level;
        // floorDiv rounds toward negative infinity, so x = -1 lies in node -1, not node 0.
        int nx = Math.floorDiv(Mth.m_14107_(cam.m_90583_().f_82479_), nodeBlocks);
        int nz = Math.floorDiv(Mth.m_14107_(cam.m_90583_().f_82481_), nodeBlocks);
        // Example: level 1 (64-block nodes), radius 2, camera x = 100 gives nx = 1, minX = -64 and
        // size 320, covering nodes -1 to 3.
        return meshMap(level, (nx - radius) * nodeBlocks, (nz - radius) * nodeBlocks,
                (2 * radius + 1) * nodeBlocks, "shaderscompanion");
    }

    /** Stop drawing and drop the meshes and buffers. */
    static void stopped() {
        // The same order as frame's off path: the GPU goes off first, so it can see stubbed meshes
        // and ask for a restart, before takeMeshes(null) empties the map.
        drawMode = MODE_NONE;
        viewsOn = false;
        setGpu(false);
        takeMeshes(null);
        frameView = null;
    }
}
