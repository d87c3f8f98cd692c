/*
 * Runs the far-terrain store from the client's main thread. Each call to frame checks the config
 * and the world, and starts or restarts a FarCapture for the current level while handing a fresh
 * FarNodes to the shared FarWorker. It then passes recaptures, cache-size changes and chat
 * messages between the two. All store work is posted to the worker as lambdas, and the generation
 * counter, bumped on every start and stop, lets those lambdas tell whether the store they were
 * queued for is still the running one. The event hooks mark chunks or sections on the capture only
 * while active, and the commands read worker counters or ask the worker for answers as futures.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.Config;
import com.dorvovo.shaderscompanion.client.FarTextures;
import com.dorvovo.shaderscompanion.far.ColumnWire;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The far store: a capture of the dimension you're in (FarCapture, the main
 * thread) and the store it fills (FarNodes, the worker) for one world and
 * dimension. Config off (config/shaderscompanion-client.toml: farStore) or no
 * world means no store. An error stops the store for this game (status says
 * so).
 */
public final class FarStore {

    /**
     * True from start until stop; the event hooks and commands test it before touching capture.
     */
    static boolean active;
    /**
     * The main-thread capture for the current level; start replaces it and stop sets it to null.
     */
    static FarCapture capture;
    /**
     * Created once by the first start and kept across stops, so later starts reuse the same
     * worker.
     */
    static volatile FarWorker worker;

    /** Bumped on every start and stop; queued work checks it. */
    static int generation;
    /**
     * The cache size last sent to the worker; frame compares the wanted size against it, so a
     * change is posted only once.
     */
    private static int cacheMb;
    /**
     * Set by frame's catch on the main thread or by workerFailed; once set, wanted() returns false
     * for the rest of the game.
     */
    static volatile String failure;
    /**
     * The nanoTime of the last import progress line; chat waits 10 s after it before writing
     * another.
     */
    private static long lastImportChat;

    // The dimension whose saved chunks feed the auto import, and its generation.
    private static volatile ResourceKey<Level> autoDimension;
    /**
     * Written before autoDimension, so chunkSaved, which reads autoDimension first, sees a
     * generation at least as new as that dimension.
     */
    private static volatile int autoGeneration;

    /**
     * frame restarts the store when the server key it computes no longer equals this.
     */
    private static String startedKey;      // folder key of the running store
    private static Path startedFolder;     // null when kept in memory only
    private static String startedServer;   // its server folder, null in singleplayer

    /** How long the reset command waits for its confirmation. */
    static final long RESET_CONFIRM_NANOS = 30_000_000_000L;

    /**
     * The folder askReset asked about; confirmReset clears it on every call, so one question gets
     * at most one answer.
     */
    private static Path resetFolder;
    /**
     * The nanoTime of that question, checked against RESET_CONFIRM_NANOS.
     */
    private static long resetAskedAt;

    /** Turns the store on regardless of the farStore config switch; failure
        (an error stopped the store) still keeps it off. */
    static boolean forcedOn;

    /** Overrides the configured cache size when above zero. */
    static int forcedCacheMb;

    private FarStore() {}

    /**
     * failure wins over forcedOn: a stopped store is not wanted even when it is forced on.
     */
    static boolean wanted() {
        return failure == null && (forcedOn || Config.FAR_STORE.get());
    }

