/*
 * Keeps a per-cell cap on block and sky light around closed doors and applies it to light reads
 * while both switches are on. The block and section hooks queue sections, and tick scans up to 512
 * of them for closed doors. Once changes settle, tick runs a pass. A pass groups nearby doors,
 * re-floods only the groups near changed sections, merges their cells and publishes fresh maps by
 * swapping volatile references. It then asks the renderer to rebuild every section whose capped
 * light differs.
 */
package com.dorvovo.shaderscompanion.client;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Works out how much darker cells stay when closed doors keep light out, and caps the
 * light engine's readings in those cells. Runs while the light leak fix and the pack's
 * option are both on.
 */
public final class DoorLight
{
	/**
	 * Cached once, so the flood loops don't allocate a new values() array at every step.
	 */
	private static final Direction[] DIRECTIONS = Direction.values();

	/**
	 * The shared empty map published when nothing is capped; it is never written to.
	 */
	private static final Long2ByteOpenHashMap NONE = cellMap(0);
	/**
	 * Maps a cell to its packed cap, sky in bits 4-7 and block in bits 0-3. publish replaces the
	 * whole map and the shown code never changes a map after publishing it.
	 */
	private static volatile Long2ByteOpenHashMap cells = NONE;
	private static volatile LongOpenHashSet cellSections = new LongOpenHashSet();
	private static volatile LongOpenHashSet closedDoors = new LongOpenHashSet();
	/**
	 * While true, engineLight passes readings through uncapped; work sets it so its own reads see
	 * the engine's values, not the caps.
	 */
	public static boolean raw;

	static final String OPTION = "COMPANION_DOOR_LIGHT";

	/**
	 * The world being tracked; null while the feature is off, which makes the hooks and most of
	 * tick return at once.
	 */
	private static ClientLevel level;
	/**
	 * Compared by identity in engineLight, so only these two engines are capped.
	 */
	private static Object blockEngine;
	private static Object skyEngine;

	/**
	 * Section key to the closed doors its latest scan found; sections without any closed door have
	 * no entry.
	 */
	private static final Long2ObjectOpenHashMap<LongOpenHashSet> doorsBySection = new Long2ObjectOpenHashMap<>();
	/**
	 * A linked set, so a section changed many times is queued once and sections are scanned in the
	 * order they were first queued.
	 */
	private static final LongLinkedOpenHashSet toScan = new LongLinkedOpenHashSet();
	/**
	 * Sections changed since the last pass; an unchanged group is re-flooded only if its widened
	 * box touches one of these.
	 */
	private static final LongOpenHashSet changed = new LongOpenHashSet();
	private static long ticks;
	private static boolean leakFixBefore;
	/**
	 * Tick of the first change since the last pass, or -1 when nothing is pending; lastChange
	 * works the same way for the latest one.
	 */
	private static long firstChange = -1;
	private static long lastChange = -1;

	/**
	 * Groups from the last pass with their cells, kept so unchanged groups can reuse them.
	 */
	private static List<Group> groups = List.of();
	/**
	 * Caches isDoorBlock per block, so the registry lookup and name checks run once per block
	 * type.
	 */
	private static final Map<Block, Boolean> doorBlocks = new IdentityHashMap<>();
	/**
	 * Scratch positions that avoid allocation; each lookup overwrites them, so a value read from
	 * one must be used before the next lookup.
	 */
	private static final BlockPos.MutableBlockPos from = new BlockPos.MutableBlockPos();
	private static final BlockPos.MutableBlockPos to = new BlockPos.MutableBlockPos();

	private static String status = "no closed doors";

	/** A set of doors, and the cells they light. */
	private static final class Group
	{
		/**
		 * Sorted in the constructor, so two groups with the same doors compare equal with
		 * Arrays.equals in pass.
		 */
		final long[] doors;
		final int minX, minY, minZ, maxX, maxY, maxZ;
		Long2ByteOpenHashMap cells;

