/*
 * Fabric server-side and common startup: it runs the shared init, registers the far-terrain
 * payload for both directions, and routes networking, server lifecycle, player, tick and command
 * events into FarNet and FarShare.
 */
package com.dorvovo.shaderscompanion.fabric;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.far.net.FarNet;
import com.dorvovo.shaderscompanion.server.FarShare;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/**
 * Fabric entry: common setup, the far-terrain network payload and the server-side hooks.
 */
public final class ShadersCompanionFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Common setup runs before any payload type or hook is registered.
        ShadersCompanion.init();

        // Same payload both ways.
        PayloadTypeRegistry.clientboundPlay().register(FarNet.TYPE, FarNet.CODEC);
        // The serverbound registration is what the global receiver below listens for, so it has to
        // come first.
        PayloadTypeRegistry.serverboundPlay().register(FarNet.TYPE, FarNet.CODEC);

        // Payloads from clients go to FarNet with the sending player.
        ServerPlayNetworking.registerGlobalReceiver(FarNet.TYPE,
                (payload, context) -> FarNet.toServer(context.player(), payload));

        // Server lifecycle, player and tick hooks for FarShare.
        ServerLifecycleEvents.SERVER_STARTED.register(FarShare::serverStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> FarShare.serverStopping());
        // Joining, changing level and respawning all lead to playerEnteredLevel, so FarShare
        // treats each one as a fresh arrival in a level.
        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> FarShare.playerEnteredLevel(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> FarShare.playerLoggedOut(handler.player));
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(
                (player, origin, destination) -> FarShare.playerEnteredLevel(player));
        // The new player object is passed, because a respawn replaces the player entity and the
        // old one is dropped.
        ServerPlayerEvents.AFTER_RESPAWN.register(
                (oldPlayer, newPlayer, alive) -> FarShare.playerEnteredLevel(newPlayer));
        // Called once per server tick, after that tick's work.
        ServerTickEvents.END_SERVER_TICK.register(server -> FarShare.serverTick());

        // Server commands.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> FarShare.registerCommands(dispatcher));
    }
}
