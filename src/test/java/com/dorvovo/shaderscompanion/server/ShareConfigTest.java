/*
 * Drives shaderscompanion-common.toml through ShareConfig.SPEC as the mod loads it at startup, in
 * the config folder of a temporary game folder (FMLPaths, reached through the Platform service):
 * writing a missing file, repairing bad values, keeping an unreadable file as .bak, and picking up
 * an edit made on disk.
 */
package com.dorvovo.shaderscompanion.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvovo.shaderscompanion.config.Toml;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareConfigTest {
    @TempDir
    Path dir;

    @BeforeEach
    void gameFolder() {
        FMLPaths.setup(dir);
    }

    private Path file() {
        return dir.resolve("config/shaderscompanion-common.toml");
    }

    /** Loads the file and returns what was logged meanwhile. */
    private String load() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            ShareConfig.SPEC.load("shaderscompanion-common.toml");
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void missingFileIsWrittenWithCommentsAndDefaults() throws Exception {
        load();
        Toml.Document written = Toml.parse(Files.readString(file()));
        assertEquals(64L, written.values().get("farShare.radius"));
        assertEquals(true, written.values().get("farShare.enabled"));
        assertEquals(List.of(), written.values().get("farShare.excludedDimensions"));
        assertEquals(List.of("Most KB a second sent to one player.", "Range: 16 ~ 1048576"),
                written.comments().get("farShare.kbpsPerPlayer"));
        assertTrue(written.comments().get("[farShare").get(0).startsWith("Far terrain sharing"));
        // What was written reads back as it is: a second load finds nothing to rewrite.
        Files.setLastModifiedTime(file(), FileTime.fromMillis(1_000_000));
        load();
        assertEquals(1_000_000, Files.getLastModifiedTime(file()).toMillis());
    }

    @Test
    void badValuesAreRepairedWithAWarningAndRewritten() throws Exception {
        Files.writeString(file(), "[farShare]\nradius = 5000\nenabled = \"maybe\"\nkbpsTotal = 2.5e3\n"
                + "excludedDimensions = [\"minecraft:the_end\", 7]\n");
        String log = load();
        // Out of range clamps, a wrong type resets, a float in range is taken, a list keeps its good entries.
        assertEquals(512, ShareConfig.RADIUS.get());
        assertEquals(true, ShareConfig.SHARE.get());
        assertEquals(2500, ShareConfig.KBPS_TOTAL.get());
        assertEquals(List.of("minecraft:the_end"), ShareConfig.EXCLUDED_DIMENSIONS.get());
        assertTrue(log.contains("farShare.radius") && log.contains("farShare.enabled"), log);
        Map<String, Object> rewritten = Toml.parse(Files.readString(file())).values();
        assertEquals(512L, rewritten.get("farShare.radius"));
        assertEquals(true, rewritten.get("farShare.enabled"));
        assertEquals(List.of("minecraft:the_end"), rewritten.get("farShare.excludedDimensions"));
        assertEquals(32L, rewritten.get("farShare.cacheMb"), "a missing key is added with its default");
    }

    @Test
    void unreadableFileIsKeptAsBakAndDefaultsWritten() throws Exception {
        String broken = "[farShare]\nradius = 100\nlan = \"unclosed\n";
        Files.writeString(file(), broken);
        load();
        assertEquals(64, ShareConfig.RADIUS.get());
        assertEquals(broken, Files.readString(file().resolveSibling("shaderscompanion-common.toml.bak")));
        assertEquals(64L, Toml.parse(Files.readString(file())).values().get("farShare.radius"));
    }

    @Test
    void editOnDiskIsPickedUp() throws Exception {
        load();
        assertEquals(64, ShareConfig.RADIUS.get());
        Files.writeString(file(), Files.readString(file()).replace("radius = 64", "radius = 100"));
        // A distinct timestamp, so the edit is seen even within the same millisecond as the write.
        Files.setLastModifiedTime(file(), FileTime.fromMillis(2_000_000));
        ShareConfig.SPEC.reloadIfChanged();
        assertEquals(100, ShareConfig.RADIUS.get());
    }
}
