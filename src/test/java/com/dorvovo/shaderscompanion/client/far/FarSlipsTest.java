/*
 * The far store's mended slips: a server's store count takes only that server's own worlds, the
 * cleanup keeps a running store whose own name ends in .discarded-N, a negative state id has no
 * flags instead of throwing, a region file cut short of its header starts over instead of leaving
 * the store without a disk, and a column the server saved again since its offer still ends its
 * wait.
 */
package com.dorvovo.shaderscompanion.client.far;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.dorvovo.shaderscompanion.far.net.FarNet;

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

    @Test
    void aRegionFileCutShortOfItsHeaderStartsOver() throws Exception {
        Path store = lod.resolve("sp-world/minecraft_overworld");
        // The first open writes format.txt; states.txt and the region file are then left as a
        // write cut short would leave them.
        new FarNodes(1, "sp-world", "minecraft_overworld", -64, 320, false, 16,
                FarBlockFilter.fromConfig(), store).disk.abandon();
        write(store.resolve("states.txt"), 0);
        write(store.resolve("L0/r.0.0.scf"), 10);
        FarNodes nodes = new FarNodes(2, "sp-world", "minecraft_overworld", -64, 320, false, 16,
                FarBlockFilter.fromConfig(), store);
        assertTrue(nodes.disk != null, "the store fell back to memory only");
        nodes.disk.abandon();
    }

    @Test
    void aColumnSavedAgainSinceItsOfferStillEndsItsWait() {
        FarNodes store = new FarNodes(1, "mp-play", "minecraft_overworld", -64, 320, false, 16,
                FarBlockFilter.fromConfig(), lod.resolve("mp-play/minecraft_overworld"));
        FarFeed feed = new FarFeed(1, null, 0, 0, lod);
        feed.offer(store, new FarNet.Offer(1, 1, new long[] {0L}, new int[] {1000}), 0, 0, 8, 1);
        feed.column(store, new FarNet.Column(1, 0, 0, 2000, new byte[0]), 2);
        assertTrue(feed.status(store).contains(", 0 waiting;"), feed.status(store));
        store.disk.abandon();
    }

    private static void write(Path file, int bytes) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[bytes]);
    }
}
