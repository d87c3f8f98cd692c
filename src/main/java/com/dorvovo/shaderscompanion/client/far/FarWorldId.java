/*
 * Decides whether an existing far terrain store directory may be reused for a save by comparing
 * the id stamped in the store with the save's id, and falls back on creation times when the store
 * has no stamp. claim discards a store that doesn't fit and then stamps the directory; migrate
 * moves a legacy store into place only when its stamp matches. Both catch IO and runtime failures
 * and log them instead of throwing.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.far.WorldIds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Stamps a far terrain store with the id of the world it belongs to, and discards or moves stores whose
 * stamp doesn't fit. The id comes from {@link WorldIds}.
 *
 * @see com.dorvovo.shaderscompanion.far.WorldIds
 */
final class FarWorldId {
    static final String STORE_FILE = "world-id.txt";

    /** Filesystem timestamps jitter; a margin keeps that from counting as older. */
    private static final long OLDER_MILLIS = 5_000L;

    /**
     * Process-wide: after the first failed move, later failures log nothing.
     */
    private static boolean moveFailureLogged;

    private FarWorldId() {
    }

    /**
     * Keeps the store when its stamp matches the world's id. A store stamped for another world is
     * discarded, and so is an unstamped one made before the save.
     */
    static void claim(Path lodRoot, Path storeRoot, Path saveRoot) {
        try {
            String worldId = WorldIds.readOrCreate(saveRoot);
            if (Files.isDirectory(storeRoot)) {
                String storeId = WorldIds.readId(storeRoot.resolve(STORE_FILE));
                String reason = null;
                // A different stamp discards the store, and so does no stamp on a store created
                // more than 5s before the save; a matching stamp, or no stamp on a store that
                // isn't older, keeps the store.
                if (storeId != null && !storeId.equals(worldId)) {
                    reason = "it belongs to another world of the same name";
                } else if (storeId == null && olderThan(storeRoot, saveRoot)) {
                    reason = "it was made before this world (for a deleted world of the same name)";
                }
                if (reason != null) {
                    FarFolders.discard(lodRoot, storeRoot, reason + "; starting a new one");
                }
            }
            // This runs whether or not a discard happened, so the directory exists and is stamped
            // on every call, which also stamps an unstamped store that was kept.
            Files.createDirectories(storeRoot);
            WorldIds.writeId(storeRoot.resolve(STORE_FILE), worldId,
                    "Shaders Companion: the id of the world this far terrain store belongs to "
                            + "(in the save: data/shaderscompanion-far-store-id.txt).");
        } catch (IOException | RuntimeException e) {
            ShadersCompanion.LOGGER.warn(
                    "Shaders Companion far store: couldn't check which world {} belongs to", storeRoot, e);
        }
    }

    /**
     * Moves the legacy store to the store root when it carries this world's stamp and nothing exists at
     * the store root yet. A failed move is logged once, and this world starts a new store.
     */
    static void migrate(Path legacyRoot, Path storeRoot, Path saveRoot) {
        // Nothing moves when the target exists, even as a dangling link, or when the legacy root
        // is a link or not a real directory.
        if (legacyRoot == null || legacyRoot.equals(storeRoot) || Files.exists(storeRoot, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(legacyRoot)
                || !Files.isDirectory(legacyRoot, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            String worldId = WorldIds.read(saveRoot);
            // A save without a readable id, or a legacy stamp that differs or is missing, leaves
            // everything where it is.
            if (worldId == null || !worldId.equals(WorldIds.readId(legacyRoot.resolve(STORE_FILE)))) {
                return;
            }
            // With no options, the move fails rather than replace an existing target.
            Files.move(legacyRoot, storeRoot);
            ShadersCompanion.LOGGER.info(
                    "Shaders Companion far store: moved {} to {}, the world's key",
                    legacyRoot.getFileName(), storeRoot.getFileName());
        } catch (IOException | RuntimeException e) {
            if (!moveFailureLogged) {
                moveFailureLogged = true;
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion far store: couldn't move {} to {}; this world starts a new store (logged once)",
                        legacyRoot, storeRoot.getFileName(), e);
            }
        }
    }

    /** Whether the store was made before the save. */
    private static boolean olderThan(Path storeRoot, Path saveRoot) throws IOException {
        long store = Files.readAttributes(storeRoot, BasicFileAttributes.class).creationTime().toMillis();
        long save = Files.readAttributes(saveRoot, BasicFileAttributes.class).creationTime().toMillis();
        // A store created 10,000ms before the save counts as older because it is more than 5,000ms
        // earlier; one created 3,000ms before falls within the margin and does not.
        return store < save - OLDER_MILLIS;
    }
}
