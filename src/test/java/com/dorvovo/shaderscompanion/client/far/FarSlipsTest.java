/*
 * The far store's three mended slips: a server's store count takes only that server's own worlds,
 * the cleanup keeps a running store whose own name ends in .discarded-N, and a negative state id
 * has no flags instead of throwing.
 */
package com.dorvovo.shaderscompanion.client.far;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FarSlipsTest {
    @TempDir
    Path lod;

    @Test
    void aServerCountsOnlyItsOwnWorlds() throws Exception {
        write(lod.resolve("mp-play-w0123456789ab/minecraft_overworld/L0/r.0.0.scf"), 10);
        write(lod.resolve("mp-play-west.net/minecraft_overworld/L0/r.0.0.scf"), 100);
        Path running = lod.resolve("mp-play-w0123456789ab/minecraft_the_nether");
        assertEquals(10, FarFolders.serverBytesElsewhere(lod, "mp-play", running));
    }

    @Test
    void theCleanupKeepsARunningStoreNamedLikeALeftover() throws Exception {
        Path running = lod.resolve("sp-world.discarded-3/minecraft_overworld");
        write(running.resolve("format.txt"), 10);
        write(lod.resolve("sp-old.discarded-1/minecraft_overworld/format.txt"), 10);
        FarCleanup.run(lod, "sp-world.discarded-3", null, 1L << 30);
        assertTrue(Files.exists(running.resolve("format.txt")));
        assertFalse(Files.exists(lod.resolve("sp-old.discarded-1")));
    }

    @Test
    void aNegativeStateIdHasNoFlags() {
        FarNodes nodes = new FarNodes(1, "sp-test", "minecraft_overworld", -64, 320, false, 16,
                FarBlockFilter.fromConfig(), null);
        assertEquals(0, nodes.flags(-1));
    }

    private static void write(Path file, int bytes) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[bytes]);
    }
}
