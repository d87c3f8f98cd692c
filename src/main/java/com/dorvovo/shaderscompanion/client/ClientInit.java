/*
 * Client-side wiring. At startup it loads the client config, installs the bundled shader pack and
 * sets up the network link. It puts off graphics setup until the backend is known, and it routes
 * ticks, level and chunk events, and model bakes to the client systems.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.MixinReport;
import com.dorvovo.shaderscompanion.client.far.FarLink;
import com.dorvovo.shaderscompanion.client.far.FarStore;
import com.dorvovo.shaderscompanion.client.far.StateColors;
import com.dorvovo.shaderscompanion.compat.ChunkCoords;
import com.dorvovo.shaderscompanion.far.net.FarNet;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

/** Client-only wiring, reached only on a client. */
public final class ClientInit {
    /** A setup attempt that found the graphics backend not started yet. */
    private static boolean setupPending;

    private ClientInit() {
    }

    public static void init() {
        Config.SPEC.load("shaderscompanion-client.toml");
        BundledPack.installEarly(); // after the config it reads, before Iris lists shaderpacks/
        FarNet.client = new FarLink();
    }

    /**
     * Sets up the client side once the graphics backend is known. Runs on the
     * game's own thread, and is put off while the backend hasn't started.
     */
    public static void clientSetup() {
        Minecraft mc = Minecraft.m_91087_();
        // When m_18695_ is false, the whole call is handed to mc.execute and this invocation ends,
        // so the steps below run only once m_18695_ reports true.
        if (!mc.m_18695_()) {
            mc.execute(ClientInit::clientSetup);
            return;
        }
        if (!Backend.known()) {
            // The flag stays set for setupIfPending to retry; nothing is registered until the
            // backend can be named.
            setupPending = true;
            return;
        }
        // Cleared before the OpenGL check, so a non-OpenGL backend also ends the retries, with
        // nothing registered.
        setupPending = false;
        if (Backend.openGl()) {
            CubeTextures.register();
        }
    }

    /** Retries a setup that was put off because the backend hadn't started. */
    static void setupIfPending() {
        if (setupPending) {
            // clientSetup makes its own thread and backend checks, so it may set the flag again.
            clientSetup();
        }
    }

    /** Called for each saved chunk. */
    public static void chunkSaved(ServerLevel level, ChunkAccess chunk) {
        FarStore.chunkSaved(level, chunk);
    }

    public static void clientTick() {
        // Flushed at the start of every client tick, so mixin entries over a second old reach the
        // log here.
        MixinReport.flush();
        Minecraft mc = Minecraft.m_91087_();
        Config.SPEC.reloadIfChanged(); // before anything below reads the config

        LightLeaks.tick(mc);
        DoorLight.tick(mc);
        FarLink.tick(mc);
    }

    public static void levelUnloaded(LevelAccessor level) {
        // Only the client's levels.
        if (level.m_5776_()) {
            CubeView.forgetWorld();
            RainCover.forgetWorld();
            Lattice.forgetWorld();
            FarStore.forgetWorld();
        }
    }

    public static void chunkLoaded(Level level, ChunkAccess chunk) {
        if (level.m_5776_()) {
            // Loading and unloading both mark the chunk in Lattice, using the same ChunkCoords
            // conversion of m_7697_.
            Lattice.markChunk(ChunkCoords.x(chunk.m_7697_()), ChunkCoords.z(chunk.m_7697_()));
            FarStore.chunkLoaded(level, ChunkCoords.x(chunk.m_7697_()), ChunkCoords.z(chunk.m_7697_()));
        }
    }

    public static void chunkUnloaded(Level level, ChunkAccess chunk) {
        if (level.m_5776_()) {
            Lattice.markChunk(ChunkCoords.x(chunk.m_7697_()), ChunkCoords.z(chunk.m_7697_()));
            // On unload only a LevelChunk is passed to FarStore; any other ChunkAccess just marks
            // Lattice.
            if (chunk instanceof LevelChunk levelChunk) {
                FarStore.chunkUnloaded(level, levelChunk);
            }
        }
    }

    /** Models were baked or reloaded; everything read off them is read again. */
    public static void modelsBaked() {
        Lattice.modelsChanged();
        MirrorPlaneSearch.modelsChanged();
        StateColors.modelsChanged();
    }
}
