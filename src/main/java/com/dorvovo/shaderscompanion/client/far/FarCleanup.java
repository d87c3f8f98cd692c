/*
 * Cleans up the far stores folder in one pass. It deletes discarded leftovers, stores of removed
 * singleplayer worlds and a LAN store that has no id. It then sizes each remaining store and
 * deletes the ones with the oldest newest-file time until the total fits the cap. The running
 * world's store counts toward the total but is never a candidate. Any failure is logged and not
 * thrown.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/// Keeps the far stores' disk use in check: leftovers of earlier deletes and stores whose singleplayer world is gone
/// are deleted, then the stores used longest ago until the total is under farStoreDiskMb. The store of the running
/// world is never deleted.
final class FarCleanup {
	/**
	 * Matches names that end in .discarded- followed by digits, at the top level and one level
	 * inside a kept store.
	 */
	private static final Pattern DISCARDED = Pattern.compile(".+\\.discarded-\\d+");
	private static final String LAN_WITHOUT_ID = "mp-lan";

	private FarCleanup() {
	}

	private record Store(Path folder, String key, long size, long lastUsedMillis) {
	}

	static void run(Path lodRoot, String protectedKey, Path singleplayerSaves, long capBytes) {
		try {
			if (!Files.isDirectory(lodRoot, LinkOption.NOFOLLOW_LINKS)) return;
			// mark the running world's store as just used
			if (protectedKey != null) {
				Path running = FarFolders.child(lodRoot, protectedKey);
				if (Files.isDirectory(running, LinkOption.NOFOLLOW_LINKS))
					Files.setLastModifiedTime(running, FileTime.fromMillis(System.currentTimeMillis()));
			}
			// Unreadable saves give null and not an empty set, so an sp- store is judged gone only
			// when the saves list was really read.
			Set<String> saves = singleplayerSaves == null ? null : singleplayerKeys(singleplayerSaves);
			List<Store> survivors = new ArrayList<>();
			long total = 0;
			int deleted = 0;
			long deletedBytes = 0;
			List<Path> entries = new ArrayList<>();
			// Entries are listed fully before any store is deleted, so deleting and listing the
			// folder never overlap.
			try (DirectoryStream<Path> direct = Files.newDirectoryStream(lodRoot)) {
				direct.forEach(entries::add);
			}
			for (Path folder : entries) {
				String key = folder.getFileName().toString();
				// Plain files at the top level are skipped and don't count toward the total.
				if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) continue;
				String goneBecause = null;
				if (DISCARDED.matcher(key).matches() && !key.equals(protectedKey)) goneBecause = "an earlier delete left it";
				else if (key.startsWith("sp-") && saves != null && !saves.contains(key) && !key.equals(protectedKey))
					goneBecause = "its singleplayer world is gone";
				else if (key.equals(LAN_WITHOUT_ID) && !key.equals(protectedKey))
					goneBecause = "LAN games without a world id keep their far terrain in memory only";
				if (goneBecause != null) {
					long freed = discard(lodRoot, folder, goneBecause);
					// When a delete fails, the folder falls through and is measured and counted
					// like a kept store.
					if (freed >= 0) {
						deleted++;
						deletedBytes += freed;
						continue;
					}
				}
				// leftovers of earlier deletes inside a kept world
				List<Path> within = new ArrayList<>();
				try (DirectoryStream<Path> dimensions = Files.newDirectoryStream(folder)) {
					dimensions.forEach(within::add);
				}
				for (Path dimension : within) {
					if (Files.isDirectory(dimension, LinkOption.NOFOLLOW_LINKS)
						&& DISCARDED.matcher(dimension.getFileName().toString()).matches()) {
						long freed = discard(lodRoot, dimension, "an earlier delete left it");
						if (freed >= 0) {
							deleted++;
							deletedBytes += freed;
						}
					}
				}
				Store store = measure(folder, key);
				total += store.size();
				// The running store adds to the total but is left out of survivors. If it alone is
				// 1500 MB under a 1024 MB cap, every other store is deleted and the total stays
				// over the cap.
				if (!key.equals(protectedKey)) survivors.add(store);
			}
			long totalBefore = total;
			// least recently used first
			survivors.sort(Comparator.comparingLong(Store::lastUsedMillis));
			for (Store store : survivors) {
				// The loop stops as soon as the total fits. With 1200 MB, a 1000 MB cap and oldest
				// stores of 150 MB and 100 MB, two deletes bring the total to 950 MB.
				if (total <= capBytes) break;
				long freed = discard(lodRoot, store.folder(), String.format(
					"the far stores took %d MB, past farStoreDiskMb (%d MB), and it was used longest ago", total >> 20, capBytes >> 20));
				if (freed < 0) continue;
				// The total drops by the measured size and not by the bytes the delete reports. A
				// store skipped after a failed delete leaves the total unchanged for the next one.
				total -= store.size();
				deleted++;
				deletedBytes += freed;
			}
			if (deleted > 0 || total > capBytes) {
				ShadersCompanion.LOGGER.info(
					"Shaders Companion far store: the far stores take {} MB of farStoreDiskMb's {} MB ({} deleted, {} MB){}",
					total >> 20, capBytes >> 20, deleted, deletedBytes >> 20,
					total > capBytes ? "; the store of the world you are in is kept although it alone is past it" : "");
			} else {
				// Nothing was deleted on this branch, so the total at the start of the loop equals
				// the current total.
				ShadersCompanion.LOGGER.debug("Shaders Companion far store: the far stores take {} MB of farStoreDiskMb's {} MB",
					totalBefore >> 20, capBytes >> 20);
			}
		} catch (IOException | RuntimeException failure) {
			ShadersCompanion.LOGGER.warn("Shaders Companion far store: couldn't check the far stores' disk use in {}", lodRoot, failure);
		}
	}

	/// The bytes freed, or -1 when the delete failed.
	private static long discard(Path lodRoot, Path store, String reason) {
		try {
			return FarFolders.discard(lodRoot, store, reason);
		} catch (IOException | RuntimeException failure) {
			ShadersCompanion.LOGGER.warn("Shaders Companion far store: couldn't delete {} ({})", store, reason, failure);
			// -1 marks a failure, because any real delete frees zero or more bytes.
			return -1;
		}
	}

	/// The store keys of the singleplayer saves, in the current and the legacy form, or null when the saves can't be read.
	private static Set<String> singleplayerKeys(Path savesDir) {
		// A missing folder gives null, but an empty one gives an empty set. With an empty set,
		// every sp- store other than the running one is treated as gone.
		if (!Files.isDirectory(savesDir)) return null;
		Set<String> keys = new HashSet<>();
		try (DirectoryStream<Path> saves = Files.newDirectoryStream(savesDir)) {
			for (Path save : saves) {
				if (Files.isDirectory(save)) {
					keys.add(FarFolders.singleplayerKey(save));
					// Both key forms are added, so a store named in either form still matches its
					// save.
					keys.add(FarFolders.legacySingleplayerKey(save));
				}
			}
		} catch (IOException | RuntimeException failure) {
			return null;
		}
		return keys;
	}

	/// The folder's total file size and newest modification time; what can't be read is skipped.
	private static Store measure(Path folder, String key) {
		long[] size = {0};
		long[] lastUsed = {0};
		// The walk includes the folder itself and doesn't follow links. Paths it can't read add
		// nothing. A folder with nothing readable gets 0 as its last use, which sorts it first for
		// deletion.
		try (Stream<Path> walk = Files.walk(folder)) {
			walk.forEach(path -> {
				try {
					BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
					if (attributes.isRegularFile()) size[0] += attributes.size();
					lastUsed[0] = Math.max(lastUsed[0], attributes.lastModifiedTime().toMillis());
				} catch (IOException ignored) {
				}
			});
		} catch (IOException | UncheckedIOException ignored) {
		}
		return new Store(folder, key, size[0], lastUsed[0]);
	}
}
