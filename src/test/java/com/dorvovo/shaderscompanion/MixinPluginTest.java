/*
 * Starts the client in-process the way the README does, through launcher.Main's class loader, so
 * the mod's mixins are applied by sponge-mixin and reported by MixinPlugin: once every target
 * class is loaded, the status line counts each applied mixin and each injector it wired in, and
 * the frames the launcher renders through LevelRenderer.renderLevel reach FrameHook, and a /setblock
 * of a closed door beside the player reaches DoorLight and the far store through ClientLevel.
 */
package com.dorvovo.shaderscompanion;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Method;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import launcher.Main;

import org.junit.jupiter.api.Test;

class MixinPluginTest {
    /** The classes the mod's mixins target, TaCZ's aside. */
    private static final List<String> TARGETS = List.of(
        "me.jellysquid.mods.sodium.client.model.light.smooth.AoFaceData",
        "me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess",
        "net.irisshaders.iris.pipeline.CustomTextureManager",
        "net.irisshaders.iris.shadows.frustum.advanced.AdvancedShadowCullingFrustum",
        "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings",
        "net.irisshaders.iris.shaderpack.materialmap.BlockMaterialMapping",
        "net.minecraft.client.multiplayer.ClientChunkCache",
        "net.minecraft.client.multiplayer.ClientLevel",
        "net.minecraft.client.renderer.entity.EntityRenderDispatcher",
        "net.minecraft.client.renderer.LevelRenderer",
        "net.minecraft.client.renderer.RenderBuffers",
        "net.minecraft.client.renderer.texture.SpriteContents",
        "net.minecraft.client.renderer.texture.TextureManager",
        "net.minecraft.client.resources.model.ModelManager",
        "net.minecraft.world.level.lighting.LightEngine");

    @Test
    @SuppressWarnings("unchecked")
    void clientAppliesAndReportsTheMixinsAndRunsTheFrameHook() throws Exception {
        // A new folder each run, so the world holds no door yet; left in place, as the far store
        // still writes there after stop returns.
        Path dir = Files.createTempDirectory("mixin-plugin-test");
        ClassLoader loader = Main.loader("client");
        Class<?> game = Class.forName("launcher.Game", true, loader);
        Object running = game.getMethod("start", String.class, Path.class).invoke(null, "client", dir);
        try {
            for (String target : TARGETS) {
                Class.forName(target, false, loader);
            }
            // The report checks a patched class once it has settled for a second.
            Thread.sleep(1100);
            Method command = game.getMethod("command", String.class);
            List<String> lines = (List<String>) command.invoke(running, "/shaderscompanion status");

            // 18 client mixins in the config, the 3 on TaCZ classes left out without TaCZ; the
            // 15 hold 18 injectors (the two accessors none).
            assertTrue(lines.contains("Patches: 15 of 15 mixins applied (18 changes)"), lines.toString());
            // The launcher's frames go through LevelRenderer.renderLevel, so FrameHook has run.
            assertTrue(lines.get(0).startsWith("Shaders Companion: ")
                && !lines.get(0).contains("frame hook not running"), lines.get(0));

            // Once DoorLight has scanned the loaded terrain and the far store has stored its first
            // sections (the player's column comes first), a closed door set beside the player (it
            // blocks no light, so no light update marks anything) is found by DoorLight and its
            // section recaptured by the far store as a change.
            status(command, running, "Closed doors: ", l -> l.startsWith("Closed doors: 0 closed doors"));
            status(command, running, "Far store: ", l -> !l.contains("session 0 new, 0 changed, 0 unchanged"));
            command.invoke(running, "/setblock ~2 ~ ~ minecraft:oak_door");
            status(command, running, "Closed doors: ", l -> l.startsWith("Closed doors: 1 closed doors"));
            status(command, running, "Far store: ", l -> !l.contains(", 0 changed"));
        } finally {
            game.getMethod("stop").invoke(running);
        }
    }

    /** The status line starting with prefix, asked for every half second until it passes the check (30 s at most). */
    @SuppressWarnings("unchecked")
    private static String status(Method command, Object running, String prefix, Predicate<String> check)
            throws Exception {
        String line = null;
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; Thread.sleep(500)) {
            for (String l : (List<String>) command.invoke(running, "/shaderscompanion status")) {
                if (l.startsWith(prefix)) line = l;
            }
            if (line != null && check.test(line)) return line;
        }
        return fail(line);
    }
}
