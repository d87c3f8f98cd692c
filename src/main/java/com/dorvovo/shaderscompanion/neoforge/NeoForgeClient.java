/*
 * Wires the client side of the mod into NeoForge: setup work, the client-bound FAR payload
 * handler, a debug overlay layer and its client commands, a per-tick hook, and level and chunk
 * lifecycle events, all forwarded to ClientInit, DebugOverlay and FarNet. Only init needs calling,
 * once, with the mod bus; after that every path is driven by NeoForge events.
 */
package com.dorvovo.shaderscompanion.neoforge;

import com.dorvovo.shaderscompanion.client.ClientInit;
import com.dorvovo.shaderscompanion.client.DebugOverlay;
import com.dorvovo.shaderscompanion.far.net.FarNet;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;

/** Registers every client-only concern against the NeoForge event buses. */
final class NeoForgeClient {
    private NeoForgeClient() {
    }

    static void init(IEventBus modBus) {
        // Client setup can run in parallel with other mods, so enqueueWork defers
        // ClientInit.clientSetup onto the main thread.
        modBus.addListener((FMLClientSetupEvent event) ->
                event.enqueueWork(ClientInit::clientSetup));

        // Client-bound mod buses.
        modBus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(FarNet.TYPE, HandlerThread.NETWORK, NeoForgeClient::handle));
        // Registered above all other layers, so the overlay is drawn over everything else in the
        // GUI.
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAboveAll(
                        Identifier.fromNamespaceAndPath("shaderscompanion", "cube_debug"),
                        DebugOverlay::render));

        // Client game-bus events.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
                DebugOverlay.registerCommands(event.getDispatcher(),
                        (source, message) -> source.sendSuccess(() -> message, false)));
        // Post fires after the client tick has finished, so clientTick sees that tick's completed
        // state.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> ClientInit.clientTick());

        // Client-side FAR lifecycle: level unloads and chunk loads/unloads.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) ->
                ClientInit.levelUnloaded(event.getLevel()));
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            // Chunk events report a LevelAccessor; only real Level instances are passed on, and
            // any other accessor is ignored.
            if (event.getLevel() instanceof Level level) {
                ClientInit.chunkLoaded(level, event.getChunk());
            }
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload event) -> {
            if (event.getLevel() instanceof Level level) {
                ClientInit.chunkUnloaded(level, event.getChunk());
            }
        });
    }

    /**
     * FarNet.onNetworkThread decides per payload: when true, the payload is delivered immediately
     * on the network thread; otherwise it is queued on the context so FarNet.toClient runs on the
     * main client thread.
     */
    static void handle(FarNet.Payload payload, IPayloadContext ctx) {
        if (FarNet.onNetworkThread(payload)) {
            FarNet.toClient(payload);
        } else {
            ctx.enqueueWork(() -> FarNet.toClient(payload));
        }
    }
}
