/*
 * Forge creates this class by its mod id, and the constructor does all setup. It registers the
 * far-terrain channel, initialises shared code, then hooks server lifecycle, player, chunk-save,
 * tick and command events to FarShare and ShadersCompanion. Client listeners are added only when
 * FMLEnvironment.dist is CLIENT, which keeps ForgeClient and its client imports from loading on a
 * dedicated server.
 */
package com.dorvovo.shaderscompanion.forge;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.far.net.FarNet;
import com.dorvovo.shaderscompanion.server.FarShare;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Forge entry: server-lifecycle farshare, server ticker, diagnostic commands; the client
 *  half only on a real client so a dedicated server never touches client classes. */
@Mod("shaderscompanion")
public final class ShadersCompanionForge {

    public ShadersCompanionForge() {
        // both sides register: the handshake and the server data flow need each end's half
        FarNet.register();
        ShadersCompanion.init();

        MinecraftForge.EVENT_BUS.addListener(ShadersCompanionForge::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(ShadersCompanionForge::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(ShadersCompanionForge::onLogin);
        MinecraftForge.EVENT_BUS.addListener(ShadersCompanionForge::onLogout);
        MinecraftForge.EVENT_BUS.addListener(ShadersCompanionForge::onChangedDimension);
        MinecraftForge.EVENT_BUS.addListener(ShadersCompanionForge::onRespawn);
        MinecraftForge.EVENT_BUS.addListener(ShadersCompanionForge::onChunkSave);
        MinecraftForge.EVENT_BUS.addListener(ShadersCompanionForge::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(ShadersCompanionForge::onCommands);

        if (FMLEnvironment.dist == Dist.CLIENT) {
            // ForgeClient needs this mod event bus because its setup, overlay and model-baking
            // listeners are attached there.
            ForgeClient.init(FMLJavaModLoadingContext.get().getModEventBus());
        }
    }

    private static void onServerStarted(ServerStartedEvent event) {
        FarShare.serverStarted(event.getServer());
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        FarShare.serverStopping();
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login, dimension change and respawn all go to playerEnteredLevel, since each places the
        // player into a level; entities that are not a ServerPlayer are ignored.
        if (event.getEntity() instanceof ServerPlayer player) FarShare.playerEnteredLevel(player);
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout uses its own FarShare entry, distinct from the level-entry path above.
        if (event.getEntity() instanceof ServerPlayer player) FarShare.playerLoggedOut(player);
    }

    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) FarShare.playerEnteredLevel(player);
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) FarShare.playerEnteredLevel(player);
    }

    private static void onChunkSave(ChunkDataEvent.Save event) {
        // Only saves from a ServerLevel are forwarded; other level types in the event are skipped.
        if (event.getLevel() instanceof ServerLevel level) {
            ShadersCompanion.chunkSaved(level, event.getChunk());
        }
    }

    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // Filtered to END so serverTick runs once per server tick, after that tick's update.
        if (event.phase == TickEvent.Phase.END) ShadersCompanion.serverTick();
    }

    private static void onCommands(RegisterCommandsEvent event) {
        // FarShare adds its commands to the dispatcher this event supplies.
        FarShare.registerCommands(event.getDispatcher());
    }
}
