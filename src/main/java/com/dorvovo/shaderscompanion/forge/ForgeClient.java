/*
 * Connects client-side Forge events to the mod's client code. init must be given the mod event bus
 * for setup, overlay and model-baking events, while chunk, level, tick, command and fog events go
 * on the global Forge bus. Each listener is a thin forward to ClientInit, DebugOverlay, Fluids or
 * FarTerrain.
 */
package com.dorvovo.shaderscompanion.forge;

import com.dorvovo.shaderscompanion.client.ClientInit;
import com.dorvovo.shaderscompanion.client.DebugOverlay;
import com.dorvovo.shaderscompanion.client.Fluids;
import com.dorvovo.shaderscompanion.client.far.FarTerrain;

import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Forge client wiring: overlay, baked models, world events, the client tick, the
 *  far-terrain fog and the diagnostic commands. */
final class ForgeClient {

    private ForgeClient() {
    }

    static void init(IEventBus bus) {
        bus.addListener(ForgeClient::onClientSetup);
        bus.addListener(ForgeClient::onRegisterOverlays);
        bus.addListener(ForgeClient::onModelsBaked);
        MinecraftForge.EVENT_BUS.addListener(ForgeClient::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(ForgeClient::onLevelUnload);
        MinecraftForge.EVENT_BUS.addListener(ForgeClient::onChunkLoad);
        MinecraftForge.EVENT_BUS.addListener(ForgeClient::onChunkUnload);
        MinecraftForge.EVENT_BUS.addListener(ForgeClient::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(FarTerrain::onRenderFog);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers clientSetup to the main thread instead of running it on the parallel
        // setup worker.
        event.enqueueWork(ClientInit::clientSetup);
    }

    private static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Registered above every other overlay under the id cube_debug.
        event.registerAboveAll("cube_debug", DebugOverlay::render);
    }

    private static void onModelsBaked(ModelEvent.BakingCompleted event) {
        ClientInit.modelsBaked();
    }

    private static void onRegisterCommands(RegisterClientCommandsEvent event) {
        DebugOverlay.registerCommands(event.getDispatcher());
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        ClientInit.levelUnloaded(event.getLevel());

        // ClientInit hears about every unloaded level, while Fluids forgets its world only when
        // m_5776_ returns true.
        if (event.getLevel().m_5776_()) Fluids.forgetWorld();
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Chunk events carry a level accessor; only real Level instances are forwarded.
        if (event.getLevel() instanceof Level level) {
            ClientInit.chunkLoaded(level, event.getChunk());
        }
    }

    private static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof Level level) {
            ClientInit.chunkUnloaded(level, event.getChunk());
        }
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both START and END phases; filtering to END calls clientTick
        // once per tick.
        if (event.phase == TickEvent.Phase.END) ClientInit.clientTick();
    }
}
