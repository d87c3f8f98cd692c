/*
 * Light lattice, light-leak fix and door light, from the client start with the bundled pack and the
 * mixins applied (the test's own class runs inside launcher.Main's loader, beside the game). A small
 * room is dug with /setblock under the player, lit by a torch, with a closed oak door in one wall:
 * - the block light the engine reports outside the door is capped below what the engine alone
 *   gives (the light that leaks through the closed door), and opening the door lifts the cap;
 * - the lattice's cells around the torch carry its light and its emission;
 * - once the open field is baked, a texel in the room's air reads open every way and one inside
 *   the ground closed.
 */
package com.dorvovo.shaderscompanion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import launcher.Game;
import launcher.Main;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

class LightLatticeTest {
    private static Class<?> inGame;

    @BeforeAll
    static void start() throws Throwable {
        inGame = Class.forName(InGame.class.getName(), true, Main.loader("client"));
        call("start");
    }

    @AfterAll
    static void stop() throws Throwable {
        call("stop");
    }

    @Test
    void aClosedDoorCapsTheLightOutsideAndOpeningItLiftsTheCap() throws Throwable {
        call("door");
    }

    @Test
    void latticeCellsAroundATorchCarryItsLightAndEmission() throws Throwable {
        call("cells");
    }

    @Test
    void theOpenFieldMarksTheRoomsAirOpenAndItsWallClosed() throws Throwable {
        call("field");
    }

    private static void call(String name) throws Throwable {
        GameCalls.run(inGame, name);
    }

    /**
     * Runs in the game's class loader. The room is dug in the ground under the player: 2 x 2 x 2
     * blocks (x 4..5, y -7..-6, z 5..6 from the player's block) with a torch, a closed oak door in
     * its north wall (x 5, z 4) and two blocks of air beyond the door (z 3).
     */
    public static final class InGame {
        static Game game;
        static BlockPos at;

