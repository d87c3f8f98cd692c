/*
 * Keeps a per-server allow or deny choice for far terrain. The choices are read lazily from a text
 * file and cached for one folder. Each set rewrites the whole file from the cache.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Per server allow or deny for far terrain from servers, kept in servers.txt in the far stores folder as lines of
/// a server key, '=' and allow or deny.
final class FarChoices {
	static final String ALLOW = "allow", DENY = "deny";

	private static final String FILE = "servers.txt";
	/**
	 * Only keys that start with mp- and have 1 to 120 further allowed characters survive a load.
	 * The header line and any other lines are dropped silently.
	 */
	private static final Pattern LINE = Pattern.compile("(mp-[A-Za-z0-9._~-]{1,120})=(allow|deny)");

	private static Map<String, String> choices;
	/**
	 * The cache is kept only while calls pass the same folder. A call with a different lodRoot
	 * rebuilds it from that folder's file.
	 */
	private static Path loadedFrom;

	private FarChoices() {
	}

	static String get(Path lodRoot, String key) {
		return load(lodRoot).get(key);
	}

	static void set(Path lodRoot, String key, String choice) {
		Map<String, String> all = load(lodRoot);
		// The choice goes into the cache before the write, so it holds for the session even when
		// saving fails.
		all.put(key, choice);
		StringBuilder lines = new StringBuilder(
			"# Shaders Companion: far terrain from servers, per server allow or deny (/shaderscompanion far server allow|deny)\n");
		for (Map.Entry<String, String> entry : all.entrySet()) {
			lines.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		try {
			Files.createDirectories(lodRoot);
			Path temp = lodRoot.resolve(FILE + ".tmp");
			// The text is written to a temporary file and then moved over the real one, so the
			// real file is replaced in one step and is never left half written.
			Files.writeString(temp, lines.toString(), StandardCharsets.UTF_8);
			Files.move(temp, lodRoot.resolve(FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException failure) {
			ShadersCompanion.LOGGER.warn("Shaders Companion far terrain: saving {} failed: {}", FILE, failure.toString());
		}
	}

	private static Map<String, String> load(Path lodRoot) {
		if (choices != null && lodRoot.equals(loadedFrom)) return choices;
		choices = new TreeMap<>();
		loadedFrom = lodRoot;
		Path file = lodRoot.resolve(FILE);
		try {
			// A missing file or one of 1 MiB (1048576 bytes) or more leaves the map empty, as does
			// a read failure, since readAllLines gives no partial list.
			if (Files.isRegularFile(file) && Files.size(file) < 1 << 20) {
				for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
					Matcher match = LINE.matcher(line.trim());
					if (match.matches()) choices.put(match.group(1), match.group(2));
				}
			}
		} catch (IOException failure) {
			ShadersCompanion.LOGGER.warn("Shaders Companion far terrain: reading {} failed: {}", file, failure.toString());
		}
		return choices;
	}
}
