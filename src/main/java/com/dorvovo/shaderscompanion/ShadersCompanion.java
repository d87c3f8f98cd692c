/*
 * Entry point for the mod's startup, saved-chunk and server-tick hooks, passing each to the
 * server-side share code and, only on a client, to the client wiring.
 */
package com.dorvovo.shaderscompanion;

import com.mojang.logging.LogUtils;
import com.dorvovo.shaderscompanion.client.ClientInit;
import com.dorvovo.shaderscompanion.platform.Platform;
import com.dorvovo.shaderscompanion.server.FarShare;
import com.dorvovo.shaderscompanion.server.ShareConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.slf4j.Logger;

public final class ShadersCompanion {
    public static final String MOD_ID = "shaderscompanion";
    public static final Logger LOGGER = LogUtils.getLogger();

    private ShadersCompanion() {
    }

    public static void init() {
        // The common config is loaded first, so it is in place before any of the calls below run.
        ShareConfig.SPEC.load("shaderscompanion-common.toml");
        FarShare.init();
        // Platform.INSTANCE.isClient decides whether the client side is touched at all; on a
        // server, ClientInit is never reached from here.
        if (Platform.INSTANCE.isClient()) {
            ClientInit.init();
        }
    }

    /** Called for each saved chunk; passes it on to the server side and, on a client, the client side. */
    public static void chunkSaved(ServerLevel level, ChunkAccess chunk) {
        FarShare.chunkSaved(level, chunk);
        if (Platform.INSTANCE.isClient()) {
            ClientInit.chunkSaved(level, chunk);
        }
    }

    public static void serverTick() {
        // Flushed here too, so the mixin report reaches the log on a server
        // without any client ticks.
        MixinReport.flush();
        // Config changes are picked up before FarShare.serverTick runs for this tick.
        ShareConfig.SPEC.reloadIfChanged();
        FarShare.serverTick();
    }
}