		Group(final long[] doors)
		{
			// Sorts the caller's array in place and keeps it rather than a copy.
			Arrays.sort(doors);
			this.doors = doors;
			int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
			int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
			for (final long door : doors)
			{
				x0 = Math.min(x0, BlockPos.m_121983_(door));
				y0 = Math.min(y0, BlockPos.m_122008_(door));
				z0 = Math.min(z0, BlockPos.m_122015_(door));
				x1 = Math.max(x1, BlockPos.m_121983_(door));
				y1 = Math.max(y1, BlockPos.m_122008_(door));
				z1 = Math.max(z1, BlockPos.m_122015_(door));
			}
			// Widens the box by 16 on every side; for doors at x 10 and 20 it runs from -6 to 36.
			this.minX = x0 - 16;
			this.minY = y0 - 16;
			this.minZ = z0 - 16;
			this.maxX = x1 + 16;
			this.maxY = y1 + 16;
			this.maxZ = z1 + 16;
		}

		/**
		 * Shifting a section coordinate left by 4 gives its lowest block, so section x 2 covers
		 * blocks 32 to 47 and touches a box whose maxX is 36.
		 */
		boolean touches(final LongOpenHashSet sections)
		{
			for (final LongIterator it = sections.iterator(); it.hasNext();)
			{
				final long section = it.nextLong();
				final int x = SectionPos.m_123213_(section) << 4, y = SectionPos.m_123225_(section) << 4, z = SectionPos.m_123230_(section) << 4;
				if (x + 15 >= this.minX && x <= this.maxX
						&& y + 15 >= this.minY && y <= this.maxY
						&& z + 15 >= this.minZ && z <= this.maxZ) return true;
			}
			return false;
		}
	}

	private DoorLight()
	{
	}

	/**
	 * Missing keys answer -1, which light and get use to tell an uncapped cell from a cap of 0.
	 */
	private static Long2ByteOpenHashMap cellMap(final int size)
	{
		final Long2ByteOpenHashMap map = new Long2ByteOpenHashMap(size);
		map.defaultReturnValue((byte) -1);
		return map;
	}

	public static boolean any()
	{
		return !cells.isEmpty();
	}

	/**
	 * Returns the live map as an opaque object; since maps are replaced rather than edited, the
	 * holder keeps a fixed view.
	 */
	public static Object snapshot()
	{
		return cells;
	}

	public static boolean hasSection(final long section)
	{
		return cellSections.contains(section);
	}

	public static boolean closedDoorAt(final long pos)
	{
		return closedDoors.contains(pos);
	}

	/** What the cell gets from its surroundings, never more than the doors let in. */
	public static int light(final LightLayer engine, final long pos, final int surrounding)
	{
		final int packed = cells.get(pos);
		if (packed == -1) return surrounding;
		return Math.min(surrounding, engine == LightLayer.SKY ? packed >> 4 & 0xF : packed & 0xF);
	}

	/** Caps a light engine's reading, unless raw reads are on. */
	public static int engineLight(final Object engine, final BlockPos pos, final int surrounding)
	{
		// Returns early when nothing is capped, so the common case costs no map lookup.
		if (DoorLight.raw || cells.isEmpty()) return surrounding;
		if (engine == DoorLight.blockEngine) return DoorLight.light(LightLayer.BLOCK, pos.m_121878_(), surrounding);
		if (engine == DoorLight.skyEngine) return DoorLight.light(LightLayer.SKY, pos.m_121878_(), surrounding);
		return surrounding;
	}

	public static void sectionChanged(final int x, final int y, final int z)
	{
		if (DoorLight.level == null) return;
		final long section = SectionPos.m_123209_(x, y, z);
		DoorLight.toScan.add(section);
		DoorLight.changed.add(section);
		DoorLight.noteChange();
	}

	/**
	 * Only a door appearing, vanishing or changing state queues a rescan; any other change still
	 * marks the section, so nearby groups get re-flooded.
	 */
	public static void blockChanged(final BlockPos pos, final BlockState oldState, final BlockState newState)
	{
		if (DoorLight.level == null) return;
		final long section = SectionPos.m_175568_(pos);
		if (isDoor(oldState) || isDoor(newState)) DoorLight.toScan.add(section);
		DoorLight.changed.add(section);
		DoorLight.noteChange();
	}

	private static void noteChange()
	{
		if (DoorLight.firstChange < 0) DoorLight.firstChange = DoorLight.ticks;
		DoorLight.lastChange = DoorLight.ticks;
	}

