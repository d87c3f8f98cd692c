/*
 * Mod entry point: runs common initialization, registers the FAR payload type for both directions,
 * and forwards server, player and command events to FarShare. On a client dist it also hands the
 * mod bus to NeoForgeClient and registers optional development event handlers if their class is on
 * the classpath.
 */
package com.dorvovo.shaderscompanion.neoforge;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.far.net.FarNet;
import com.dorvovo.shaderscompanion.server.FarShare;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** NeoForge mod entry. */
@Mod("shaderscompanion")
public final class ShadersCompanionNeoForge {
    public ShadersCompanionNeoForge(IEventBus modBus, Dist dist) {
        // Common initialization runs before any listener is registered, so it is complete before
        // any event can arrive.
        ShadersCompanion.init();

        modBus.addListener(ShadersCompanionNeoForge::registerPayloads);

        // FAR world-share lifecycle.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> FarShare.serverStarted(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> FarShare.serverStopping());
        // Only ServerPlayer entities are forwarded; entering a level is reported on login, respawn
        // and dimension change alike.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                FarShare.playerEnteredLevel(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                FarShare.playerLoggedOut(player);
            }
        });
        // A respawn or dimension change also puts the player into a level.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) ->{
            if (event.getEntity() instanceof ServerPlayer player) {
                FarShare.playerEnteredLevel(player);
            }});
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                FarShare.playerEnteredLevel(player);
            }});
        // Post fires once each server tick has finished.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> FarShare.serverTick());
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> FarShare.registerCommands(event.getDispatcher()));

        // Only a client dist reaches NeoForgeClient, so its client-only types are never loaded on
        // a dedicated server.
        if (dist.isClient()) {
            NeoForgeClient.init(modBus);
            devChecks();
        }
    }

    /** Dev-mode checks live in their own class, loaded by name only if present. */
    private static void devChecks() {
        // Registering a Class object subscribes its static event handlers; a missing class is
        // simply skipped.
        try {
            NeoForge.EVENT_BUS.register(
                    Class.forName("com.dorvovo.shaderscompanion.neoforge.verify.NeoForgeDevEvents"));
        } catch (ClassNotFoundException ignored) {
            // The verification class is not on the classpath.
        }
    }

    /** Payloads are optional, so a peer without the mod can still connect. */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar uses version string "1", runs handlers on the network thread, and is
        // optional, so a connection is not refused when the other side lacks these payloads.
        PayloadRegistrar registrar = event.registrar(Integer.toString(1)).executesOn(HandlerThread.NETWORK).optional();
        // The same type and codec serve both directions; this handler covers server-bound
        // payloads, while the client-bound handler is registered separately in NeoForgeClient.
        registrar.playBidirectional(FarNet.TYPE, FarNet.CODEC,ShadersCompanionNeoForge::handleOnServer);
    }

    private static void handleOnServer(FarNet.Payload payload, IPayloadContext ctx) {
        // Payloads whose context player is not a ServerPlayer are dropped; the rest are queued
        // onto the main server thread, because this handler runs on the network thread.
        if (ctx.player() instanceof ServerPlayer player) {
            ctx.enqueueWork(() -> FarNet.toServer(player, payload));
        }
    }

}
