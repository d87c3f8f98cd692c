/*
 * Starts the client with TaCZ present (the start's tacz mod folder, stubs/tacz, named in launcher.mods, so only
 * this JVM has it), mixins applied, and checks the TaCZ jobs where the game reaches TaCZ: a gun held in first person goes
 * through the game's hand render to TaCZ's gun and arm renderers, which draw with the gun's item id from the
 * pack's map (the gun classed as metal) and the arm with 0; and while a capture is open, TaCZ's static mesh
 * (VBO) path answers UNSUPPORTED, so the gun falls back to the buffers the capture reads: a gun given with /give
 * shows in the mirror in the player's hand, its render type captured beside the player's.
 */
package com.dorvovo.shaderscompanion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.renderer.item.ExternalGunItemVboRenderer;
import com.tacz.guns.client.renderer.item.StaticGunRenderResult;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import launcher.Main;

import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaczTest {
    private static Class<?> game;
    private static Object running;
    private static Class<?> inGame;

    @BeforeAll
    static void start() throws Throwable {
        System.setProperty("launcher.mods", Path.of("stubs/tacz").toAbsolutePath().toString());
        ClassLoader loader = Main.loader("client");
        inGame = Class.forName(TaczTest.class.getName() + "$InGame", true, loader);
        game = Class.forName("launcher.Game", true, loader);
        running = game.getMethod("start", String.class, Path.class).invoke(null, "client", Files.createTempDirectory("tacz-test"));
    }

    @AfterAll
    static void stop() throws Throwable {
        game.getMethod("stop").invoke(running);
    }

    @Test
    void aGunHeldInFirstPersonDrawsWithTheGunsIdAndTheArmWithZero() throws Throwable {
        run("firstPerson");
    }

    @Test
    void theStaticMeshPathIsNotTakenDuringACapture() throws Throwable {
        run("noVboInCaptures");
    }

    @Test
    void aGivenGunIsCapturedInTheMirrorInThePlayersHand() throws Throwable {
        Method command = game.getMethod("command", String.class);
        assertEquals(List.of("Gave 1 [tacz:modern_kinetic_gun] to Dev"), command.invoke(running, "/give tacz:modern_kinetic_gun"));
        // Above the sea looking down: the mirror draws the player, and the gun in its hand through TaCZ's item
        // renderer (its static mesh path loaded and patched): the player's render type and the gun's.
        command.invoke(running, "/tp 30 64 4 0 60");
        List<String> wanted = List.of("Patches: 17 of 18 mixins applied", ", your player in it", "; 2 render types");
        String status = "";
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end
                && !wanted.stream().allMatch(status::contains); Thread.sleep(500)) {
            status = command.invoke(running, "/shaderscompanion status").toString();
        }
        for (String part : wanted) {
            assertTrue(status.contains(part), part + " in " + status);
        }
    }

    private static void run(String check, Object... args) throws Throwable {
        GameCalls.run(inGame, check, args);
    }

    /** Loaded by the game's class loader, beside the mod's classes as the mixins left them. */
    static final class InGame {
        private static final ResourceLocation GUN = new ResourceLocation("tacz", "modern_kinetic_gun");

        static void firstPerson() throws Exception {
            Map<RenderType, Integer> ids = onClient(() -> {
                Minecraft mc = Minecraft.m_91087_();
                mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(GUN), 1));
                Recorder buffers = new Recorder();
                mc.f_91063_.f_109055_.m_109314_(1.0F, new PoseStack(), buffers, mc.f_91074_, 15728880);
                // Cleared once the gun is drawn.
                assertEquals(0, CapturedRenderingState.INSTANCE.getCurrentRenderedItem());
                return buffers.ids;
            });
            // The pack lists no gun: its id is the metal class GunItem classes are given; the arm, drawn
            // first, has 0, and the gun drawn after it has its id back.
            assertEquals(Materials.FLAG_RANGE | Materials.classNumber("metal"),
                    ids.get(RenderType.m_110452_(new ResourceLocation("tacz", "textures/gun/modern_kinetic_gun.png"))));
            assertEquals(0, ids.get(RenderType.m_110452_(new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png"))));
        }

        static void noVboInCaptures() throws Exception {
            onClient(() -> {
                ItemStack gun = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(GUN), 1);
                Recorder capture = new Recorder();
                assertEquals(StaticGunRenderResult.RENDERED, ExternalGunItemVboRenderer.tryRender(gun,
                        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, new PoseStack(), capture, 15728880, 655360));
                try (CaptureBufferSource.Redirect redirect = CaptureBufferSource.redirect(capture)) {
                    assertEquals(StaticGunRenderResult.UNSUPPORTED, ExternalGunItemVboRenderer.tryRender(gun,
                            ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, new PoseStack(), capture, 15728880, 655360));
                }
                return null;
            });
        }

        /** Buffers that note the item id Iris has set when each render type's buffer is asked for. */
        private static final class Recorder extends MultiBufferSource.BufferSource {
            final Map<RenderType, Integer> ids = new IdentityHashMap<>();

            Recorder() {
                super(new BufferBuilder(256), Map.of());
            }

            @Override
            public VertexConsumer m_6299_(RenderType type) {
                ids.put(type, CapturedRenderingState.INSTANCE.getCurrentRenderedItem());
                return super.m_6299_(type);
            }
        }

        private static <T> T onClient(Callable<T> task) throws Exception {
            return GameCalls.onClient(task);
        }
    }
}