	static void tick(final Minecraft mc)
	{
		DoorLight.ticks++;
		final boolean leakFix = LightLeaks.active;
		// The current world is wanted only while the leak fix and the pack option are both on.
		final ClientLevel wanted = leakFix && PackOptions.on(DoorLight.OPTION) ? mc.f_91073_ : null;
		final boolean leakFixChanged = leakFix != DoorLight.leakFixBefore;
		DoorLight.leakFixBefore = leakFix;
		if (wanted != DoorLight.level)
		{
			// Applies only when the feature is turned off in the same world with the leak fix
			// unchanged; it rebuilds the sections around the old caps and doors so the darkening
			// disappears from the screen.
			if (wanted == null && DoorLight.level != null && DoorLight.level == mc.f_91073_ && !leakFixChanged)
			{
				/* switched off in the same world: rebuild the sections that showed darkened light */
				final LongOpenHashSet rebuild = new LongOpenHashSet();
				for (final LongIterator it = DoorLight.cells.keySet().iterator(); it.hasNext();)
					markAround(rebuild, it.nextLong());
				for (final LongIterator it = DoorLight.closedDoors.iterator(); it.hasNext();)
					markAround(rebuild, it.nextLong());
				for (final LongIterator it = rebuild.iterator(); it.hasNext();)
				{
					final long section = it.nextLong();
					mc.f_91060_.m_109770_(SectionPos.m_123213_(section), SectionPos.m_123225_(section), SectionPos.m_123230_(section));
				}
			}
			// Any change of world or switch drops all state and publishes empty maps before the
			// new world is taken up.
			DoorLight.level = wanted;
			DoorLight.doorsBySection.clear();
			DoorLight.toScan.clear();
			DoorLight.changed.clear();
			DoorLight.groups = List.of();
			DoorLight.publish(NONE, new LongOpenHashSet(), new LongOpenHashSet());
			DoorLight.lastChange = -1;
			DoorLight.firstChange = -1;
			DoorLight.blockEngine = null;
			DoorLight.skyEngine = null;
			DoorLight.status = "no closed doors";
			if (DoorLight.level != null)
			{
				// Engines are fetched after the reset, so engineLight compares against the new
				// world's engines.
				DoorLight.blockEngine = DoorLight.level.m_5518_().m_75814_(LightLayer.BLOCK);
				DoorLight.skyEngine = DoorLight.level.m_5518_().m_75814_(LightLayer.SKY);
				scanLoaded(mc);
			}
			// Returns here, so scanning of the newly queued sections starts on the next tick.
			return;
		}
		if (DoorLight.level == null) return;

		// Scans at most 512 sections a tick, spreading a full rescan over several ticks.
		for (int budget = 512; budget > 0 && !DoorLight.toScan.isEmpty(); budget--)
			scan(DoorLight.toScan.removeFirstLong());

		if (DoorLight.firstChange < 0) return;
		// A pass waits until the queue is empty and then runs after 3 quiet ticks, or 20 ticks
		// after the first change even if changes keep coming.
		if (DoorLight.toScan.isEmpty() && (DoorLight.ticks - DoorLight.lastChange >= 3
				|| DoorLight.ticks - DoorLight.firstChange >= 20)) pass(mc);
	}

	/** Queues every non-empty loaded section within render distance for a scan. */
	private static void scanLoaded(final Minecraft mc)
	{
		final int radius = mc.f_91066_.m_193772_() + 1;
		final SectionPos centre = SectionPos.m_123199_(mc.f_91074_ != null ? mc.f_91074_.m_20183_() : mc.f_91063_.m_109153_().m_90588_());
		for (int x = centre.m_123170_() - radius; x <= centre.m_123170_() + radius; x++)
			for (int z = centre.m_123222_() - radius; z <= centre.m_123222_() + radius; z++)
			{
				final LevelChunk chunk = DoorLight.level.m_7726_().m_62227_(x, z, false);
				if (chunk == null) continue;
				final LevelChunkSection[] sections = chunk.m_7103_();
				for (int i = 0; i < sections.length; i++)
					if (!sections[i].m_188008_()) DoorLight.toScan.add(SectionPos.m_123209_(x, DoorLight.level.m_151568_(i), z));
			}
		// Starts the change timer, so a pass follows once the queue drains even if no door turns
		// up.
		DoorLight.noteChange();
	}

