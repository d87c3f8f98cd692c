/*
 * Copies a shader pack shipped inside the jar into the game's shaderpacks folder on the client,
 * once per launch. installEarly checks the client config's installBundledPack setting and reads
 * the pack bytes, name and version from jar resources. It then hands them to install, which
 * compares SHA-256 hashes of the file on disk, the bundled bytes and a record file under the
 * config folder. The pack is written only when the file is missing or is the recorded copy, and
 * the record is rewritten after that. Each step leaves its outcome in status.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.logging.LogUtils;
import com.dorvovo.shaderscompanion.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Puts the shader pack bundled in the jar into the game's shaderpacks folder.
 *
 * <p>The check works from bytes and a stored hash, not filenames: an existing
 * file is only replaced while it still matches the copy this mod recorded
 * installing.
 */
public final class BundledPack {
    public static final String FILE_NAME = "ABZA Shader.zip";

    private static final String PACK_RESOURCE = "/bundled/abza-shader.zip";
    private static final String INFO_RESOURCE = "/bundled/pack.properties";
    private static final String TEMP_SUFFIX = ".shaderscompanion-tmp";

    /**
     * Matches the first line that sets installBundledPack to true or false, allowing spaces around
     * the equals sign; only false stops the install, and a missing or unmatched setting lets it go
     * ahead.
     */
    private static final Pattern INSTALL_SETTING =
        Pattern.compile("(?m)^\\s*installBundledPack\\s*=\\s*(true|false)\\b");

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Where the last call got to. */
    static String status = "not checked yet";

    private static boolean done;

    private BundledPack() {
    }

    /** Runs once per launch; later calls do nothing. */
    public static void installEarly() {
        if (done) {
            return;
        }
        // Set before anything else runs, so even a failed attempt isn't repeated in this launch.
        done = true;

        try {
            // Client-only.
            if (!Platform.INSTANCE.isClient()) {
                status = "not on a server";
                return;
            }
            Path configFile = Platform.INSTANCE.configDir().resolve("shaderscompanion-client.toml");
            if (Files.isRegularFile(configFile)) {
                // The setting is read straight from the client config file.
                Matcher setting = INSTALL_SETTING.matcher(
                    Files.readString(configFile, StandardCharsets.UTF_8));
                // find stops at the first match, so a later line in the file doesn't override it.
                if (setting.find() && setting.group(1).equals("false")) {
                    status = "not installed (installBundledPack is off)";
                    LOGGER.info("Shaders Companion: installBundledPack is off, shaderpacks/{} isn't checked",
                        FILE_NAME);
                    return;
                }
            }

            byte[] bundled;
            try (InputStream in = BundledPack.class.getResourceAsStream(PACK_RESOURCE)) {
                if (in == null) {
                    status = "none in this jar";
                    return;
                }
                bundled = in.readAllBytes();
            }

            Properties info = new Properties();
            try (InputStream in = BundledPack.class.getResourceAsStream(INFO_RESOURCE)) {
                if (in != null) {
                    info.load(in);
                }
            }
            // This name and version go into the record as the pack name, so a later run can say
            // what it replaced; missing properties fall back to the defaults given here.
            String name = info.getProperty("name", "ABZA Shader")
                + " " + info.getProperty("version", "?");

            install(bundled, sha256(bundled), name,
                Platform.INSTANCE.gameDir().resolve("shaderpacks"),
                Platform.INSTANCE.configDir().resolve("shaderscompanion").resolve("bundled-pack.properties"));
        } catch (IOException | RuntimeException exception) {
            // Any read, write or runtime failure ends up here, is logged with its stack trace and
            // never reaches the caller.
            status = "install failed: " + exception;
            LOGGER.error("Shaders Companion: couldn't install the bundled shader pack as shaderpacks/{}",
                FILE_NAME, exception);
        }
    }

    private static void install(byte[] bundled, String bundledHash, String name, Path shaderpacks, Path recordFile)
        throws IOException {
        Path target = shaderpacks.resolve(FILE_NAME);

        Properties record = new Properties();
        if (Files.isRegularFile(recordFile)) {
            try (Reader reader = Files.newBufferedReader(recordFile, StandardCharsets.UTF_8)) {
                record.load(reader);
            }
        }
        // With no record file both values are blank; a SHA-256 hex string is never blank, so no
        // file on disk can match a missing record.
        String recordedHash = record.getProperty("sha256", "");
        String previous = record.getProperty("pack", "");

        // When the file is absent the record isn't consulted, so a deleted pack is written again
        // even if a record remains.
        if (Files.exists(target)) {
            String current = sha256(Files.readAllBytes(target));

            if (current.equals(bundledHash)) {
                // Already the bundled copy: only the record is brought up to date.
                if (!bundledHash.equals(recordedHash)) {
                    saveRecord(recordFile, name, bundledHash);
                }
                status = name + " installed";
                LOGGER.info("Shaders Companion: {} is installed as shaderpacks/{}", name, FILE_NAME);
                return;
            }
            // Reaching this point means the file differs from the bundled bytes; it is replaced
            // only when it matches the recorded hash, which makes it an older copy this mod wrote.
            if (!current.equals(recordedHash)) {
                // Anything that isn't exactly the recorded copy is never overwritten.
                status = "shaderpacks/" + FILE_NAME + " isn't this mod's copy, left alone";
                LOGGER.warn("Shaders Companion: shaderpacks/{} isn't the copy this mod installed, so it is "
                    + "left alone. Delete it to get {} from the mod.", FILE_NAME, name);
                return;
            }
        }

        // First install or a known old copy: written whole to a temporary file,
        // then moved over the old one.
        Files.createDirectories(shaderpacks);
        Path temp = shaderpacks.resolve(FILE_NAME + TEMP_SUFFIX);
        Files.write(temp, bundled);
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException nfsOrReadOnlyTarget) {
            // Where the filesystem can't move atomically, a plain replacing move is used instead.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move there is nothing left to delete; after a failed one this
            // removes the partial copy before the exception propagates.
            Files.deleteIfExists(temp);
        }
        // The record is written only after the pack is in place, so when the write or move fails
        // the old record stays and the next launch tries again.
        saveRecord(recordFile, name, bundledHash);

        // previous is the name from the old record: with "Pack A" recorded and "Pack B" bundled
        // the status reads "Pack B installed, replacing Pack A"; with no record or the same name
        // it reads just "Pack B installed".
        status = previous.isEmpty() || previous.equals(name)
            ? name + " installed"
            : name + " installed, replacing " + previous;
        LOGGER.info("Shaders Companion: installed {} as shaderpacks/{}{}",
            name, FILE_NAME, previous.isEmpty() || previous.equals(name)
                ? "" : " (was " + previous + ")");
    }

    private static void saveRecord(Path recordFile, String name, String hash) throws IOException {
        Properties record = new Properties();
        record.setProperty("pack", name);
        record.setProperty("sha256", hash);
        Files.createDirectories(recordFile.getParent());
        try (Writer writer = Files.newBufferedWriter(recordFile, StandardCharsets.UTF_8)) {
            record.store(writer, "The copy of shaderpacks/" + FILE_NAME + " Shaders Companion installed. "
                + "It replaces the file only while it still matches this hash.");
        }
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException unreachable) {
            // Every Java platform must provide SHA-256, so this isn't expected to happen.
            throw new IllegalStateException(unreachable);
        }
    }
}
