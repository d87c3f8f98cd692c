/*
 * Builds and checks the folder names and paths of the far terrain store under the game directory,
 * and measures and deletes stores on disk. Keys come from a singleplayer save name or a
 * multiplayer server address, rewritten by safe or replaced into allowed characters. Prefixes of a
 * SHA-256 from hash keep changed or shortened names apart. child and discard then keep every
 * resulting path strictly inside its root. size and serverBytesElsewhere add up regular file sizes
 * for the cap and swallow read errors, so they return a partial sum instead of failing.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.ResourceLocation;

/**
 * The far store's folder names. Singleplayer folders are named after the save's folder;
 * multiplayer ones after the server address. A multiplayer key ends "-w" and twelve hex digits
 * of a SHA-256 of its world id when there is one, and a LAN server's base is always "mp-lan".
 * Each dimension is its own folder beneath the world's.
 */
final class FarFolders {
    /** The folder names {@link #child} accepts. */
    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9._~-]{1,120}");

    /** The default port, stripped from its addresses: "host" and "host:25565" are one world. */
    private static final String DEFAULT_PORT = ":25565";

    /**
     * No instances are made; every member is static.
     */
    private FarFolders() {}

    static Path lodRoot(Path gameDirectory) {
        // Absolute and normalized, the same form that child and discard compare paths in.
        return gameDirectory.resolve("shaderscompanion").resolve("lod").toAbsolutePath().normalize();
    }

    /** The save's folder name, made safe. */
    static String singleplayerKey(Path saveRoot) {
        Path name = saveRoot.getFileName();
        // A save path with no file name, such as a file system root, falls back to world.
        return "sp-" + safe(name == null ? "world" : name.toString());
    }

    /** The older form of {@link #singleplayerKey}: the name with unsafe characters replaced, not hashed. */
    static String legacySingleplayerKey(Path saveRoot) {
        Path name = saveRoot.getFileName();
        // Unlike singleplayerKey, a name whose characters were only replaced gets no hash, so "a
        // b" and "a_b" give the same key.
        return "sp-" + replaced(name == null ? "world" : name.toString());
    }

    /**
     * A multiplayer server's store key: the address base, plus "-w" and a hash of the world id
     * when there is one. A LAN server with a world id is keyed "mp-lan" plus that hash.
     */
    static String serverKey(ServerData server, String worldId) {
        String base = serverBase(server);
        if (worldId == null) return base;
        // Example: every LAN server with the same world id gets the same key, mp-lan-w plus twelve
        // hex digits, whatever its address.
        return (server != null && server.m_105389_() ? "mp-lan" : base) + "-w" + hash(worldId, 12);
    }

    /** A LAN game without a world id has no lasting key, so its store is kept in memory only. */
    static boolean memoryOnly(ServerData server, String worldId) {
        // A null server is never memory-only, even without a world id.
        return worldId == null && server != null && server.m_105389_();
    }

    /** The address part of a server's store key. */
    static String serverBase(ServerData server) {
        if (server == null) return "mp-unknown";
        // Every LAN game shares one base.
        if (server.m_105389_()) return "mp-lan";
        // Trimmed and lower-cased, so addresses that differ only in case or surrounding spaces
        // give one key.
        String address = server.f_105363_.trim().toLowerCase(Locale.ROOT);
        // Only the exact default-port suffix is removed. Other ports stay, and replaced turns
        // their colon into an underscore, so host:25566 gives mp-host_25566.
        if (address.endsWith(DEFAULT_PORT))
            address = address.substring(0, address.length() - DEFAULT_PORT.length());
        return "mp-" + replaced(address.isEmpty() ? "unknown" : address);
    }

    /** A dimension's own folder: plain when its name is already safe and short, otherwise cut and hashed. */
    static String dimensionFolder(ResourceLocation dimension) {
        // The path part may contain slashes, which replaced turns into underscores; that change
        // then forces the hashed form below.
        String plain = dimension.m_135827_() + "_" + dimension.m_135815_();
        String folder = replaced(plain);
        // Example: minecraft:the_nether gives minecraft_the_nether unchanged. A path with a slash
        // differs after replacement, so it is cut to 60 characters and followed by a dash and 8
        // hex digits of the full id.
        if (!folder.equals(plain) || folder.length() > 80)
            folder = folder.substring(0, Math.min(folder.length(), 60)) + "-" + hash(dimension.toString(), 8);
        return folder;
    }

    /** Other characters become underscores; a changed, long or all-dot name also gets a hash of the original, so two names don't meet. */
    static String safe(String name) {
        String out = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // allMatch is true on an empty stream, so an empty name counts as all dots here and also
        // gets the underscore and the hash.
        boolean dots = out.chars().allMatch(c -> c == '.');
        if (!out.equals(name) || out.length() > 100 || dots)
            out = (dots ? "_" : "") + out.substring(0, Math.min(out.length(), 88))
                + "-" + hash(name, 11);
        return out;
    }

    /** Other characters become underscores, with a hash only when the name is too long. */
    private static String replaced(String name) {
        String out = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The cut leaves 88 characters plus a dash and 11 hex digits, 100 in all, the same limit
        // as safe.
        if (out.length() > 100) out = out.substring(0, 88) + "-" + hash(name, 11);
        // This runs after the length cut, so an empty or all-dot name gets a leading underscore
        // and never resolves to the current or parent folder.
        if (out.isEmpty() || out.chars().allMatch(c -> c == '.')) out = "_" + out;
        return out;
    }

    /** The first {@code hexChars} hex digits of {@code text}'s SHA-256: a stable short identity. */
    static String hash(String text, int hexChars) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8));
            // The full hex digest is 64 characters, so a hexChars above 64 throws from substring.
            return HexFormat.of().formatHex(digest).substring(0, hexChars);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so reaching this means the runtime
            // itself is broken.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The folder {@code name} under {@code root}, refused if the name is not a plain folder name
     * or would land outside the root.
     */
    static Path child(Path root, String name) {
        // The all-dot test turns away . and .., which the pattern on its own accepts.
        if (!SAFE.matcher(name).matches() || name.chars().allMatch(c -> c == '.'))
            throw new IllegalArgumentException("not a far store folder name: " + name);
        Path out = root.resolve(name).toAbsolutePath().normalize();
        // Both sides are normalized before the prefix test. Equality with the root is refused too,
        // so the result is always a strict subfolder.
        if (!out.startsWith(root.toAbsolutePath().normalize()) || out.equals(root.toAbsolutePath().normalize()))
            throw new IllegalArgumentException("far store folder outside its root: " + out);
        return out;
    }

    /**
     * Moves a store aside under a new name and deletes what is under it, counting the bytes freed.
     * Files that cannot be deleted are left in the moved folder. Throws rather than touching
     * anything that is not a real folder under the root.
     *
     * @return the bytes freed
     */
    static long discard(Path lodRoot, Path folder, String reason) throws java.io.IOException {
        Path root = lodRoot.toAbsolutePath().normalize();
        Path target = folder.toAbsolutePath().normalize();
        // Symbolic links are refused both by isSymbolicLink and by NOFOLLOW_LINKS, so the delete
        // walk never starts at a link's target.
        if (!target.startsWith(root) || target.equals(root) || Files.isSymbolicLink(target)
                || !Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS))
            throw new java.io.IOException("not a far store folder: " + target);
        // The millisecond suffix keeps repeated discards of the same name from colliding.
        Path aside = target.resolveSibling(target.getFileName() + ".discarded-" + System.currentTimeMillis());
        // Moving first means the original name is gone before any file is deleted, and anything
        // left over sits only under the aside name.
        Files.move(target, aside);
        // A one-element array lets deleteTree add to the byte count while it returns the failure
        // count.
        long[] bytes = {0};
        int failed = deleteTree(aside, bytes);
        ShadersCompanion.LOGGER.info("Shaders Companion far store: deleted the store {} ({} MB) because {}{}",
            root.relativize(target), bytes[0] >> 20, reason,
            failed > 0 ? " (" + failed + " files couldn't be deleted, left in " + aside.getFileName() + ")" : "");
        return bytes[0];
    }

    private static int deleteTree(Path folder, long[] bytes) throws java.io.IOException {
        int failed = 0;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Reverse order lists children before their parents, so each folder is already empty
            // when its own delete comes.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                try {
                    // Only regular files add bytes; folders and links add none.
                    if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) bytes[0] += Files.size(p);
                    Files.delete(p);
                } catch (java.io.IOException e) {
                    // A failed delete is counted and the walk carries on; the folder holding that
                    // file will then also fail as not empty.
                    failed++;
                }
            }
        }
        return failed;
    }

    /** The bytes of {@code serverBase}'s stores under {@code lodRoot} other than {@code except}'s dimension. */
    static long serverBytesElsewhere(Path lodRoot, String serverBase, Path except) {
        long bytes = 0;
        try (DirectoryStream<Path> worlds = Files.newDirectoryStream(lodRoot)) {
            for (Path world : worlds) {
                String name = world.getFileName().toString();
                if (!Files.isDirectory(world, LinkOption.NOFOLLOW_LINKS)
                        || !(name.equals(serverBase) || name.matches(Pattern.quote(serverBase) + "-w[0-9a-f]{12}"))) continue;
                try (DirectoryStream<Path> dimensions = Files.newDirectoryStream(world)) {
                    // Every dimension folder except the given one is measured; loose files at this
                    // level add nothing.
                    for (Path dimension : dimensions)
                        if (!dimension.toAbsolutePath().normalize()
                                .equals(except.toAbsolutePath().normalize()))
                            bytes += Files.isDirectory(dimension, LinkOption.NOFOLLOW_LINKS) ? size(dimension) : 0;
                }
            }
        } catch (java.io.IOException | RuntimeException ignored) {}
        // Any error ends the scan early and returns whatever was summed so far.
        return bytes;
    }

    /** The bytes under {@code folder}, skipping whatever cannot be read. */
    static long size(Path folder) {
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) return 0;
        long[] bytes = {0};
        try (Stream<Path> walk = Files.walk(folder)) {
            // Per-file failures are swallowed inside the lambda, because Files.size throws a
            // checked exception that the lambda cannot pass on.
            walk.forEach(p -> {
                try {
                    if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) bytes[0] += Files.size(p);
                } catch (java.io.IOException ignored) {}
            });
        } catch (java.io.IOException | UncheckedIOException ignored) {}
        // If the walk itself fails, including midway through the stream as an
        // UncheckedIOException, the partial sum is returned.
        return bytes[0];
    }
}
