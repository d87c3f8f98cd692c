/*
 * Starts the client as the README does, mixins applied (launcher.Main's loader), with one block of
 * a mod the tables don't name registered beside the game's own, and checks the material, fluid,
 * lens-drop and rain-cover jobs through what the shader pack receives: the block map Iris keeps,
 * the fluid_table and rain_cover textures, and the status lines; an edited rules file or fluids.txt applies
 * after a typed reload. The checks run inside the game's class loader (InGame), on the client thread where
 * they touch the game or GL.
 */
package com.dorvovo.shaderscompanion.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import launcher.Game;
import launcher.Main;

import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryUtil;

class MaterialTablesTest {
    private static Class<?> inGame;

    @BeforeAll
    static void start() throws Throwable {
        inGame = Class.forName(MaterialTablesTest.class.getName() + "$InGame", true, Main.loader("client"));
        run("start", Files.createTempDirectory("material-tables-test"));
    }

    @AfterAll
    static void stop() throws Throwable {
        run("stop");
    }

    @Test
    void aRulesFileChangesABlocksMaterialId() throws Throwable {
        run("rulesFile");
    }

    @Test
    void aBlockTheTablesDontNameGetsItsClassInferred() throws Throwable {
        run("inferred");
    }

    @Test
    void fluidsTxtIsWrittenAndAnEditedTintApplied() throws Throwable {
        run("fluidsTxt");
    }

    @Test
    void lensDropsAppearWhenTheCameraLeavesWater() throws Throwable {
        run("lensDrops");
    }

    @Test
    void rainCoverHoldsThePillarsHeight() throws Throwable {
        run("rainCover");
    }

    private static void run(String check, Object... args) throws Throwable {
        GameCalls.run(inGame, check, args);
    }

    /** Loaded by the game's class loader, beside the mod's classes as the mixins left them. */
    static final class InGame {
        private static final int FLAG = Materials.FLAG_RANGE;
        private static Game game;
        private static Block casing;

        static void start(Path dir) {
            // A mod's block, registered after the game's own as Forge does: steel in its name, metal in its sound.
            casing = new Block(Block.Properties.of().sound(SoundType.f_56743_));
            BuiltInRegistries.f_256975_.register(ResourceKey.m_135785_(Registries.f_256747_,
                    new ResourceLocation("testmod", "steel_casing")), casing);
            game = Game.start("client", dir);
        }

        static void stop() {
            game.stop();
        }

        static void rulesFile() throws Exception {
            BlockState iron = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", "iron_block")).m_49966_();
            Path folder = FMLPaths.CONFIGDIR.get().resolve("shaderscompanion");
            assertTrue(Files.exists(folder.resolve("example.rules")));
            assertEquals(FLAG | Materials.classNumber("iron"), blockId(iron));
            Files.writeString(folder.resolve("test.rules"), "# iron blocks read as gold\ngold minecraft:iron_block\n");
            game.command("reload");
            assertEquals(FLAG | Materials.classNumber("gold"), blockId(iron));
            assertTrue(Materials.status.contains(", 1 overrides)"), Materials.status);
        }

        static void inferred() throws Exception {
            assertEquals(FLAG | Materials.classNumber("metal"), blockId(casing.m_49966_()));
        }

        static void fluidsTxt() throws Exception {
            Path file = FMLPaths.CONFIGDIR.get().resolve("shaderscompanion").resolve("fluids.txt");
            assertTrue(Files.readString(file).startsWith("# Shaders Companion: how liquids look"));
            // The camera row: the marker, the protocol and two liquids; slot 2 (lava) red as measured.
            float[] table = await(() -> fluidTable(), t -> t[0] == 4242.0F);
            assertArrayEquals(new float[] {4242.0F, Fluids.PROTOCOL, 2}, new float[] {table[0], table[1], table[2]});
            assertArrayEquals(new float[] {1, 0, 0}, texel(table, 2, 1), 0.01F);
            Files.writeString(file, Files.readString(file) + "minecraft:lava tint=#00ff00\n");
            game.command("reload");
            table = await(() -> fluidTable(), t -> t[0] == 4242.0F && texel(t, 2, 1)[1] > 0.5F);
            assertArrayEquals(new float[] {0, 1, 0}, texel(table, 2, 1), 0.01F);
        }

        static void lensDrops() throws Exception {
            // A pool two blocks deep, high in the air, with the eye (1.62 above the feet) in its lower block.
            game.command("/setblock 8 101 8 minecraft:water");
            game.command("/setblock 8 102 8 minecraft:water");
            game.command("/tp 8.5 100 8.5");
            await(() -> onClient(Fluids::statusLine), line -> line.contains("camera in minecraft:water"));
            assertTrue(PackOptions.on("LENS_DROPS"));
            Thread.sleep(500);
            game.command("/tp 8.5 120 8.5");
            await(() -> onClient(LensDrops::drops), drops -> drops > 0);
            List<String> status = game.command("/shaderscompanion status");
            assertTrue(status.stream().anyMatch(line -> line.startsWith("Fluids: ") && line.contains("on the lens")),
                    status.toString());
        }

        static void rainCover() throws Exception {
            for (int y = 180; y <= 182; y++) {
                game.command("/setblock 20 " + y + " 20 minecraft:stone");
            }
            // The first free height above the pillar, offset by 2048 (chunk 1, 1 adds no parity bits).
            float expected = 183 + 2048;
            float got = await(() -> rainCoverAt(20, 20), h -> h == expected);
            assertEquals(expected, got);
        }

        private static int blockId(BlockState state) throws Exception {
            return onClient(() -> WorldRenderingSettings.INSTANCE.getBlockStateIds().getInt(state));
        }

        /** Rows 0 and 1 of the fluid table texture (256 RGBA float texels each). */
        private static float[] fluidTable() throws Exception {
            return onClient(() -> read(CubeTextures.FLUID_TABLE.glId(), GL11C.GL_RGBA, Fluids.SLOTS * Fluids.ROWS * 4, 256 * 2 * 4));
        }

        private static float[] texel(float[] rows, int slot, int row) {
            int at = (row * 256 + slot) * 4;
            return new float[] {rows[at], rows[at + 1], rows[at + 2]};
        }

        private static float rainCoverAt(int x, int z) throws Exception {
            return onClient(() -> read(CubeTextures.RAIN_COVER.glId(), GL11C.GL_RED,
                    RainCover.SIZE * (RainCover.SIZE + 1), RainCover.SIZE * RainCover.SIZE))[z * RainCover.SIZE + x];
        }

        private static float[] read(int texture, int format, int size, int keep) {
            FloatBuffer pixels = MemoryUtil.memAllocFloat(size);
            try {
                GL45C.glGetTextureImage(texture, 0, format, GL11C.GL_FLOAT, pixels);
                float[] out = new float[keep];
                pixels.get(out);
                return out;
            } finally {
                MemoryUtil.memFree(pixels);
            }
        }

        private static <T> T onClient(Callable<T> task) throws Exception {
            return GameCalls.onClient(task);
        }

        /** Reads until the value passes (frames come every 33 ms), at most 30 s; the last value read. */
        private static <T> T await(Callable<T> read, Predicate<T> until) throws Exception {
            long end = System.nanoTime() + 30_000_000_000L;
            T value = read.call();
            while (!until.test(value) && System.nanoTime() < end) {
                Thread.sleep(50);
                value = read.call();
            }
            return value;
        }
    }
}
