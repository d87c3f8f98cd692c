/*
 * Starts the client in-process with the mixins (through launcher.Main's loader, as the README's
 * start does) and drives the cube and mirror views with the mod's commands: a dump before any frame
 * answers "Nothing drawn yet"; standing on the shore facing the sea under a block, the frames fill
 * every face of the cube atlas (the dump's distance PNG shows hits in each) and cube_info gives each
 * face an age; the water in front becomes a mirror plane with its mirror_info row and PNG; a chest
 * set beside the camera is captured as a block entity; looking down from above the water, the mirror
 * draws the player; off unlinks the cube (cube_info back to face size 0, every face never drawn).
 */
package com.dorvovo.shaderscompanion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import launcher.Main;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

class CubeViewTest {
    private ClassLoader loader;
    private Object running;
    private Method command;

    @Test
    void viewsDrawAroundTheCameraAndStopWhenOff() throws Exception {
        Path dir = Files.createTempDirectory("cube-view-test");
        loader = Main.loader("client");
        Class<?> game = Class.forName("launcher.Game", true, loader);
        running = game.getMethod("start", String.class, Path.class).invoke(null, "client", dir);
        command = game.getMethod("command", String.class);
        try {
            assertEquals(List.of("Nothing drawn yet"), run("/shaderscompanion dump"));

            // On the shore of the generator's sea (fixed seed), facing it (+z), a stone block above.
            run("/tp 30 65 -2");
            run("/setblock 30 68 -2 minecraft:stone");
            waitFor("Shaders Companion: ", l -> l.equals("Shaders Companion: drawing"));
            waitFor("Mirror view: ", l -> l.startsWith("Mirror view: mirroring y = 62.889"));
            waitFor("Last frame: ", l -> l.matches("Last frame: [1-9].*, 0 queued to build"));
            // Three more frames: every face drawn again since the sections were built.
            int frames = frames();
            for (int i = 0; frames() < frames + 3; i++) {
                assertTrue(i < 1200, "frames stopped");
                Thread.sleep(100);
            }

            float[] info = readRows("INFO", 8, 1);
            assertEquals(4242f, info[0]);
            assertEquals(512f, info[2]);
            for (int face = 0; face < 6; face++) {
                float age = info[(1 + face) * 4 + 3];
                assertTrue(age >= 0 && age < 3, "face " + face + " age " + age);
            }
            float[] mirror = readRows("MIRROR_INFO", 9, 4);
            boolean filled = false;
            for (int i = 4; i < 36; i++) {
                filled |= mirror[i] != 0;
            }
            assertTrue(filled, "mirror_info's first row holds the plane");

            List<String> saved = run("/shaderscompanion dump");
            assertTrue(saved.get(0).startsWith("Saved screenshots/"), saved.toString());
            String stem = saved.get(0).substring("Saved screenshots/".length(), saved.get(0).indexOf("-preview.png"));
            Path shots = dir.resolve("screenshots");
            for (String part : List.of("-preview.png", "-albedo.png", "-mirror.png")) {
                assertTrue(Files.size(shots.resolve(stem + part)) > 0, part);
            }
            // Hits are grey 40 or more in the distance PNG, misses black: each face has some.
            BufferedImage distance = ImageIO.read(shots.resolve(stem + "-distance.png").toFile());
            int size = distance.getWidth() / 3;
            for (int face = 0; face < 6; face++) {
                int hits = 0;
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        hits += (distance.getRGB(face % 3 * size + x, face / 3 * size + y) & 0xFF) >= 40 ? 1 : 0;
                    }
                }
                assertTrue(hits > size, "cell " + face + " has " + hits + " hits");
            }

            // A chest beside the camera gets its block entity, which the capture draws into the views.
            run("/setblock 31 65 -1 minecraft:chest");
            waitFor("Entities: ", l -> l.matches("Entities: \\d+, block entities: [1-9].*; [1-9]\\d* render types.*"));
            // Above the water looking down (tp's yaw and pitch), the mirror holds the player.
            run("/tp 30 64 4 0 60");
            waitFor("Mirror view: ", l -> l.endsWith(", your player in it"));

            run("/shaderscompanion off");
            waitFor("Shaders Companion: ", l -> l.startsWith("Shaders Companion: turned off"));
            info = readRows("INFO", 8, 1);
            assertEquals(0f, info[2]);
            for (int face = 0; face < 6; face++) {
                assertEquals(-1f, info[(1 + face) * 4 + 3]);
            }
        } finally {
            game.getMethod("stop").invoke(running);
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> run(String line) throws Exception {
        return (List<String>) command.invoke(running, line);
    }

    /** Asks for the status until the line starting with prefix passes. */
    private void waitFor(String prefix, Predicate<String> test) throws Exception {
        long end = System.nanoTime() + 120_000_000_000L;
        String last = null;
        while (System.nanoTime() < end) {
            for (String line : run("/shaderscompanion status")) {
                if (line.startsWith(prefix)) {
                    last = line;
                }
            }
            if (last != null && test.test(last)) {
                return;
            }
            Thread.sleep(500);
        }
        fail("timed out waiting for: " + last);
    }

    private int frames() throws Exception {
        return (int) Class.forName("com.dorvovo.shaderscompanion.client.CubeView", true, loader)
                .getMethod("framesDrawn").invoke(null);
    }

    /** A companion texture's RGBA float rows, read on the render thread where the GL context is. */
    private float[] readRows(String name, int width, int rows) throws Exception {
        Field field = Class.forName("com.dorvovo.shaderscompanion.client.CubeTextures", true, loader).getDeclaredField(name);
        field.setAccessible(true);
        Object texture = field.get(null);
        Method glId = texture.getClass().getDeclaredMethod("glId");
        glId.setAccessible(true);
        Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft", true, loader);
        Object mc = minecraft.getMethod("m_91087_").invoke(null);
        CompletableFuture<float[]> result = new CompletableFuture<>();
        minecraft.getMethod("execute", Runnable.class).invoke(mc, (Runnable) () -> {
            FloatBuffer pixels = MemoryUtil.memAllocFloat(width * rows * 4);
            int bound = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
            try {
                GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, (int) glId.invoke(texture));
                GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_FLOAT, pixels);
                float[] out = new float[width * rows * 4];
                pixels.get(out);
                result.complete(out);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            } finally {
                GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, bound);
                MemoryUtil.memFree(pixels);
            }
        });
        return result.get();
    }
}