	/** what closed doors one section holds, and whether that differs from last time. */
	private static void scan(final long key)
	{
		final int sx = SectionPos.m_123213_(key), sy = SectionPos.m_123225_(key), sz = SectionPos.m_123230_(key);
		LongOpenHashSet found = null;
		final LevelChunk chunk = DoorLight.level.m_7726_().m_62227_(sx, sz, false);
		// Indexes outside the chunk's section array count as holding no doors.
		final int index = DoorLight.level.m_151566_(sy);
		if (chunk != null && index >= 0 && index < chunk.m_7103_().length)
		{
			final LevelChunkSection section = chunk.m_183278_(index);
			// Skips walking all 4096 cells when the section's check with isDoor fails.
			if (!section.m_188008_() && section.m_63002_(DoorLight::isDoor)) for (int i = 0; i < 4096; i++)
			{
				// Unpacks i with x in bits 0-3, z in 4-7 and y in 8-11; i = 291 gives x 3, z 2, y
				// 1.
				final int x = i & 15, z = i >> 4 & 15, y = i >> 8;
				if (isClosedDoor(section.m_62982_(x, y, z)))
				{
					if (found == null) found = new LongOpenHashSet();
					found.add(BlockPos.m_121882_((sx << 4) + x, (sy << 4) + y, (sz << 4) + z));
				}
			}
		}
		final LongOpenHashSet before = found == null ? DoorLight.doorsBySection.remove(key) : DoorLight.doorsBySection.put(key, found);
		// Flags a change when the set appears, vanishes or differs; a doorless section that had no
		// entry yields null twice and isn't flagged.
		if (before == null ? found != null : !before.equals(found))
		{
			DoorLight.changed.add(key);
			DoorLight.noteChange();
		}
	}

	/** A door is a block with an open property that is a door, a trapdoor or named like one; glass, windows, screens, bars and mesh are not. */
	static boolean isDoor(final BlockState state)
	{
		return DoorLight.doorBlocks.computeIfAbsent(state.m_60734_(), DoorLight::isDoorBlock);
	}

	private static boolean isDoorBlock(final Block block)
	{
		final BlockState state = block.m_49966_();
		// Blocks whose default state lacks the open property are never doors, whatever their name.
		if (!state.m_61138_(BlockStateProperties.f_61446_)) return false;
		final String path = BuiltInRegistries.f_256975_.m_7981_(block).m_135815_();
		if (!(block instanceof DoorBlock) && !(block instanceof TrapDoorBlock) && !path.contains("door")) return false;
		final SoundType sound = state.m_60827_();
		// Blocks with this one sound type are refused as well.
		if (sound == SoundType.f_56744_) return false;
		return !path.contains("glass") && !path.contains("window") && !path.contains("screen")
				&& !path.contains("bars") && !path.contains("mesh");
	}

	/** a door whose open property is false. */
	private static boolean isClosedDoor(final BlockState state)
	{
		return isDoor(state) && !state.m_61143_(BlockStateProperties.f_61446_);
	}

