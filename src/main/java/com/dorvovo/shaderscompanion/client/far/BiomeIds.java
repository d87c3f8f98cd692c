/*
 * Maps biome holders to small integer ids through their names, with id 0 for holders that yield an
 * empty name. An id is a position in names: load restores a saved list, id appends new names, and
 * unsaved with markSaved let a caller append only the newly added names to that saved list.
 */
package com.dorvovo.shaderscompanion.client.far;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Interns biome identifiers as small ids. Id 0 is unknown.
 */
final class BiomeIds {
	static final int UNKNOWN = 0;

	/**
	 * Cached per holder by reference; -1 means not seen yet.
	 */
	private final Reference2IntOpenHashMap<Holder<Biome>> byHolder = new Reference2IntOpenHashMap<>();
	private final Object2IntOpenHashMap<String> byName = new Object2IntOpenHashMap<>();
	private final List<String> names = new ArrayList<>();
	/** Names below this index are already saved. */
	private int saved;
	/**
	 * The names list as of the last new id, for lock-free readers.
	 * Consumers must ignore ids past its end.
	 */
	private volatile String[] published = {""};

	BiomeIds() {
		this.byHolder.defaultReturnValue(-1);
		this.byName.defaultReturnValue(-1);
		this.names.add("");
	}

	/** Adopts saved ids; line 0 stands for the unknown id and is skipped. */
	void load(List<String> loaded) {
		// Starting at 1 keeps id i equal to line i only when load runs before any id is handed
		// out; blank or repeated lines still take a slot, and byName keeps the first id of a
		// repeated name.
		for (int i = 1; i < loaded.size(); i++) {
			String name = loaded.get(i);
			this.names.add(name);

			if (!name.isEmpty() && !this.byName.containsKey(name)) {
				this.byName.put(name, i);
			}
		}

		// Everything already saved.
		this.saved = loaded.size();
		this.published = this.names.toArray(new String[0]);
	}

	int id(Holder<Biome> biome) {
		int cached = this.byHolder.getInt(biome);

		if (cached >= 0) {
			return cached;
		}

		String name = biome.m_203543_().map(key -> key.m_135782_().toString()).orElse("");

		// The empty-name result is cached too, so later lookups of this holder skip the name work.
		if (name.isEmpty()) {
			this.byHolder.put(biome, UNKNOWN);
			return UNKNOWN;
		}

		int id = this.byName.getInt(name);

		if (id < 0) {
			// A new id is the next list position, and published is replaced by a fresh copy rather
			// than grown in place.
			id = this.names.size();
			this.names.add(name);
			this.byName.put(name, id);
			this.published = this.names.toArray(new String[0]);
		}

		this.byHolder.put(biome, id);
		return id;
	}

	String name(int id) {
		return id > 0 && id < this.names.size() ? this.names.get(id) : "";
	}

	int size() {
		return this.names.size();
	}

	/**
	 * Names by id, where index 0 is unknown. Swapped atomically on each new id, so it
	 * can be read lock-free; it is a snapshot, ids past its end must be ignored.
	 */
	String[] published() {
		return this.published;
	}

	/** The names not yet saved, in id order. */
	List<String> unsaved() {
		List<String> result = new ArrayList<>();

		for (int i = this.saved; i < this.names.size(); i++) {
			result.add(i == UNKNOWN ? "#unknown" : this.names.get(i));
		}

		return result;
	}

	void markSaved(int count) {
		// count is the number of unsaved entries just written, so the next unsaved starts after
		// them.
		this.saved += count;
	}
}