    /**
     * Called every frame; FarTextures.frame runs even when the store is off.
     */
    public static void frame(Camera camera) {
        FarTextures.frame();
        // Neither running nor wanted: there is nothing to stop, so the rest of the frame is
        // skipped.
        if (!active && !wanted()) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            var level = mc.f_91073_;
            // Leaving the world, or the config switch turning off mid-game, stops a running store.
            if (level == null || !wanted()) {
                stop();
                return;
            }
            // Not singleplayer: the store's folder follows the server's world
            // id from FarLink, so wait until that is known.
            String serverKey = null;
            boolean memoryOnly = false;
            // No integrated server means multiplayer, where the folder key depends on FarLink's
            // world id.
            if (mc.m_91092_() == null) {
                FarLink.Identity server = FarLink.identity(mc);
                if (server.waiting()) {
                    // While waiting, a capture of an older level is stopped so it cannot go on
                    // filling the old folder; a capture of this same level keeps running.
                    if (capture != null && capture.level() != level) stop();
                    return;
                }
                serverKey = FarFolders.serverKey(mc.m_91089_(), server.worldId());
                memoryOnly = FarFolders.memoryOnly(mc.m_91089_(), server.worldId());
            }
            // Restart on the first frame, on any change of level object (dimension change or
            // rejoin), or when the server's key differs from the running store's.
            if (capture == null || capture.level() != level
                    || serverKey != null && !serverKey.equals(startedKey)) {
                stop();
                start(mc, level, camera, serverKey, memoryOnly);
            }
            // A forced size above zero overrides the config, as in start, so the two stay
            // consistent.
            int wantedMb = forcedCacheMb > 0 ? forcedCacheMb : Config.FAR_STORE_CACHE_MB.get();
            if (wantedMb != cacheMb) {
                cacheMb = wantedMb;
                // wantedMb is a local so the lambda captures this frame's value; the size applies
                // only if the worker has a store.
                worker.post(w -> {
                    if (w.store() != null) w.store().setCacheMb(wantedMb);
                });
            }
            // Positions come back as packed SectionPos longs, and each is unpacked into x, y and z
            // and marked for capture again.
            Queue<Long> again = worker.recaptures;
            if (again != null) {
                Long pos;
                while ((pos = again.poll()) != null) {
                    capture.markSection(SectionPos.m_123213_(pos), SectionPos.m_123225_(pos), SectionPos.m_123230_(pos));
                }
            }
            // Shifting a block coordinate right by 4 gives its 16-block section index, e.g. 37 >>
            // 4 = 2 and -1 >> 4 = -1; the configured budget is passed multiplied by 1000.
            capture.frame(
                    Mth.m_14107_(camera.m_90583_().f_82479_) >> 4,
                    Mth.m_14107_(camera.m_90583_().f_82480_) >> 4,
                    Mth.m_14107_(camera.m_90583_().f_82481_) >> 4,
                    Config.FAR_STORE_BUDGET.get() * 1000L);
            FarTerrain.frame(mc, camera);
            chat(mc);
        } catch (Throwable t) {
            failure = t.toString();
            ShadersCompanion.LOGGER.error(
                    "Shaders Companion far store stopped after an error", t);
            stop();
        }
    }

    private static void start(Minecraft mc, ClientLevel level, Camera camera,
                              String serverKey, boolean memoryOnly) {
        if (worker == null) worker = new FarWorker();
        // gen is this store's generation; the worker tasks below compare against it.
        generation++;
        int gen = generation;
        cacheMb = forcedCacheMb > 0 ? forcedCacheMb : Config.FAR_STORE_CACHE_MB.get();
        String world = serverKey != null ? serverKey : worldKey(mc);
        String dimension = FarFolders.dimensionFolder(level.m_46472_().m_135782_());
        int minY = level.m_141937_();
        int maxY = level.m_151558_();
        boolean caveFill = level.m_6042_().f_223549_() && !level.m_6042_().f_63856_();
        // Copied into locals because the lambdas posted below capture them.
        int mb = cacheMb;
        FarBlockFilter filter = FarBlockFilter.fromConfig();
        Path lodRoot = FarFolders.lodRoot(mc.f_91069_.toPath());
        Path storeRoot = FarFolders.child(lodRoot, world);
        // A store with no folder of its own is kept only in memory (a LAN
        // game without the host's world id).
        Path folder = memoryOnly ? null : FarFolders.child(storeRoot, dimension);
        startedKey = world;
        startedFolder = folder;
        startedServer = mc.m_91092_() == null
                ? FarFolders.serverBase(mc.m_91089_()) : null;
        // Null in multiplayer, so the migration and claim below run only in singleplayer.
        Path saveRoot = mc.m_91092_() == null ? null
                : mc.m_91092_()
                        .m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        // Singleplayer: a store kept under the save's old folder name is moved
        // over before this save's folder is claimed.
        Path legacyRoot = saveRoot == null ? null
                : FarFolders.child(lodRoot, FarFolders.legacySingleplayerKey(saveRoot));
        // Messages from a previous store are dropped.
        worker.messages.clear();
        // The migration and claim sit inside the supplier given to replaceStore, so they run in
        // the worker task ahead of building FarNodes on that folder.
        worker.post(w -> w.replaceStore(() -> {
            if (saveRoot != null) {
                FarWorldId.migrate(legacyRoot, storeRoot, saveRoot);
                FarWorldId.claim(lodRoot, storeRoot, saveRoot);
            }
            return new FarNodes(gen, world, dimension, minY, maxY, caveFill, mb, filter, folder);
        }));
        Path savesDir = savesDir(mc);
        // Megabytes shifted left by 20 give bytes, e.g. 512 << 20 = 536,870,912; the long cast
        // comes first because 2048 << 20 would overflow an int.
        long diskCap = (long) Config.FAR_STORE_DISK_MB.get() << 20;
        // A memory-only store has no folder of its own for the cleanup to skip.
        String runningKey = memoryOnly ? null : world;
        // Cleanup runs only if the worker still holds this generation's store when the task comes
        // up; a stop or restart posted in between skips it.
        worker.post(w -> {
            if (w.store() != null && w.store().generation == gen) {
                FarCleanup.run(lodRoot, runningKey, savesDir, diskCap);
            }
        });
        capture = new FarCapture(level, gen, worker::post);
        active = true;
        // chunks already loaded when the store starts (normal in a loaded world)
        int cx = Mth.m_14107_(camera.m_90583_().f_82479_) >> 4;
        int cz = Mth.m_14107_(camera.m_90583_().f_82481_) >> 4;
        // The scan covers a square 3 chunks wider than the option's value on each side, e.g. 12
        // gives radius 15, which is 31 × 31 = 961 chunks checked.
        int radius = mc.f_91066_.m_193772_() + 3;
        int loaded = 0;
        for (int z = cz - radius; z <= cz + radius; z++) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                // Only chunks the client chunk source returns here are marked; later loads arrive
                // through chunkLoaded.
                if (level.m_7726_().m_62227_(x, z, false) != null) {
                    capture.markChunk(x, z);
                    loaded++;
                }
            }
        }
        ShadersCompanion.LOGGER.info(
                "Shaders Companion far store: started for {} {} ({} chunks already loaded, cache {} MB{})",
                world, dimension, loaded, mb,
                memoryOnly
                        ? ", in memory only: a LAN game without the host's world id" : "");
        // The auto import is centred on the camera's chunk, the same one the scan used.
        startAutoImport(mc, level, cx, cz, gen);
    }

    /**
     * The auto import is a singleplayer feature: it reads the world's saved
     * chunks around the camera in the background.
     */
    private static void startAutoImport(Minecraft mc, ClientLevel level, int cx, int cz, int gen) {
        // Cleared first, so chunkSaved stops forwarding whenever this start ends without an auto
        // import.
        autoDimension = null;
        IntegratedServer server = mc.m_91092_();
        if (server == null || !Config.FAR_AUTO_IMPORT.get()) return;
        ServerLevel serverLevel = server.m_129880_(level.m_46472_());
        if (serverLevel == null) return;
        // The import radius, in chunks, covers the far field.
        FarImport auto = new FarImport(serverLevel, cx, cz,
                FarTerrain.farRange() / 16 + 1, gen, true);
        autoGeneration = gen;
        autoDimension = level.m_46472_();
        // Posted after replaceStore in start, so the worker gets its new store before the import
        // starts.
        worker.post(w -> w.startAutoImport(auto));
    }

    /**
     * A chunk of the integrated server was saved: the auto import reads it
     * again when it is full and in the auto-imported dimension.
     */
    public static void chunkSaved(ServerLevel level, ChunkAccess chunk) {
        // Both volatile fields are read once into locals so the checks and the post use the same
        // values.
        ResourceKey<Level> dimension = autoDimension;
        FarWorker w = worker;
        // Saves are ignored unless they are of the auto-imported dimension, have the one
        // ChunkStatus tested here, and come from this client's own integrated server.
        if (dimension == null || w == null || level.m_46472_() != dimension
                || chunk.m_6415_() != ChunkStatus.f_62326_
                || level.m_7654_() != Minecraft.m_91087_().m_91092_()) {
            return;
        }
        // The chunk position is packed into a long, and the generation read here goes with it to
        // the worker.
        long pos = chunk.m_7697_().m_45588_();
        int gen = autoGeneration;
        w.post(x -> x.autoSaved(pos, gen));
    }

    private static void stop() {
        // Runs before the early return, so FarTerrain hears of every stop call, even when nothing
        // was running.
        FarTerrain.stopped();
        // Repeated stops return here, so generation is bumped only once per real stop.
        if (!active && capture == null) return;
        active = false;
        capture = null;
        startedKey = null;
        autoDimension = null;
        // The bump makes queued cleanup and feed tasks from the old store see a different
        // generation and do nothing.
        generation++;
        // Posted in order after any earlier tasks; a null supplier leaves the worker with no
        // store.
        if (worker != null) worker.post(w -> w.replaceStore(() -> null));
        ShadersCompanion.LOGGER.info("Shaders Companion far store: stopped");
    }

    /** Whether the running store captures this level under this folder key. */
    static boolean runningFor(ClientLevel level, String key) {
        // Needs the same level object and the same folder key, so a different dimension or server
        // under one key does not count.
        return active && level != null && capture != null
                && capture.level() == level && key != null && key.equals(startedKey);
    }

    /** Starts taking far terrain from the server into the running store's folder. */
    static void startFeed(int epoch, ColumnWire.Expect expect, String server) {
        // Locals snapshot the fields; there is no feed without a worker or for a memory-only
        // store.
        FarWorker w = worker;
        Path folder = startedFolder;
        if (w == null || folder == null) return;
        Path lodRoot = FarFolders.lodRoot(Minecraft.m_91087_().f_91069_.toPath());
        // Megabytes to bytes, with the long cast before the shift as in start.
        long cap = (long) Config.FAR_SERVER_DISK_MB.get() << 20;
        int gen = generation;
        w.post(x -> {
            // Only the store this call saw gets the feed; a restart in between drops it.
            if (x.store() != null && x.store().generation == gen) {
                x.feed = new FarFeed(epoch, expect, cap,
                        FarFolders.serverBytesElsewhere(lodRoot, server, folder),
                        folder);
            }
        });
    }

    /** Stops taking far terrain from the server. */
    static void stopFeed() {
        FarWorker w = worker;
        // The feed is cleared on the worker thread, in order with the tasks already posted.
        if (w != null) w.post(x -> x.feed = null);
    }

    /** Drain worker messages into chat; the importer's progress every 10 s. */
    private static void chat(Minecraft mc) {
        // chat runs only from frame after start, so worker is not null here.
        FarWorker w = worker;
        String line;
        while ((line = w.messages.poll()) != null) {
            mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(line));
        }
        FarImport.Progress progress = w.importProgress;
        long now = System.nanoTime();
        // A line appears only while the import is running (no end yet) and 10 s or more after the
        // previous one; startImport resets the clock, so the first line comes about 10 s in.
        if (progress != null && progress.end() == null && now - lastImportChat >= 10_000_000_000L) {
            lastImportChat = now;
            mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(String.format(
                    "Far store import: %d of %d chunks, %.0f a second",
                    progress.done(), progress.total(), progress.perSecond())));
        }
    }

    /** The saves folder, or null when it can't be read. */
    private static Path savesDir(Minecraft mc) {
        // Any RuntimeException yields null, which is then passed to FarCleanup.run as savesDir.
        try {
            return mc.m_91392_().m_78257_().toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The store folder key: the save in singleplayer, else the server. */
    static String worldKey(Minecraft mc) {
        // Singleplayer keys by the save's normalized absolute folder; multiplayer keys by the
        // server with no world id.
        if (mc.m_91092_() != null) {
            return FarFolders.singleplayerKey(mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath()
                    .normalize());
        }
        return FarFolders.serverKey(mc.m_91089_(), null);
    }

    public static void chunkLoaded(Level level, int x, int z) {
        // The level must be the capture's own level object; hooks from other levels are ignored.
        if (active && level == capture.level()) {
            capture.markChunk(x, z);
        }
    }

    public static void chunkUnloaded(Level level, LevelChunk chunk) {
        if (active && level == capture.level()) {
            capture.chunkUnloaded(chunk);
        }
    }

    public static void blockChanged(Level level, BlockPos pos) {
        if (active && level == capture.level()) {
            // Block coordinates become section coordinates by shifting right 4, e.g. y = -64 gives
            // section -4.
            capture.markSection(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
        }
    }

    public static void sectionChanged(Level level, int x, int y, int z) {
        if (active && level == capture.level()) {
            capture.markSection(x, y, z);
        }
    }

    public static void lightChanged(int x, int y, int z) {
        // Unlike the other hooks, this one takes section coordinates only and marks them whenever
        // the store is active.
        if (active) {
            capture.markSection(x, y, z);
        }
    }

    /** Block models changed: the store and the worker's residency start over. */
    static void modelsChanged() {
        FarWorker w = worker;
        if (w != null) {
            // Both steps run in one worker task; the residency restarts even when there is no
            // store.
            w.post(x -> {
                if (x.store() != null) {
                    x.store().modelsChanged();
                }
                x.restartResidency();
            });
        }
    }

    /** Stops a running store. */
    public static void forgetWorld() {
        // Does nothing when the store is not running, so nothing is logged.
        if (active) stop();
    }

    /** A worker task threw: the store stays off for this game (status says so). */
    static void workerFailed(Throwable t) {
        // Only records the error; the next frame finds wanted() false and stops the store.
        failure = "the worker: " + t;
    }

    /** For /shaderscompanion status: one line. Main thread (counters). */
    public static String status() {
        // An error is reported before anything else; an inactive store reports whether it is
        // waiting for a world or off.
        if (failure != null) return "stopped after an error: " + failure;
        if (!active) return wanted() ? "waiting for a world" : "off";
        FarWorker w = worker;
        StringBuilder line = new StringBuilder(String.format(
                "%d sections stored (this session %d new, %d changed, %d unchanged), %d waiting, main thread %.0f us a frame (max %.0f), worker %.0f us a section",
                w.sectionsStored, w.sessionNew, w.sessionChanged, w.sessionUnchanged,
                capture.pendingSections + w.queued(),
                capture.frameMicrosAverage, capture.frameMicrosMax, w.ingestMicros));
        if (w.rebuildsWaiting > 0) {
            line.append(String.format(
                    ", %d coarser nodes to rebuild (%.0f us each)",
                    w.rebuildsWaiting, w.rebuildMicros));
        }
        line.append(String.format(
                ", %d nodes in memory (%d compact, %d MB)",
                w.nodesInMemory, w.compactInMemory, w.bytesInMemory >> 20));
        if (w.nodesDropped > 0) {
            line.append(String.format(", %d dropped from memory", w.nodesDropped));
        }
        if (capture.sectionsLost > 0) {
            line.append(String.format(", %d sections not copied at unload", capture.sectionsLost));
        }
        FarImport.Progress progress = w.importProgress;
        if (progress != null && progress.end() == null) {
            line.append(String.format(", importing: %d of %d chunks, %.0f a second",
                    progress.done(), progress.total(), progress.perSecond()));
        }
        // A negative autoWaiting adds no auto-import part at all; zero reads as up to date.
        if (w.autoWaiting > 0) {
            line.append(String.format(", auto import: %d saved chunks to read (%d read)",
                    w.autoWaiting, w.autoComplete));
        } else if (w.autoWaiting == 0) {
            line.append(String.format(", auto import: up to date (%d read)", w.autoComplete));
        }
        // A disk error replaces the disk size and region count.
        if (w.diskError != null) {
            return line.append(", no disk (").append(w.diskError).append(")").toString();
        }
        return line.append(String.format(", %d MB on disk in %d region files",
                w.diskBytes >> 20, w.regionFiles)).toString();
    }

    /** Saves an image of the stored nodes to screenshots/file; the answer says how it went. */
    public static CompletableFuture<String> map(int level, int minX, int minZ,
                                                int widthX, int widthZ, String file) {
        if (!active) {
            return CompletableFuture.completedFuture(
                    "The far store is off (farStore in config/shaderscompanion-client.toml)");
        }
        // The file name is resolved under the game folder's screenshots folder.
        Path path = Minecraft.m_91087_().f_91069_.toPath()
                .resolve("screenshots").resolve(file);
        // The lambda runs on the worker with its current store, which may be null if a stop was
        // posted first.
        return worker.ask(store -> {
            if (store == null) return "The far store is off";
            try {
                return "Saved screenshots/" + file + ": "
                        + LodMap.write(store, level, minX, minZ, widthX, widthZ, path);
            } catch (IOException e) {
                return "Saving screenshots/" + file + " failed: " + e;
            }
        });
    }

    /**
     * The map of the nodes within radius nodes of the camera's node.
     */
    public static CompletableFuture<String> mapAroundCamera(int level, int radius) {
        Minecraft mc = Minecraft.m_91087_();
        Camera camera = mc.f_91063_.m_109153_();
        // A node spans 32 << level blocks, e.g. level 2 is 128; floorDiv puts x = -1 in node -1,
        // not 0.
        int nodeBlocks = 32 << level;
        int nx = Math.floorDiv(Mth.m_14107_(camera.m_90583_().f_82479_), nodeBlocks);
        int nz = Math.floorDiv(Mth.m_14107_(camera.m_90583_().f_82481_), nodeBlocks);
        // With level 0, radius 2 and camera x = 100: nx = 3, minX = 32 and width = 160, covering
        // blocks 32 to 191.
        return map(level,
                (nx - radius) * nodeBlocks, (nz - radius) * nodeBlocks,
                (2 * radius + 1) * nodeBlocks, (2 * radius + 1) * nodeBlocks,
                "shaderscompanion-lod-L" + level + ".png");
    }

    /** The store's statistics lines, read on the worker. */
    public static CompletableFuture<String[]> stats() {
        if (!active) {
            return CompletableFuture.completedFuture(new String[]{
                    "The far store is off (farStore in config/shaderscompanion-client.toml)"});
        }
        // The main-thread figures are read here, before the question goes to the worker.
        double mainMicros = capture.averageSectionMicros();
        long captured = capture.sectionsCaptured;
        return worker.ask(store -> store == null
                ? new String[]{"The far store is off"}
                : FarStats.lines(store, captured, mainMicros));
    }

    /**
     * Reads the world's saved chunks within radius chunks of the player,
     * singleplayer only (the integrated server is the save). Returns the
     * answer line.
     */
    public static String startImport(int radius) {
        if (!active) {
            return "The far store is off (farStore in config/shaderscompanion-client.toml)";
        }
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        // Needs both an integrated server and a player, whose chunk position becomes the centre.
        if (server == null || mc.f_91074_ == null) {
            return "The far store's import works in singleplayer only (it reads the world's saved chunks)";
        }
        ServerLevel level = server.m_129880_(capture.level().m_46472_());
        if (level == null) {
            return "The far store's import found no saved dimension "
                    + capture.level().m_46472_().m_135782_();
        }
        // Unlike the auto import, this one is centred on the player's chunk, not the camera's, and
        // passes false.
        FarImport next = new FarImport(level, mc.f_91074_.m_146902_().f_45578_,
                mc.f_91074_.m_146902_().f_45579_, radius, generation, false);
        // Progress chat counts its 10 s from the start of the import.
        lastImportChat = System.nanoTime();
        worker.post(w -> w.startImport(next));
        return "Far store import of the saved chunks within " + next.radius
                + " chunks of you: starting";
    }

    public static String stopImport() {
        if (!active) return "The far store is off";
        worker.post(FarWorker::stopImport);
        return "Far store import: stopping";
    }

    /**
     * First step of the reset: measures the stored folder on the worker and
     * asks. Returns null when there is no stored folder to reset. Main thread.
     */
    public static CompletableFuture<String> askReset() {
        // Returns null when off or memory-only; resetUnavailable then gives the answer.
        if (!active || startedFolder == null) return null;
        Path folder = startedFolder;
        resetFolder = folder;
        resetAskedAt = System.nanoTime();
        String dimension = capture.level().m_46472_().m_135782_().toString();
        String refill = refillText(Minecraft.m_91087_());
        // The size is measured on the worker; bytes divided by 1,048,576 give MB, e.g. 5,242,880
        // shows 5.0.
        return worker.ask(w -> FarFolders.size(folder)).thenApply(size -> String.format(
                "This deletes the far terrain stored for this world in %s (%.1f MB)"
                        + " and builds it again %s.",
                dimension, size / 1_048_576.0, refill));
    }

    /** The reset's answer when there is no stored folder to reset. */
    public static String resetUnavailable() {
        // A memory-only running store is answered first; otherwise an error is answered before
        // plain off.
        if (failure == null && active && startedFolder == null) {
            return "This LAN game's far terrain is kept in memory only (the host"
                    + " doesn't have Shaders Companion): nothing is stored to reset";
        }
        return failure != null ? "The far store stopped after an error: nothing to reset (restart the game)"
                : "The far store is off (farStore in config/shaderscompanion-client.toml): nothing to reset";
    }

    /**
     * Second step of the reset, within 30 seconds of askReset: stops the
     * store and deletes the folder on the worker thread. A second
     * confirmation finds no question to answer and says so.
     */
    public static CompletableFuture<String> confirmReset() {
        Path folder = resetFolder;
        // Due only within 30 s of askReset, e.g. 29 s after it is due and 31 s after it is not.
        boolean due = folder != null && System.nanoTime() - resetAskedAt <= RESET_CONFIRM_NANOS;
        resetFolder = null;
        if (!due) {
            return CompletableFuture.completedFuture("Nothing to confirm: type /shaderscompanion far reset"
                    + " first (it waits 30 seconds for the confirmation)");
        }
        // The folder must still be the running store's; a switch of world, dimension or a stop
        // since the question refuses.
        if (!active || !folder.equals(startedFolder)) {
            // The store switched its world or dimension (or stopped) between
            // the two steps: the question was about another folder.
            return CompletableFuture.completedFuture("Not reset: the world or dimension changed"
                    + " since /shaderscompanion far reset (type it again here)");
        }
        Minecraft mc = Minecraft.m_91087_();
        // Worked out on the main thread, as the delete task runs on the worker.
        String refill = refillText(mc);
        Path lodRoot = FarFolders.lodRoot(mc.f_91069_.toPath());
        FarWorker w = worker;
        // stop posts the replacement with no store before the delete task below is posted.
        stop();
        FarLink.storeReset();
        CompletableFuture<String> result = new CompletableFuture<>();
        w.post(x -> {
            try {
                // NOFOLLOW_LINKS means a symbolic link is not treated as a stored folder.
                if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
                    result.complete("Far terrain reset: nothing was stored yet."
                            + " It builds " + refill + ".");
                    return;
                }
                long bytes = FarFolders.discard(lodRoot, folder,
                        "the player reset it (/shaderscompanion far reset)");
                result.complete(String.format("Far terrain reset: deleted %.1f MB."
                        + " It builds again %s.", bytes / 1_048_576.0, refill));
            } catch (IOException | RuntimeException e) {
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion far store: the reset couldn't delete {}", folder, e);
                result.complete("Far terrain reset failed, nothing was deleted"
                        + " (" + e.getMessage() + "); the far terrain stays as it was");
            }
        });
        return result;
    }

    /** How the far terrain fills again after a reset. */
    private static String refillText(Minecraft mc) {
        // Singleplayer refills from the auto import when it is on; otherwise from loaded chunks.
        if (mc.m_91092_() != null) {
            return Config.FAR_AUTO_IMPORT.get()
                    ? "from the world's saved chunks, in the background"
                            + " (the Far store line of /shaderscompanion status counts them)"
                    : "from the chunks you load (farAutoImport is off:"
                            + " /shaderscompanion lod import reads the saved ones)";
        }
        // Multiplayer depends on whether FarLink is taking terrain from the server.
        return FarLink.taking()
                ? "from what the server sends and the chunks you load"
                        + " (if nothing comes within a minute, rejoin the server)"
                : "only from the chunks you load: this server doesn't send far"
                        + " terrain, so what you saw far away is gone until you go there again";
    }
}