	private static void pass(final Minecraft mc)
	{
		final long start = System.nanoTime();
		// Drops sections whose chunk column fails the level's check, so their doors stop counting.
		DoorLight.doorsBySection.keySet().removeIf(key -> !DoorLight.level.m_7232_(SectionPos.m_123213_(key), SectionPos.m_123230_(key)));

		final LongOpenHashSet allDoors = new LongOpenHashSet();
		for (final LongOpenHashSet doors : DoorLight.doorsBySection.values()) allDoors.addAll(doors);

		final List<Group> next = new ArrayList<>();
		int worked = 0;
		// A group reuses old cells only if an old group has exactly the same sorted doors and no
		// changed section lies within its box.
		for (final long[] doors : group(allDoors))
		{
			final Group group = new Group(doors);
			Group old = null;
			for (final Group candidate : DoorLight.groups)
				if (Arrays.equals(candidate.doors, group.doors))
				{
					old = candidate;
					break;
				}
			if (old == null || old.touches(DoorLight.changed))
			{
				// Floods against every door, so doors of other groups still block light.
				group.cells = work(group.doors, allDoors);
				worked++;
			}
			else
			{
				group.cells = old.cells;
			}
			next.add(group);
		}
		DoorLight.groups = next;

		int size = 0;
		for (final Group group : next) size += group.cells.size();
		final Long2ByteOpenHashMap merged = cellMap(size);
		final LongOpenHashSet sections = new LongOpenHashSet();
		for (final Group group : next)
			for (final ObjectIterator<Long2ByteMap.Entry> it = group.cells.long2ByteEntrySet().iterator(); it.hasNext();)
			{
				final Long2ByteMap.Entry entry = it.next();
				// Groups may share cells; a later group's value replaces an earlier one for the
				// same cell.
				merged.put(entry.getLongKey(), entry.getByteValue());
				sections.add(SectionPos.m_123235_(entry.getLongKey()));
			}

		final Long2ByteOpenHashMap old = DoorLight.cells;
		final LongOpenHashSet rebuild = new LongOpenHashSet();
		for (final ObjectIterator<Long2ByteMap.Entry> it = merged.long2ByteEntrySet().iterator(); it.hasNext();)
		{
			final Long2ByteMap.Entry entry = it.next();
			// Cells whose cap changed or appeared need their surrounding sections rebuilt, and so
			// do cells that lost their cap in the next loop.
			if (old.get(entry.getLongKey()) != entry.getByteValue()) markAround(rebuild, entry.getLongKey());
		}
		for (final ObjectIterator<Long2ByteMap.Entry> it = old.long2ByteEntrySet().iterator(); it.hasNext();)
		{
			final Long2ByteMap.Entry entry = it.next();
			if (!merged.containsKey(entry.getLongKey())) markAround(rebuild, entry.getLongKey());
		}
		final LongOpenHashSet oldDoors = DoorLight.closedDoors;
		// Doors that closed, or opened or vanished in the loop after this, also change what
		// renders nearby.
		for (final LongIterator it = allDoors.iterator(); it.hasNext();)
		{
			final long door = it.nextLong();
			if (oldDoors.contains(door)) continue;
			markAround(rebuild, door);
		}
		for (final LongIterator it = oldDoors.iterator(); it.hasNext();)
		{
			final long door = it.nextLong();
			if (allDoors.contains(door)) continue;
			markAround(rebuild, door);
		}
		// The new maps go in before the rebuilds are requested.
		publish(merged, sections, allDoors);
		for (final LongIterator it = rebuild.iterator(); it.hasNext();)
		{
			final long section = it.nextLong();
			mc.f_91060_.m_109770_(SectionPos.m_123213_(section), SectionPos.m_123225_(section), SectionPos.m_123230_(section));
		}
		// Resets change tracking, so the next pass waits for fresh changes.
		DoorLight.changed.clear();
		DoorLight.lastChange = -1;
		DoorLight.firstChange = -1;
		DoorLight.status = String.format("%d closed doors in %d groups, %d cells kept darker; last pass %d groups worked out in %.1f ms, %d sections rebuilt",
				allDoors.size(), next.size(), merged.size(), worked, (System.nanoTime() - start) / 1.0e6, rebuild.size());
	}

	/** Marks the old and the new sections for the lattice, then swaps the new maps in. */
	private static void publish(final Long2ByteOpenHashMap cells, final LongOpenHashSet sections, final LongOpenHashSet closedDoors)
	{
		// Marks both old and new sections, so sections losing caps are updated as well as those
		// gaining them.
		for (final LongIterator it = DoorLight.cellSections.iterator(); it.hasNext();)
		{
			final long section = it.nextLong();
			Lattice.markSection(SectionPos.m_123213_(section), SectionPos.m_123225_(section), SectionPos.m_123230_(section));
		}
		for (final LongIterator it = sections.iterator(); it.hasNext();)
		{
			final long section = it.nextLong();
			Lattice.markSection(SectionPos.m_123213_(section), SectionPos.m_123225_(section), SectionPos.m_123230_(section));
		}
		DoorLight.cellSections = sections;
		DoorLight.closedDoors = closedDoors;
		// cells is written last; a reader that reads cells first and then the other two sees sets
		// at least as new.
		DoorLight.cells = cells;
	}

