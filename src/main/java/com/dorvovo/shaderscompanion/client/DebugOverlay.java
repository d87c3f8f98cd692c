/*
 * Registers a client command tree under "shaderscompanion" and draws a debug overlay made of a
 * cube-face preview, an optional mirror panel and a column of status lines. Commands whose answer
 * is already known print it at once through say. Commands that get a CompletableFuture hand it to
 * reply or replyLine, which wait for it and print on the client thread. statusLines is shared by
 * the status command and render, so chat and screen show the same text. The static visible flag,
 * flipped by the debug command or setVisible, gates render, which does nothing while it is false.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.dorvovo.shaderscompanion.MixinReport;
import com.dorvovo.shaderscompanion.client.far.FarLink;
import com.dorvovo.shaderscompanion.client.far.FarStore;
import com.dorvovo.shaderscompanion.client.far.FarTerrain;
import com.dorvovo.shaderscompanion.client.far.FarViews;

import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * The companion's dev views: the six faces the shader pack reads (a cube preview on the top left),
 * the mirror view when there is one (a second panel), and the status lines that say what each
 * feature found. Also registers the /shaderscompanion commands.
 */
public final class DebugOverlay {
    /**
     * Radius passed to FarStore.startImport when "lod import" is given no radius; an explicit
     * radius argument is limited to 1–2048 by its argument type.
     */
    private static final int IMPORT_RADIUS = 256;

    /**
     * Starts hidden and is read only by render, so the overlay costs nothing until the debug
     * command or setVisible turns it on.
     */
    private static boolean visible = false;

    private DebugOverlay() {}

    public static void setVisible(boolean v) { visible = v; }

