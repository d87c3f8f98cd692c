/*
 * Starts the client in-process the way the README does, through launcher.Main's class loader, so
 * the mod's mixins are applied by sponge-mixin and reported by MixinPlugin: once every target
 * class is loaded, the status line counts each applied mixin and each injector it wired in, and
 * the frames the launcher renders through LevelRenderer.renderLevel reach FrameHook.
 */
package com.dorvovo.shaderscompanion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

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
        "net.minecraft.client.renderer.LevelRenderer",
        "net.minecraft.client.renderer.RenderBuffers",
        "net.minecraft.client.renderer.texture.SpriteContents",
        "net.minecraft.client.renderer.texture.TextureManager",
        "net.minecraft.client.resources.model.ModelManager",
        "net.minecraft.world.level.lighting.LightEngine");

    @Test
    @SuppressWarnings("unchecked")
    void clientAppliesAndReportsTheMixinsAndRunsTheFrameHook() throws Exception {
        // A folder the build keeps: the far store still writes there after stop returns.
        Path dir = Path.of("target", "mixin-plugin-test");
        ClassLoader loader = Main.loader("client");
        Class<?> game = Class.forName("launcher.Game", true, loader);
        Object running = game.getMethod("start", String.class, Path.class).invoke(null, "client", dir);
        try {
            for (String target : TARGETS) {
                Class.forName(target, false, loader);
            }
            // The report checks a patched class once it has settled for a second.
            Thread.sleep(1100);
            List<String> lines = (List<String>) game.getMethod("command", String.class)
                .invoke(running, "/shaderscompanion status");

            // 16 client mixins in the config, the 3 on TaCZ classes left out without TaCZ; the
            // 13 hold 15 injectors (the two accessors none).
            assertTrue(lines.contains("Patches: 13 of 13 mixins applied (15 changes)"), lines.toString());
            // The launcher's frames go through LevelRenderer.renderLevel, so FrameHook has run.
            assertTrue(lines.get(0).startsWith("Shaders Companion: ")
                && !lines.get(0).contains("frame hook not running"), lines.get(0));
        } finally {
            game.getMethod("stop").invoke(running);
        }
    }
}