	/**
	 * Addition binds tighter than the shift, so x + dx >> 4 is (x + dx) >> 4. A block at x 16
	 * reaches sections 0 and 1, while an inner block yields one section eight times, which the set
	 * collapses.
	 */
	private static void markAround(final LongOpenHashSet sections, final long pos)
	{
		final int x = BlockPos.m_121983_(pos), y = BlockPos.m_122008_(pos), z = BlockPos.m_122015_(pos);
		/* the sections of the eight diagonal neighbours, covering any section border next to the block */
		for (int dx = -1; dx <= 1; dx += 2)
			for (int dy = -1; dy <= 1; dy += 2)
				for (int dz = -1; dz <= 1; dz += 2)
					sections.add(SectionPos.m_123209_(x + dx >> 4, y + dy >> 4, z + dz >> 4));
	}

	/**
	 * Joins doors that lie within 30 blocks of each other on every axis into groups,
	 * by union-find over 32-block buckets.
	 */
	private static List<long[]> group(final LongOpenHashSet doors)
	{
		final long[] all = doors.toLongArray();
		final int[] parent = new int[all.length];
		for (int i = 0; i < parent.length; i++) parent[i] = i;

		/* 32-block buckets: any door within 30 blocks lies in this or a neighbouring bucket */
		final Long2ObjectOpenHashMap<LongArrayList> buckets = new Long2ObjectOpenHashMap<>();
		// Stores door indexes as longs in buckets of 32 blocks per axis.
		for (int i = 0; i < all.length; i++)
			buckets.computeIfAbsent(bucket(BlockPos.m_121983_(all[i]) >> 5, BlockPos.m_122008_(all[i]) >> 5, BlockPos.m_122015_(all[i]) >> 5), key -> new LongArrayList()).add(i);
		for (int i = 0; i < all.length; i++)
		{
			final int x = BlockPos.m_121983_(all[i]), y = BlockPos.m_122008_(all[i]), z = BlockPos.m_122015_(all[i]);
			// Buckets are wider than 30 blocks, so the 27 buckets around a door hold every door
			// close enough to join.
			for (int bx = (x >> 5) - 1; bx <= (x >> 5) + 1; bx++)
				for (int by = (y >> 5) - 1; by <= (y >> 5) + 1; by++)
					for (int bz = (z >> 5) - 1; bz <= (z >> 5) + 1; bz++)
					{
						final LongArrayList bucket = buckets.get(bucket(bx, by, bz));
						if (bucket == null) continue;
						for (int b = 0; b < bucket.size(); b++)
						{
							final int j = (int) bucket.getLong(b);
							// Skips j <= i, so each pair is tested once and a door is never joined
							// with itself.
							if (j <= i) continue;
							if (Math.abs(BlockPos.m_121983_(all[j]) - x) > 30 || Math.abs(BlockPos.m_122008_(all[j]) - y) > 30
									|| Math.abs(BlockPos.m_122015_(all[j]) - z) > 30) continue;
							// Joining roots makes groups transitive: doors 25 blocks apart in a
							// chain of three join even though the ends are 50 apart.
							parent[find(parent, i)] = find(parent, j);
						}
					}
		}

		final Map<Integer, LongArrayList> joined = new HashMap<>();
		for (int i = 0; i < all.length; i++)
			joined.computeIfAbsent(find(parent, i), key -> new LongArrayList()).add(all[i]);
		final List<long[]> result = new ArrayList<>();
		for (final LongArrayList list : joined.values()) result.add(list.toLongArray());
		return result;
	}

	/** Packs bucket coordinates into one key, 21 bits apiece. */
	private static long bucket(final int x, final int y, final int z)
	{
		// Masking keeps 21 low bits, so bucket -1 packs as 0x1FFFFF and negative buckets stay
		// distinct from positive ones in range.
		return (long) (x & 0x1FFFFF) << 42 | (long) (y & 0x1FFFFF) << 21 | z & 0x1FFFFF;
	}

	/**
	 * Path halving: each step points a node at its grandparent, shortening later searches.
	 */
	private static int find(final int[] parent, int i)
	{
		while (parent[i] != i)
		{
			parent[i] = parent[parent[i]];
			i = parent[i];
		}
		return i;
	}