    /**
     * The whole tree is built in one register call, and every handler returns 1. Where an argument
     * is optional, executes is set on both the parent node and the argument node: "lod map 2" uses
     * radius 4, while "lod map 2 8" uses 8. The IntegerArgumentType bounds (level 0–6, radius
     * 0–32) reject values outside them before any handler runs.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("shaderscompanion")
                .then(Commands.m_82127_("on").executes(ctx -> setEnabled(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> setEnabled(ctx.getSource(), false)))
                .then(Commands.m_82127_("debug").executes(ctx -> {
                    // A toggle, so repeated debug commands alternate between shown and hidden.
                    visible = !visible;
                    ctx.getSource().m_288197_(
                            () -> Component.m_237113_("Shaders Companion view " + (visible ? "shown" : "hidden")), false);
                    return 1;
                }))
                .then(Commands.m_82127_("status").executes(ctx -> {
                    // Each status line goes out as its own message, in the order statusLines
                    // builds them.
                    for (String line : statusLines()) ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    return 1;
                }))
                .then(Commands.m_82127_("dump").executes(ctx -> {
                    String message;
                    try {
                        // A null prefix means nothing has been drawn yet. Any exception is caught
                        // and turned into the message, so a failed save still answers the command
                        // instead of throwing out of it.
                        String prefix = CubeDump.dump();
                        message = prefix == null ? "Nothing drawn yet"
                                : "Saved screenshots/" + prefix + "-preview.png, -albedo.png and -distance.png";
                    } catch (Exception e) {
                        message = "Saving failed: " + e;
                    }
                    // Copied into a variable that is assigned once, because message is assigned in
                    // more than one branch and the lambda below can only capture an effectively
                    // final variable.
                    String result = message;
                    ctx.getSource().m_288197_(() -> Component.m_237113_(result), false);
                    return 1;
                }))
                .then(Commands.m_82127_("lod")
                        .then(Commands.m_82127_("map") // the LOD levels around you
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 6))
                                        .executes(ctx -> lodMap(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "level"), 4))
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 32))
                                                .executes(ctx -> lodMap(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "level"),
                                                        IntegerArgumentType.getInteger(ctx, "radius"))))))
                        .then(Commands.m_82127_("stats").executes(ctx -> {
                            // The command returns before the stats arrive; reply prints them
                            // whenever the future completes.
                            reply(ctx.getSource(), FarStore.stats());
                            return 1;
                        }))
                        // A radius runs the import over that area instead of the default one.
                        .then(Commands.m_82127_("import")
                                .executes(ctx -> say(ctx.getSource(),
                                        FarStore.startImport(IMPORT_RADIUS)))
                                .then(Commands.m_82127_("stop")
                                        .executes(ctx -> say(ctx.getSource(), FarStore.stopImport())))
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 2048))
                                        .executes(ctx -> say(ctx.getSource(), FarStore.startImport(
                                                IntegerArgumentType.getInteger(ctx, "radius")))))))
                .then(Commands.m_82127_("far")
                        // Whether the server may send far terrain.
                        .then(Commands.m_82127_("server")
                                .executes(ctx -> say(ctx.getSource(), "Server far terrain: " + FarLink.status()))
                                .then(Commands.m_82127_("allow")
                                        .executes(ctx -> say(ctx.getSource(), FarLink.choose(true))))
                                .then(Commands.m_82127_("deny")
                                        .executes(ctx -> say(ctx.getSource(), FarLink.choose(false)))))
                        // Asks twice: the first command only explains, and nothing is touched until
                        // the confirm command it hands you comes back.
                        .then(Commands.m_82127_("reset")
                                .executes(ctx -> askFarReset(ctx.getSource()))
                                .then(Commands.m_82127_("confirm").executes(ctx -> {
                                    // This branch runs the reset through FarStore.confirmReset
                                    // without checking here that an ask came first. That decision
                                    // rests with FarStore, and whatever line it produces is
                                    // printed.
                                    replyLine(ctx.getSource(), FarStore.confirmReset());
                                    return 1;
                                })))
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> say(ctx.getSource(), FarTerrain.setFarTerrain(true))))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> say(ctx.getSource(), FarTerrain.setFarTerrain(false))))
                        .then(Commands.m_82127_("mode")
                                .then(Commands.m_82127_("auto")
                                        .executes(ctx -> say(ctx.getSource(), FarTerrain.setFarTerrainMode("auto"))))
                                .then(Commands.m_82127_("companion")
                                        .executes(ctx -> say(ctx.getSource(), FarTerrain.setFarTerrainMode("companion"))))
                                .then(Commands.m_82127_("off")
                                        .executes(ctx -> say(ctx.getSource(), FarTerrain.setFarTerrainMode("off")))))
                        .then(Commands.m_82127_("show")
                                .executes(ctx -> say(ctx.getSource(), FarTerrain.setDebugView(true, false)))
                                .then(Commands.m_82127_("alone")
                                        .executes(ctx -> say(ctx.getSource(), FarTerrain.setDebugView(true, true)))))
                        .then(Commands.m_82127_("hide")
                                .executes(ctx -> say(ctx.getSource(), FarTerrain.setDebugView(false, false))))
                        .then(Commands.m_82127_("mesh")
                                .then(Commands.m_82127_("on").executes(ctx -> say(ctx.getSource(), FarTerrain.setMeshing(true))))
                                .then(Commands.m_82127_("off").executes(ctx -> say(ctx.getSource(), FarTerrain.setMeshing(false)))))
                        .then(Commands.m_82127_("stats").executes(ctx -> {
                            // Printed through reply like the LOD stats, so the command returns
                            // before the numbers exist.
                            reply(ctx.getSource(), FarTerrain.terrainStats());
                            return 1;
                        }))
                        .then(Commands.m_82127_("meshmap")
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 6))
                                        .executes(ctx -> {
                                            // Same default radius of 4 as "lod map" when no radius
                                            // is given.
                                            reply(ctx.getSource(), FarTerrain.meshMapAroundCamera(
                                                    IntegerArgumentType.getInteger(ctx, "level"), 4));
                                            return 1;
                                        })
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 32)).executes(ctx -> {
                                            reply(ctx.getSource(), FarTerrain.meshMapAroundCamera(
                                                    IntegerArgumentType.getInteger(ctx, "level"),
                                                    IntegerArgumentType.getInteger(ctx, "radius")));
                                            return 1;
                                        }))))));
    }

    /**
     * Wraps the single-line future into a one-element array so reply can print it. The method
     * returns 1 at once, before the map line has arrived.
     */
    private static int lodMap(CommandSourceStack source, int level, int radius) {
        reply(source, FarStore.mapAroundCamera(level, radius).thenApply(line -> new String[] {line}));
        return 1;
    }