        public static void start() throws IOException {
            // A new world each run: the last run's room is saved in the old one.
            Path dir = Path.of("target", "light-lattice-test");
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
                }
            }
            game = Game.start("client", dir);
            at = onClient(() -> Minecraft.m_91087_().f_91074_.m_20183_());
            for (int y = -7; y <= -6; y++) {
                for (int x = 4; x <= 5; x++)
                    for (int z = 5; z <= 6; z++)
                        game.command("/setblock ~" + x + " ~" + y + " ~" + z + (x == 5 && y == -7 && z == 6 ? " minecraft:torch" : " minecraft:air"));
                game.command("/setblock ~5 ~" + y + " ~3 minecraft:air");
            }
            door(false);
        }

        /** A block of the room, from the player's block. */
        static BlockPos room(int x, int y, int z) {
            return new BlockPos(at.m_123341_() + x, at.m_123342_() + y, at.m_123343_() + z);
        }

        public static void stop() {
            game.stop();
        }

        static void door(boolean open) {
            game.command("/setblock ~5 ~-7 ~4 minecraft:oak_door[facing=north,half=lower,open=" + open + "]");
            game.command("/setblock ~5 ~-6 ~4 minecraft:oak_door[facing=north,half=upper,open=" + open + "]");
        }

        public static void door() {
            BlockPos outside = room(5, -7, 3);
            awaitOnClient(() -> DoorLight.status().startsWith("2 closed doors"));
            int capped = onClient(() -> Minecraft.m_91087_().f_91073_.m_45517_(LightLayer.BLOCK, outside));
            int engine = onClient(() -> {
                DoorLight.raw = true;
                try {
                    return Minecraft.m_91087_().f_91073_.m_45517_(LightLayer.BLOCK, outside);
                } finally {
                    DoorLight.raw = false;
                }
            });
            // The torch 3 blocks in: the engine lets its light through the closed door (14 - 3).
            assertEquals(11, engine);
            assertTrue(capped < engine, "capped " + capped + " of " + engine + "; " + DoorLight.status());
            assertTrue(onClient(() -> LightLeaks.status()).startsWith("on"), LightLeaks.status());

            door(true);
            awaitOnClient(() -> DoorLight.status().startsWith("0 closed doors"));
            assertEquals(11, (int) onClient(() -> Minecraft.m_91087_().f_91073_.m_45517_(LightLayer.BLOCK, outside)));
        }

        public static void cells() {
            BlockPos torch = room(5, -7, 6);
            awaitOnClient(() -> (cell(torch) >> 8 & 15) == 14);
            int lit = onClient(() -> cell(torch)), beside = onClient(() -> cell(room(5, -6, 6))),
                wall = onClient(() -> cell(room(5, -7, 7)));
            assertEquals(14, lit & 15, "block light at the torch");
            assertEquals(14, lit >> 8 & 15, "the torch's emission");
            assertEquals(13, beside & 15, "block light above the torch");
            assertEquals(0, beside >> 8 & 15, "air gives no light");
            assertEquals(0, wall & 15, "the ground holds no light");
            assertTrue(beside >>> 31 == 1 && wall >>> 31 == 1, "valid cells");
        }

        /** The lattice cell word of a block, read back from the GPU (on the client's thread). */
        static int cell(BlockPos pos) {
            int size = Lattice.width();
            IntBuffer cells = MemoryUtil.memAllocInt(size * Lattice.HEIGHT * size);
            try {
                GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, Lattice.cellsTexture());
                GL11C.glGetTexImage(GL12C.GL_TEXTURE_3D, 0, GL30C.GL_RED_INTEGER, GL11C.GL_UNSIGNED_INT, cells);
                int x = pos.m_123341_() & size - 1, y = pos.m_123342_() & Lattice.HEIGHT - 1, z = pos.m_123343_() & size - 1;
                return cells.get((z * Lattice.HEIGHT + y) * size + x);
            } finally {
                MemoryUtil.memFree(cells);
            }
        }

        public static void field() {
            awaitOnClient(() -> LatticeField.status().startsWith("openness 64 of 64 sections, 0 baked"));
            // Half-block texels: the lower corner of a block of the room's air, and of the ground beside it.
            int[] air = open(room(5, -6, 5)), ground = open(room(3, -6, 5));
            for (int i = 0; i < 3; i++) {
                assertTrue(air[i] > 0 && air[4 + i] > 0, "air open along axis " + i);
                assertEquals(0, ground[i], "ground closed along +axis " + i);
                assertEquals(0, ground[4 + i], "ground closed along -axis " + i);
            }
            assertTrue(air[3] > 0 && air[3] == air[7] && ground[3] == air[3], "baked, with the section's tag");
        }

        /** The eight bytes of lattice_open_a and _b at the block's lower half-block texel. */
        static int[] open(BlockPos pos) {
            return onClient(() -> {
                int n = LatticeField.WIDTH * 2;
                int[] got = new int[8];
                ByteBuffer texels = MemoryUtil.memAlloc(n * n * n * 4);
                try {
                    int i = (((pos.m_123343_() * 2) & n - 1) * n * n + ((pos.m_123342_() * 2) & n - 1) * n + ((pos.m_123341_() * 2) & n - 1)) * 4;
                    for (int t = 0; t < 2; t++) {
                        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, t == 0 ? LatticeField.openA() : LatticeField.openB());
                        GL11C.glGetTexImage(GL12C.GL_TEXTURE_3D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, texels);
                        for (int k = 0; k < 4; k++) got[t * 4 + k] = texels.get(i + k) & 0xFF;
                    }
                    return got;
                } finally {
                    MemoryUtil.memFree(texels);
                }
            });
        }

        static <T> T onClient(Supplier<T> task) {
            CompletableFuture<T> result = new CompletableFuture<>();
            Minecraft.m_91087_().execute(() -> {
                try {
                    result.complete(task.get());
                } catch (Throwable t) {
                    result.completeExceptionally(t);
                }
            });
            return result.join();
        }

        /** Waits (up to two minutes) until the client's state satisfies the condition. */
        static void awaitOnClient(BooleanSupplier condition) {
            long deadline = System.nanoTime() + 120_000_000_000L;
            while (!onClient(condition::getAsBoolean)) {
                assertTrue(System.nanoTime() < deadline, "timed out; lattice: " + Lattice.status + "; doors: " + DoorLight.status());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