	/**
	 * Floods a group's doors closed and keeps the cells that end up darker than the engine
	 * says, packed as sky in the high and block light in the low four bits. Raw engine reads
	 * are on meanwhile.
	 */
	private static Long2ByteOpenHashMap work(final long[] doors, final LongOpenHashSet allDoors)
	{
		DoorLight.raw = true;
		try
		{
			final Long2ByteOpenHashMap block = flood(doors, allDoors, LightLayer.BLOCK);
			// Sky is flooded only when the level's dimension check holds; otherwise the sky map
			// stays empty and sky caps stay 0.
			final Long2ByteOpenHashMap sky = DoorLight.level.m_6042_().f_223549_()
					? flood(doors, allDoors, LightLayer.SKY) : cellMap(0);

			/* a door cell gets no more than the cell it faces (above or below for a trapdoor) */
			for (final long door : doors)
			{
				final BlockState state = DoorLight.level.m_8055_(DoorLight.from.m_122188_(door));
				Direction facing = null;
				if (state.m_60734_() instanceof DoorBlock) facing = state.m_61143_(DoorBlock.f_52726_);
				else if (state.m_60734_() instanceof TrapDoorBlock)
					facing = state.m_61143_(TrapDoorBlock.f_57515_) == Half.BOTTOM ? Direction.UP : Direction.DOWN;
				if (facing == null) continue;
				final long side = BlockPos.m_121915_(door, facing);
				// Skips a door that faces another door, since flood treats doors as walls and has
				// no light for that cell.
				if (allDoors.contains(side)) continue;
				// The door cell takes the lower of its own engine value and the flooded value of
				// the cell it faces.
				block.put(door, (byte) Math.min(base(LightLayer.BLOCK, door), get(block, LightLayer.BLOCK, side)));
				if (DoorLight.level.m_6042_().f_223549_())
					sky.put(door, (byte) Math.min(base(LightLayer.SKY, door), get(sky, LightLayer.SKY, side)));
			}

			final LongOpenHashSet touched = new LongOpenHashSet(block.keySet());
			touched.addAll(sky.keySet());
			final Long2ByteOpenHashMap result = cellMap(touched.size());
			for (final LongIterator it = touched.iterator(); it.hasNext();)
			{
				final long pos = it.nextLong();
				final int baseBlock = base(LightLayer.BLOCK, pos);
				final int baseSky = DoorLight.level.m_6042_().f_223549_() ? base(LightLayer.SKY, pos) : 0;
				final int newBlock = Math.min(baseBlock, get(block, LightLayer.BLOCK, pos));
				final int newSky = DoorLight.level.m_6042_().f_223549_() ? Math.min(baseSky, get(sky, LightLayer.SKY, pos)) : 0;
				// Drops cells no darker on either layer. With base block 12 flooded to 7 and sky
				// unchanged at 9, it stores 9 << 4 | 7.
				if (newBlock >= baseBlock && newSky >= baseSky) continue;
				result.put(pos, (byte) (newSky << 4 | newBlock));
			}
			return result;
		}
		finally
		{
			// Clears raw even when a flood throws, so readings aren't left uncapped.
			DoorLight.raw = false;
		}
	}