    /**
     * The synchronous counterpart of reply, for results that are already strings. Returning 1 lets
     * the executes lambdas use its call directly as their result.
     */
    private static int say(CommandSourceStack source, String line) {
        source.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * Says what resetting would take, and how to go ahead, with a clickable link that runs the
     * confirm command.
     */
    private static int askFarReset(CommandSourceStack source) {
        // A null future means a reset cannot be asked about right now, and
        // FarStore.resetUnavailable supplies the reason instead.
        CompletableFuture<String> question = FarStore.askReset();
        if (question == null) return say(source, FarStore.resetUnavailable());
        // The future may complete on another thread, so the messages are moved onto the Minecraft
        // client executor before anything is printed.
        question.whenComplete((line, error) -> Minecraft.m_91087_().execute(() -> {
            // On failure only the error is printed and no link is offered, so a failed ask never
            // leads straight into a confirm.
            if (error != null) {
                source.m_288197_(() -> Component.m_237113_("Failed: " + error), false);
                return;
            }
            source.m_288197_(() -> Component.m_237113_(line), false);
            String confirm = "/shaderscompanion far reset confirm";
            // An aqua "[reset it]" link: clicking it runs the confirm command, and hovering over
            // it shows that command's text.
            Component link = Component.m_237113_("[reset it]").m_130948_(Style.f_131099_
                    .m_131140_(ChatFormatting.AQUA)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirm))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(confirm))));
            // The 30 seconds exists only in this text. The command string here must stay identical
            // to the "far reset confirm" branch in registerCommands, or the link will run nothing.
            source.m_288197_(() -> Component.m_237113_("Type " + confirm + " within 30 seconds to go ahead. ")
                    .m_7220_(link), false);
        }));
        return 1;
    }

    /**
     * Adapts a one-line future to reply's array form, with the same thread hop and error handling.
     */
    private static void replyLine(CommandSourceStack source, CompletableFuture<String> line) {
        reply(source, line.thenApply(s -> new String[] {s}));
    }

    /**
     * Prints what a command found out, when it has found it, on the client thread.
     */
    private static void reply(CommandSourceStack source, CompletableFuture<String[]> lines) {
        // If the future failed, a single "Failed: " line replaces the result. Otherwise each array
        // element becomes its own message, in order.
        lines.whenComplete((result, error) -> Minecraft.m_91087_().execute(() -> {
            for (String line : error != null ? new String[] {"Failed: " + error} : result) {
                source.m_288197_(() -> Component.m_237113_(line), false);
            }
        }));
    }

    /**
     * Turns the whole thing on or off - both views and everything that makes the game read them.
     * Saved straight away.
     */
    private static int setEnabled(CommandSourceStack source, boolean on) {
        // Set and then saved, so the choice persists immediately.
        Config.ENABLED.set(on);
        Config.ENABLED.save();
        source.m_288197_(() -> Component.m_237113_(on
                ? "Shaders Companion on: the extra views are drawn while the shader pack reads them"
                : "Shaders Companion off: no extra views are drawn, and reflections fall back to the shader pack's own"), false);
        return 1;
    }

    /** Every status line, so the overlay and the status command cannot disagree. */
    public static String[] statusLines() {
        // A negative GpuTimer.nanos means there is no measurement, shown as "n/a". Otherwise
        // nanoseconds become milliseconds; for example, 1500000 becomes "1.50 ms".
        String gpu = GpuTimer.nanos < 0 ? "n/a" : String.format("%.2f ms", GpuTimer.nanos / 1e6);
        // Array order is the order on screen and in chat. The far-terrain clause checks three
        // cases in turn: drawn this frame, which shows FarViews.range; turned off in the config;
        // otherwise it points to the Far terrain line.
        return new String[] {
                "Shaders Companion: " + (CubeView.hookCalled
                        ? CubeView.status : "frame hook not running (another mod may block it)"),
                String.format("Faces %d px, %d per frame; CPU %.2f ms (entities %.2f, mirror view %.2f + plane search %.2f), GPU %s",
                        CubeView.faceSize, Config.FACES_PER_FRAME.get(),
                        CubeView.cpuNanos / 1e6,
                        (CubeView.playerNanos + CubeView.collectNanos) / 1e6,
                        CubeView.mirrorNanos / 1e6, MirrorView.cpuNanos / 1e6, gpu),
                String.format("Last frame: %d sections, %d draws, %d quads, %d queued to build",
                        ViewRenderer.sectionsDrawn, ViewRenderer.drawCalls,
                        ViewRenderer.quadsDrawn, CubeView.sectionsQueued),
                String.format("Entities: %d, block entities: %d (%d kept from earlier frames; %s); far terrain in the views: %s",
                        CubeView.entitiesDrawn, CubeView.blockEntitiesDrawn, CubeView.entitiesReused,
                        CubeView.entityMemory(),
                        FarViews.drewThisFrame() ? "drawn, out to " + FarViews.range()
                                + " blocks (Far terrain line)"
                        : !Config.FAR_TERRAIN_IN_VIEWS.get() ? "turned off in the config (farTerrainInViews)"
                        : "not drawn (see the Far terrain line)"),
                String.format("Mirror view: %s%s", MirrorView.status,
                        MirrorView.active() && CubeView.mirrorPlayerDrawn ? ", your player in it" : ""),
                "Rain cover: " + RainCover.status,
                "Lattice: " + Lattice.status,
                "Materials: " + Materials.status,
                "Fluids: " + Fluids.statusLine(),
                "Light leak fix: " + LightLeaks.status(),
                "Closed doors: " + DoorLight.status(),
                "Far store: " + FarStore.status(),
                "Far terrain: " + FarTerrain.terrainStatus(),
                "Server far terrain: " + FarLink.status(),
                "Bundled shader pack: " + BundledPack.status + (Gl.mismatches == 0 ? ""
                        : "; GL state out of step with Minecraft's record " + Gl.mismatches
                                + " times (see the log)"),
                "Patches: " + MixinReport.status(),
        };
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        if (!visible) return;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;

        // A width of 1 or less is taken to mean there is no preview yet, and then the blit below
        // is skipped. The backdrop and face labels are still drawn.
        int texW = CubeTextures.PREVIEW.width(), texH = CubeTextures.PREVIEW.height();
        // The cube strip is 3 faces wide and 2 tall. At most a fifth of the screen high: most of
        // it is for the status lines below.
        int face = Math.max(32, Math.min(sw / 7, sh / 5));
        // For a 1920×1080 screen, face = max(32, min(274, 216)) = 216, giving a 648×432 strip. The
        // floor of 32 keeps faces readable on tiny windows.
        int x0 = 4, y0 = 4;
        // The backdrop reaches 2 px past the strip on every side.
        g.m_280509_(x0 - 2, y0 - 2, x0 + face * 3 + 2, y0 + face * 2 + 2, 0xC0101010);
        // The render texture renders upside down relative to a normal blit; flip v when drawing.
        if (texW > 1) {
            // Starting v at texH with a height of -texH reads the texture bottom-up. The whole
            // texture is scaled into the 3×2 face area.
            g.m_280411_(CubeTextures.PREVIEW_ID, x0, y0, face * 3, face * 2,
                    0, texH, texW, -texH, texW, texH);
        }
        for (int f = 0; f < 6; f++) {
            int col = f % 3, row = 1 - f / 3; // faces 0-2 label the lower row, 3-5 the upper
            // Each label sits 3 px inside its face's top-left corner, in yellow with a shadow.
            g.m_280056_(font, CubeView.FACE_NAMES[f], x0 + col * face + 3, y0 + row * face + 3, 0xFFFFFF00, true);
        }

        // The mirror view's albedo, beside the cube, when a mirror is active.
        int mW = CubeTextures.MIRROR_ALBEDO.width(), mH = CubeTextures.MIRROR_ALBEDO.height();
        if (MirrorView.active() && mW > 1) {
            // The panel is one and a half faces wide, and its height keeps the texture's aspect
            // ratio. With face 216 and a 512×256 texture: panelW = 324 and panelH = 324·256/512 =
            // 162. The max(1) guards against a zero height when the texture is very wide.
            int panelW = face * 3 / 2, panelH = Math.max(1, panelW * mH / mW);
            // Placed 8 px right of the cube strip and top-aligned with it.
            int mx = x0 + face * 3 + 8, my = y0;
            g.m_280509_(mx - 2, my - 2, mx + panelW + 2, my + panelH + 2, 0xC0101010);
            g.m_280411_(CubeTextures.MIRROR_ALBEDO_ID, mx, my, panelW, panelH,
                    0, mH, mW, -mH, mW, mH);
            g.m_280056_(font, "mirror", mx + 3, my + 3, 0xFFFFFF00, true);
        }

        // Status lines start 6 px below the strip, clearing its 2 px backdrop edge, and each later
        // line moves down by the font height plus 1.
        int sy = y0 + face * 2 + 6;
        for (String line : statusLines()) {
            g.m_280056_(font, line, x0, sy, ChatFormatting.WHITE.m_126665_(), true);
            sy += font.f_92710_ + 1;
        }
    }
}
