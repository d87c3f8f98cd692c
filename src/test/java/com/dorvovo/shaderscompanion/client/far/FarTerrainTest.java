/*
 * The far terrain from the client start, with the mixins (so the frames reach FrameHook) and no
 * shader pack (so the debug view composites over the frame): the loaded chunks fill the store, the
 * worker meshes them, the render thread uploads and draws them, and the counters read back from the
 * GPU reach the status line; the far layer holds drawn pixels; the fog the game sets up through
 * Forge's RenderFog event reaches the far range; far meshmap 0 writes its two PNGs; far off
 * releases the GPU side.
 */
package com.dorvovo.shaderscompanion.client.far;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Main;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;

class FarTerrainTest {
    private static final Pattern DRAWN = Pattern.compile("(\\d+) meshes on the GPU .*?, (\\d+) drawn \\((\\d+) quads");

    private ClassLoader loader;
    private Object game;

    @Test
    @SuppressWarnings("unchecked")
    void storedTerrainIsMeshedDrawnMappedAndReleased() throws Exception {
        Path dir = Files.createTempDirectory("far-terrain-test");
        // No pack chosen: the debug view draws over the frame rather than for a pack.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/oculus.properties"), "shaderPack=\n");
        loader = Main.loader("client");
        Class<?> gameClass = Class.forName("launcher.Game", true, loader);
        game = gameClass.getMethod("start", String.class, Path.class).invoke(null, "client", dir);
        Method command = gameClass.getMethod("command", String.class);
        try {
            command.invoke(game, "/shaderscompanion far on");
            command.invoke(game, "/shaderscompanion far show");
            String line = "";
            Matcher m = null;
            for (long end = System.nanoTime() + 150_000_000_000L; System.nanoTime() < end; Thread.sleep(500)) {
                List<String> lines = (List<String>) command.invoke(game, "/shaderscompanion status");
                line = lines.stream().filter(s -> s.startsWith("Far terrain: ")).findFirst().orElse("");
                m = DRAWN.matcher(line);
                if (m.find() && Long.parseLong(m.group(3)) > 0) {
                    break;
                }
            }
            assertTrue(line.startsWith("Far terrain: debug view: the shader pack doesn't read far terrain"), line);
            assertTrue(m != null && m.find(0) && Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(2)) > 0
                    && Long.parseLong(m.group(3)) > 0, line);

            // The far layer's albedo: pixels the terrain drew have a non-zero alpha.
            int drawn = onRenderThread(() -> {
                Class<?> textures = Class.forName("com.dorvovo.shaderscompanion.client.FarTextures", true, loader);
                int id = (int) textures.getMethod("albedo").invoke(null);
                GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
                int w = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_WIDTH);
                int h = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_HEIGHT);
                ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
                GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
                int count = 0;
                for (int i = 3; i < w * h * 4; i += 4) {
                    count += pixels.get(i) != 0 ? 1 : 0;
                }
                return count;
            });
            assertTrue(drawn > 0, "far layer pixels drawn: " + drawn);
            // The debug view's fog replaces the game's terrain fog: a sphere out to the far range.
            Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, loader);
            float fogEnd = onRenderThread(() -> (float) renderSystem.getMethod("getShaderFogEnd").invoke(null));
            Method farRange = Class.forName(FarTerrain.class.getName(), true, loader).getDeclaredMethod("farRange");
            farRange.setAccessible(true);
            assertEquals((int) farRange.invoke(null), fogEnd, 0.0F);

            command.invoke(game, "/shaderscompanion far meshmap 0");
            Path mesh = dir.resolve("screenshots/shaderscompanion-mesh-L0.png");
            Path lod = dir.resolve("screenshots/shaderscompanion-lod-L0.png");
            for (long end = System.nanoTime() + 60_000_000_000L; !Files.exists(lod) && System.nanoTime() < end; ) {
                Thread.sleep(200);
            }
            for (Path png : List.of(mesh, lod)) {
                byte[] head = Files.readAllBytes(png);
                assertTrue(head.length > 8 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G', png.toString());
            }

            command.invoke(game, "/shaderscompanion far off");
            Class<?> renderer = Class.forName(FarRenderer.class.getName(), true, loader);
            Method hasBuffers = renderer.getDeclaredMethod("hasBuffers");
            hasBuffers.setAccessible(true);
            boolean held = true;
            for (long end = System.nanoTime() + 30_000_000_000L; held && System.nanoTime() < end; Thread.sleep(200)) {
                held = onRenderThread(() -> (boolean) hasBuffers.invoke(null));
            }
            assertFalse(held, "far off leaves the GPU buffers");
        } finally {
            gameClass.getMethod("stop").invoke(game);
        }
    }

    /** Runs on the render thread (the GL context's), as a task the game's Minecraft executes. */
    private <T> T onRenderThread(Callable<T> task) throws Exception {
        Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft", true, loader);
        Object mc = minecraft.getMethod("m_91087_").invoke(null);
        CompletableFuture<T> result = new CompletableFuture<>();
        minecraft.getMethod("execute", Runnable.class).invoke(mc, (Runnable) () -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get();
    }
}
