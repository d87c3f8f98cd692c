/*
 * Client startup for Fabric. It first checks that Iris and Sodium are installed in the versions
 * this mod's metadata recommends, and stops startup if they are not. It then sends incoming
 * far-terrain payloads to FarNet, and connects the client lifecycle, tick and chunk events to
 * ClientInit. Finally it adds the HUD element and client commands of DebugOverlay.
 */
package com.dorvovo.shaderscompanion.fabric;

import com.dorvovo.shaderscompanion.client.ClientInit;
import com.dorvovo.shaderscompanion.client.DebugOverlay;
import com.dorvovo.shaderscompanion.far.net.FarNet;

import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.minecraft.resources.Identifier;

public final class ShadersCompanionFabricClient implements ClientModInitializer {

    /**
     * Fails startup unless the mod with the given id is installed and, if this mod's metadata
     * recommends it with a version range, its version matches that range.
     */
    private static void requireOnClient(String id, String name) {
        // Null when the mod is not installed.
        ModContainer mod = FabricLoader.getInstance().getModContainer(id).orElse(null);
        // Searches this mod's own dependency list for a RECOMMENDS entry naming id. With no such
        // entry, any installed version passes.
        ModDependency wanted = FabricLoader.getInstance().getModContainer("shaderscompanion")
                .stream()
                .flatMap(self -> self.getMetadata().getDependencies().stream())
                .filter(dependency -> dependency.getKind() == ModDependency.Kind.RECOMMENDS
                        && dependency.getModId().equals(id))
                .findFirst().orElse(null);
        // Example: with a recommends range present and an installed version outside it, ok is
        // false. With no recommends entry, being installed is enough.
        boolean ok = mod != null && (wanted == null
                || wanted.matches(mod.getMetadata().getVersion()));
        if (!ok) {
            // Builds the range part of the message by joining the version requirements with " or
            // ". It stays empty when there is no recommends entry.
            String range = wanted == null ? ""
                    : " " + wanted.getVersionRequirements().stream().map(Object::toString)
                            .collect(Collectors.joining(" or "));
            // Throwing from the initializer stops client startup, and the message names the
            // installed version or says the mod is missing.
            throw new IllegalStateException("Shaders Companion needs " + name + range + " on the client"
                    + (mod == null ? " (not installed)"
                    : " (found " + mod.getMetadata().getVersion().getFriendlyString() + ")"));
        }
    }

    @Override
    public void onInitializeClient() {
        // Iris and Sodium must both be present and in range.
        requireOnClient("iris", "Iris");
        requireOnClient("sodium", "Sodium");

        ClientPlayNetworking.registerGlobalReceiver(FarNet.TYPE,
                (payload, context) -> FarNet.toClient(payload));

        // Setup waits until the client has fully started instead of running during initialization.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> ClientInit.clientSetup());
        // The debug overlay is drawn as the last HUD element.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("shaderscompanion", "cube_debug"),
                DebugOverlay::render);
        // Debug command feedback is routed through the Fabric client command source's
        // sendFeedback.
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> DebugOverlay.registerCommands(dispatcher,
                        FabricClientCommandSource::sendFeedback));
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientInit.clientTick());
        // The chunk load and unload callbacks hand their level and chunk arguments straight to
        // ClientInit.
        ClientChunkEvents.CHUNK_LOAD.register(ClientInit::chunkLoaded);
        ClientChunkEvents.CHUNK_UNLOAD.register(ClientInit::chunkUnloaded);
    }
}
