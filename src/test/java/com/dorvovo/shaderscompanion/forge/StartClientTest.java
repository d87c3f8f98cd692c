/*
 * Starts the client in-process as the README's start does, without the mixins (MixinPluginTest
 * starts it with them): Forge finds the mod through mods.toml and constructs it with dist CLIENT,
 * the client joins its singleplayer world, /shaderscompanion status runs through the client's
 * command dispatcher, and quitting leaves both config files written with their comments.
 */
package com.dorvovo.shaderscompanion.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.dorvovo.shaderscompanion.client.DebugOverlay;

import launcher.Game;

import org.junit.jupiter.api.Test;

class StartClientTest {
    @Test
    void statusLinesComeBackAndQuitLeavesTheConfigs() throws Exception {
        // A folder the build keeps: the far store may still write there after stop returns.
        Path dir = Path.of("target", "start-client-test");
        Game game = Game.start("client", dir);
        List<String> lines;
        try {
            lines = game.command("/shaderscompanion status");
        } finally {
            game.stop();
        }
        // Every status line, one message each.
        assertEquals(DebugOverlay.statusLines().length, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("Shaders Companion: "), lines.get(0));
        // The integrated server is the client's own: singleplayer.
        assertTrue(lines.contains("Server far terrain: singleplayer (the far store reads the world itself)"), lines.toString());
        assertTrue(lines.get(lines.size() - 1).startsWith("Patches: "), lines.toString());
        for (String name : List.of("shaderscompanion-common.toml", "shaderscompanion-client.toml")) {
            assertTrue(Files.readString(dir.resolve("config").resolve(name)).strip().startsWith("#"), name);
        }
    }
}