	/** Clears the light that came through the doors, then spreads back what still reaches those cells from elsewhere. */
	private static Long2ByteOpenHashMap flood(final long[] doors, final LongOpenHashSet allDoors, final LightLayer engine)
	{
		final Long2ByteOpenHashMap light = cellMap(256);

		/* darker: cells to clear, with the light they had; brighter: cells to spread light from again */
		final LongArrayFIFOQueue darker = new LongArrayFIFOQueue();
		final IntArrayFIFOQueue darkerLevels = new IntArrayFIFOQueue();
		final LongArrayFIFOQueue brighter = new LongArrayFIFOQueue();

		for (final long door : doors)
		{
			final int value = base(engine, door);
			// Doors with no light seed nothing to clear.
			if (value <= 0) continue;
			darker.enqueue(door);
			darkerLevels.enqueue(value);
		}

		while (!darker.isEmpty())
		{
			final long pos = darker.dequeueLong();
			final int value = darkerLevels.dequeueInt();
			for (final Direction direction : DIRECTIONS)
			{
				final long next = BlockPos.m_121915_(pos, direction);
				// Other doors and cells that fail loaded are never entered, so they act as walls.
				if (allDoors.contains(next) || !loaded(next)) continue;
				final int nextValue = get(light, engine, next);
				// A 0 reading also means a cell that was already cleared, so no cell is cleared
				// twice.
				if (nextValue == 0) continue;
				// Full skylight falling straight down is cleared even at an equal level, because
				// it arrives undimmed from above.
				final boolean skyFall = engine == LightLayer.SKY && direction == Direction.DOWN && value == 15 && nextValue == 15;
				if (nextValue >= value && !skyFall)
				{
					/* lit from elsewhere: spread again from here */
					brighter.enqueue(next);
				}
				else
				{
					if (!passes(pos, next, direction)) continue;
					final int emission = engine == LightLayer.BLOCK
							? DoorLight.level.m_8055_(DoorLight.to.m_122188_(next)).getLightEmission(DoorLight.level, DoorLight.to) : 0;
					// A cleared cell keeps only its own emission, which is spread again in the
					// next loop.
					light.put(next, (byte) emission);
					darker.enqueue(next);
					// Queued with its old level, so its neighbours are compared against what it
					// used to have.
					darkerLevels.enqueue(nextValue);
					if (emission > 0) brighter.enqueue(next);
				}
			}
		}

		/* light spreads back, losing at least one level a block; full skylight falls straight down undimmed */
		while (!brighter.isEmpty())
		{
			final long pos = brighter.dequeueLong();
			final int value = get(light, engine, pos);
			// A value of 1 or less would reach 0 in the next cell, so it isn't spread.
			if (value <= 1) continue;
			for (final Direction direction : DIRECTIONS)
			{
				final long next = BlockPos.m_121915_(pos, direction);
				if (allDoors.contains(next) || !loaded(next)) continue;
				final BlockState state = DoorLight.level.m_8055_(DoorLight.to.m_122188_(next));
				final int lightBlock = state.m_60739_(DoorLight.level, DoorLight.to);
				final int nextValue;
				if (engine == LightLayer.SKY && direction == Direction.DOWN && value == 15 && lightBlock == 0) nextValue = 15;
				else nextValue = value - Math.max(1, lightBlock);
				// Only raises a cell, which ends the spreading once no neighbour gains.
				if (nextValue <= 0 || nextValue <= get(light, engine, next)) continue;
				if (!passes(pos, next, direction)) continue;
				light.put(next, (byte) nextValue);
				brighter.enqueue(next);
			}
		}
		return light;
	}

	/** An untouched cell shows what the engine gives it. */
	private static int get(final Long2ByteOpenHashMap light, final LightLayer engine, final long pos)
	{
		final byte value = light.get(pos);
		return value >= 0 ? value : base(engine, pos);
	}

	/**
	 * Overwrites to, so callers that need to after this call must set it again, as passes does.
	 */
	private static int base(final LightLayer engine, final long pos)
	{
		return DoorLight.level.m_45517_(engine, DoorLight.to.m_122188_(pos));
	}

	private static boolean loaded(final long pos)
	{
		final int y = BlockPos.m_122008_(pos);
		// Cells failing either the height check or the chunk check are treated by flood as walls.
		return !DoorLight.level.m_151562_(y) && DoorLight.level.m_7232_(BlockPos.m_121983_(pos) >> 4, BlockPos.m_122015_(pos) >> 4);
	}

	/**
	 * If the shapes of the both sides meet, no light will pass; otherwise, light will pass
	 */
	private static boolean passes(final long pos, final long next, final Direction direction)
	{
		// Sets from and to, so the shapes are read for pos leaving by direction and for next
		// entering by the opposite face.
		final BlockState fromState = DoorLight.level.m_8055_(DoorLight.from.m_122188_(pos));
		final BlockState toState = DoorLight.level.m_8055_(DoorLight.to.m_122188_(next));
		return !Shapes.m_83145_(LightEngine.m_284189_(DoorLight.level, DoorLight.from, fromState, direction),
				LightEngine.m_284189_(DoorLight.level, DoorLight.to, toState, direction.m_122424_()));
	}

	static String status()
	{
		// With no world tracked, reports which of the two switches is off, the leak fix first.
		return DoorLight.level != null ? DoorLight.status
				: !LightLeaks.active ? "off (light leak fix off)" : "off (the shader pack's " + OPTION + " is off)";
	}
}
