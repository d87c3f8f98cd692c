/*
 * Maps block states to dense int ids by reference, and keeps a state array for the reverse lookup,
 * with id 0 reserved and id 1 shared by air. load has to come before id appends anything, because
 * it resets count to the number of saved lines. After that, id appends new states, and unsaved and
 * markSaved track which ids still need writing, so the lines stay in id order.
 */
package com.dorvovo.shaderscompanion.client.far;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gives every block state a small integer id. Ids saved by earlier loads are read back first, so they
 * keep their meaning; new states are appended. Id 0 is unknown, id 1 is air.
 */
final class StateIds {
	static final int UNKNOWN = 0;
	static final int AIR = 1;

	/**
	 * Keyed by reference; absent states answer -1, as set in the constructor.
	 */
	private final Reference2IntOpenHashMap<BlockState> ids = new Reference2IntOpenHashMap<>();
	/**
	 * Starts at 256 slots and is replaced by a larger copy, never grown in place.
	 */
	private volatile BlockState[] states = new BlockState[256];
	private volatile int count = 2;
	private int saved;

	/** Lines the loader could not turn back into a state. Their ids stay taken, holding no state. */
	int unparsed;

	StateIds() {
		ids.defaultReturnValue(-1);
		// All three states put here map to AIR, but only the first is stored at that id and
		// returned by state(AIR).
		states[AIR] = Blocks.f_50016_.m_49966_();
		ids.put(Blocks.f_50016_.m_49966_(), AIR);
		ids.put(Blocks.f_50627_.m_49966_(), AIR);
		ids.put(Blocks.f_50626_.m_49966_(), AIR);
	}

	/** The saved states, one a line, each at the id of its line. */
	void load(List<String> lines) {
		// The array and then the count are published last, so readers never see an id above the count.
		BlockState[] array = states;
		int n = Math.max(2, lines.size());
		if (array.length < n) {
			// Rounded up to a power of two: 300 lines give highestOneBit(299) << 1 = 512 slots.
			array = Arrays.copyOf(array, Integer.highestOneBit(n - 1) << 1);
		}
		for (int id = 2; id < lines.size(); id++) {
			BlockState state = null;
			try {
				state = BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), lines.get(id), false).f_234748_();
			} catch (Exception e) {
				unparsed++;
			}
			array[id] = state;
			if (state != null && !ids.containsKey(state)) {
				ids.put(state, id);
			}
		}
		states = array;
		count = n;
		saved = lines.size();
	}

	int id(BlockState state) {
		int id = ids.getInt(state);
		if (id >= 0) {
			return id;
		}
		// Every air state shares the air id.
		if (state.m_60795_()) {
			ids.put(state, AIR);
			return AIR;
		}
		id = count;
		BlockState[] array = states;
		// Grown when full; the count is published last.
		if (id == array.length) {
			// Doubling: at count 256 with 256 slots, the array becomes 512 slots and the new state
			// takes id 256.
			array = Arrays.copyOf(array, array.length * 2);
		}
		array[id] = state;
		states = array;
		ids.put(state, id);
		count = id + 1;
		return id;
	}

	BlockState state(int id) {
		// The counter is published last, so every slot below it reads its value.
		int assigned = count;
		BlockState[] array = states;
		// Id 0 and ids not yet assigned read null.
		return id > 0 && id < assigned ? array[id] : null;
	}

	int size() { return count; }

	/**
	 * The lines for the ids added since the last save, in the format {@link #load} reads.
	 */
	List<String> unsaved() {
		List<String> lines = new ArrayList<>();
		int n = count;
		for (int id = saved; id < n; id++) {
			// Ids 0 and 1 appear only when nothing has been saved yet.
			lines.add(id == UNKNOWN ? "#unknown" : id == AIR ? "minecraft:air" : BlockStateParser.m_116769_(states[id]));
		}
		return lines;
	}

	/**
	 * Advances by the number of lines written, so those ids are not returned again by unsaved.
	 */
	void markSaved(int lines) { saved += lines; }
}
