/*
 * Starts the dedicated server in-process as the README's start does: Forge constructs the mod with
 * dist DEDICATED_SERVER, the server registers its commands and starts, and /farshare runs through
 * the server's dispatcher: the console (an operator) gets the sharing lines, a caller without
 * permission is refused.
 */
package com.dorvovo.shaderscompanion.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import launcher.Game;

import org.junit.jupiter.api.Test;

class StartServerTest {
    @Test
    void farshareAnswersOperatorsAndRefusesOthers() {
        Game game = Game.start("server", Path.of("target", "start-server-test"));
        try {
            List<String> lines = game.command("/farshare");
            assertEquals(2, lines.size(), lines.toString());
            // A dedicated server shares without LAN; no player has joined, so no session line.
            assertTrue(lines.get(0).startsWith("Far terrain sharing: on; radius 64 chunks"), lines.get(0));
            assertTrue(lines.get(1).startsWith("Worker: 0 columns packed"), lines.get(1));

            List<String> refused = game.command("/farshare", 0);
            assertEquals(1, refused.size(), refused.toString());
            assertTrue(refused.get(0).startsWith("Unknown command"), refused.get(0));
        } finally {
            game.stop();
        }
    }
}
