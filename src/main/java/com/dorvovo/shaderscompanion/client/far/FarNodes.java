/*
 * Keeps the block state, light and biome voxels of one dimension in an octree of nodes, levels 0
 * to 6, held in a cache sized in bytes that is ordered by recent use, with an optional FarDisk
 * behind it. ingest packs a captured 16×16×16 section into reusable buffers and hashes them. Only
 * when the hash differs from the stored one does it load the level 0 node, run the hidden-voxel
 * and sky passes, copy the voxels in and schedule the parent. Parent rebuilds wait in two parallel
 * FIFO queues until runDueRebuilds folds dirty children upward level by level. trim evicts the
 * least recently used nodes, folding or writing them first and keeping their border bitmaps, while
 * writeWhenDue and close push dirty nodes and column stamps to disk. Apart from the volatile
 * switches and the concurrent recapture queue, none of the state has any synchronization.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.far.CapturedSection;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

/**
 * The nodes of one dimension: an in-memory LRU cache in front of the on-disk store, or the only
 * copy when there is no store.
 *
 * <p>A node is marked dirty the moment anything in it changes, and written when it is tidied out
 * of the cache or at the next write interval. Parent rebuilds are debounced (see
 * {@link #REBUILD_DELAY}) so many child changes cost each ancestor one rebuild.
 */
final class FarNodes {

	/** A parent is rebuilt once its children have been quiet this long. */
	static final long REBUILD_DELAY = 5_000_000_000L;
	/**
	 * Section hash of a section marked stale and queued for capture again; {@link #hash} never
	 * returns it.
	 */
	static final long STALE = 1;

	/** Whether ingest runs the hidden-voxel pass. */
	static volatile boolean hideVoxels = true;

	/** Dirty nodes are written out this long after the last write. */
	static final long WRITE_INTERVAL = 10_000_000_000L;

	final int generation;
	final String world;
	final String dimension;
	final int minY;
	final int maxY;
	final boolean caveFill;
	final StateIds states = new StateIds();
	final BiomeIds biomes = new BiomeIds();
	final FarDisk disk;

	/** Set when {@link FarDisk#open} failed: the store serves from memory and persists nothing. */
	final String diskError;
	private final CoarseLevels coarse = new CoarseLevels(this);
	private final HiddenVoxels hidden = new HiddenVoxels(this);
	private final SkyRepair skyRepair = new SkyRepair(this);

	/** Sections, by {@code SectionPos.asLong}, marked stale and waiting to be captured again. */
	final ConcurrentLinkedQueue<Long> recaptures = new ConcurrentLinkedQueue<>();

	/**
	 * Ordered by use: getAndMoveToLast and putAndMoveToLast move a node to the end, so
	 * firstLongKey is always the least recently used node, the one trim evicts next.
	 */
	private final Long2ObjectLinkedOpenHashMap<Node> cache = new Long2ObjectLinkedOpenHashMap<>();
	/**
	 * Number of resident nodes; keep adds one per node made resident and trim subtracts one per
	 * eviction, and trim stops once seven remain.
	 */
	private int cached;
	/** Resident nodes currently stored compactly. */
	private int compact;
	/**
	 * Sum of node.bytes() over resident nodes. Every change to a node's size (keep, expand,
	 * tryCompact, trim) adjusts it, because trim compares only this running total with maxBytes.
	 */
	private long bytes;
	private long maxBytes;

	/**
	 * Parallel queues: the n-th due time belongs to the n-th key, so every enqueue and dequeue
	 * touches both. A key can stay queued after its node left memory; runDueRebuilds simply drops
	 * such entries.
	 */
	private final LongArrayFIFOQueue rebuildKeys = new LongArrayFIFOQueue();
	private final LongArrayFIFOQueue rebuildDues = new LongArrayFIFOQueue();

	/** Chunk columns with stored sections, by {@code ChunkPos.asLong}, including those found on disk. */
	final LongOpenHashSet explored = new LongOpenHashSet();

	/** Chunk columns that had a section captured from the live game. */
	final LongOpenHashSet liveColumns = new LongOpenHashSet();

	/** Chunk columns to when they were imported, in seconds. */
	final Long2IntOpenHashMap importedAt;
	private boolean importedChanged;
	private long lastImportedWrite;

	/** Chunk columns to when they were last served, in seconds. */
	final Long2IntOpenHashMap servedAt;
	private boolean servedChanged;
	/**
	 * nanoTime of the last batch write; the write interval in writeWhenDue and nanosUntilWork
	 * counts from it.
	 */
	private long lastWrite;
	/**
	 * Set by every node change and cleared by writeChanged; together with a non-empty batch it
	 * decides whether an interval write runs at all.
	 */
	private boolean changedSinceWrite;

	/**
	 * If the store fails to open, its error text goes to diskError and the instance carries on in
	 * memory only, with both stamp maps starting empty.
	 */
	FarNodes(int generation, String world, String dimension, int minY, int maxY,
			boolean caveFill, int cacheMb, FarBlockFilter blockFilter, Path folder) {
		this.generation = generation;
		this.world = world;
		this.dimension = dimension;
		this.minY = minY;
		this.maxY = maxY;
		this.caveFill = caveFill;
		setCacheMb(cacheMb);
		this.blockFilter = blockFilter;
		if (!blockFilter.isEmpty()) {
			ShadersCompanion.LOGGER.info("Shaders Companion far store: leaving out {} (farHiddenBlocks)", blockFilter);
		}
		// Ids 0 and 1 count as known from the start because flagsKnown is 2, so flagsOfNew never
		// derives them. Id 1, written for empty sections and filtered voxels, is open and clear,
		// and id 0 has no flags.
		flags[StateIds.AIR] = OPEN | CLEAR;
		FarDisk opened = null;
		String error = null;
		if (folder != null) {
			long start = System.nanoTime();
			try {
				opened = new FarDisk(folder, states, biomes, minY, maxY);
				opened.open();
				sectionsStored = opened.sectionsOnDisk;
				// The disk's column set is copied into explored and then cleared, so the same
				// columns are not held twice.
				explored.addAll(opened.exploredOnDisk);
				opened.exploredOnDisk.clear();
				ShadersCompanion.LOGGER.info("Shaders Companion far store: opened {} in {} ms: {} sections stored in {} chunk columns, {} region files ({} MB),"
								+ " {} block states, {} biomes",
						folder, (System.nanoTime() - start) / 1_000_000, sectionsStored, explored.size(),
						opened.regionFiles, opened.fileBytes >> 20, states.size() - 2, biomes.size() - 1);
				if (states.unparsed > 0) {
					ShadersCompanion.LOGGER.warn("Shaders Companion far store: {} block states of states.txt no longer exist"
							+ " (kept as unknown blocks)", states.unparsed);
				}
			} catch (IOException | RuntimeException e) {
				ShadersCompanion.LOGGER.error("Shaders Companion far store: opening {} failed; keeping the store in memory only", folder, e);
				// A FarDisk that failed during open is dropped; disk stays null, so no later call
				// touches files.
				opened = null;
				error = e.toString();
			}
		}
		disk = opened;
		importedAt = opened != null ? opened.readStamps("imported.bin") : new Long2IntOpenHashMap();
		servedAt = opened != null ? opened.readStamps("served.bin") : new Long2IntOpenHashMap();
		// Columns never served read as Integer.MIN_VALUE, older than any real stamp.
		servedAt.defaultReturnValue(Integer.MIN_VALUE);
		diskError = error;
		// The first interval write falls due WRITE_INTERVAL after construction.
		lastWrite = System.nanoTime();
	}

	void setCacheMb(int cacheMb) {
		// Multiplied as long: 4096 MB would be 4096 * 1048576 = 2^32, which an int cannot hold.
		maxBytes = cacheMb * 1024L * 1024L;
	}

	int cacheMb() {
		// Shifting by 20 divides by 1048576, rounding down to whole megabytes.
		return (int) (maxBytes >> 20);
	}

	void forEachNode(Consumer<Node> action) {
		// Walks in cache order, least recently used first, without changing that order.
		for (Node node : cache.values()) {
			action.accept(node);
		}
	}

	int cachedNodes() {
		return cached;
	}

	/** How many of the resident nodes are stored compactly. */
	int compactNodes() {
		return compact;
	}

	int rebuildsWaiting() {
		return rebuildKeys.size();
	}

	/** The node if it is in memory; never reads the disk. */
	Node peek(long key) {
		// A plain get, so a peek neither moves the node to the recent end nor counts as a hit.
		return cache.get(key);
	}

	Node peek(int level, int x, int y, int z) {
		return cache.get(Node.key(level, x, y, z));
	}

	/** The node whether it is in memory or only on disk, without keeping a loaded one. */
	Node read(int level, int x, int y, int z) {
		// A node loaded here is returned without being kept: it is not added to the cache, to
		// bytes or to any counter.
		Node node = peek(level, x, y, z);
		if (node == null && disk != null) {
			try {
				node = disk.load(Node.key(level, x, y, z));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return node;
	}

	/** The node, loaded from disk or newly created if it does not exist. */
	private Node getOrCreate(int level, int x, int y, int z) {
		long key = Node.key(level, x, y, z);
		// A hit moves the node to the most recently used end, protecting it from the next trim.
		Node node = cache.getAndMoveToLast(key);
		if (node != null) {
			hits++;
			return node;
		}
		misses++;
		if (disk != null) {
			try {
				node = disk.load(key);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		// When the disk has no node for the key, or there is no disk, a fresh empty node is made
		// instead.
		if (node != null) {
			loads++;
		} else {
			node = new Node(level, x, y, z);
			creates++;
		}
		// Loaded and new nodes both become resident through keep, so bytes and the level counts
		// include them; the cache may exceed its budget until trim runs.
		keep(node);
		return node;
	}

	/** Level 0 node at these coordinates if stored/resident; otherwise null. */
	Node levelZeroIfStored(int x, int y, int z) {
		// Unlike getOrCreate it never creates a node and counts no miss; unlike read, a node
		// loaded from disk is kept resident.
		long key = Node.key(0, x, y, z);
		Node node = cache.getAndMoveToLast(key);
		if (node == null && disk != null) {
			try {
				node = disk.load(key);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			if (node != null) {
				loads++;
				keep(node);
			}
		}
		return node;
	}

	private void keep(Node node) {
		int level = node.level;
		long key = node.key;
		// A resident node is now the source of its own borders, so any face bitmap kept from an
		// earlier eviction is discarded.
		faceMasks.remove(key);
		cache.putAndMoveToLast(key, node);
		cached++;
		nodes[level]++;
		bytes += node.bytes();
		if (node.compact()) {
			compact++;
		}
	}

	/** Marks a section {@link #STALE} and queues it to be captured again. */
	void markStale(Node node, int slot, int sectionX, int sectionY, int sectionZ) {
		// hash() never yields STALE, so the next capture of this section always counts as changed
		// and overwrites it. The voxels themselves stay as they are until then.
		node.sectionHash[slot] = STALE;
		node.dirty = true;
		changedSinceWrite = true;
		staleMarked++;
		recaptures.add(SectionPos.m_123209_(sectionX, sectionY, sectionZ));
	}

	/** The node's light changed: marks it dirty and schedules its parent's rebuild. */
	void lightChanged(Node node, long now) {
		node.dirty = true;
		changedSinceWrite = true;
		// The parent is scheduled before the listener hears of the change.
		markParent(node, now);
		changed(node.key);
	}

	/** Marks the node changed without scheduling its parent's rebuild. */
	void changedWithoutIngest(Node node) {
		node.dirty = true;
		changedSinceWrite = true;
		changed(node.key);
	}

	/** Tells the change listener, if any, that the node changed. */
	private void changed(long key) {
		// Read into a local once, so the null check and the call see the same listener.
		LongConsumer listener = changeListener;
		if (listener != null) {
			listener.accept(key);
		}
	}

	/** Told the key of every node that changed. */
	LongConsumer changeListener;

	/** Expands a node in place when its arrays are needed. */
	void expand(Node node) {
		// Only a node missing its state or biome array is expanded; the byte total takes the size
		// difference, and a compact node leaves the compact count.
		if (node.state == null || node.biome == null) {
			boolean wasCompact = node.compact();
			long before = node.bytes();
			node.expand();
			bytes += node.bytes() - before;
			if (wasCompact) {
				compact--;
			}
		}
	}

	private void tryCompact(Node node) {
		// node.tryCompact may leave the node as it is, so the byte total and compact count follow
		// whatever it actually did.
		boolean wasCompact = node.compact();
		long before = node.bytes();
		node.tryCompact();
		bytes += node.bytes() - before;
		if (!wasCompact && node.compact()) {
			compact++;
		}
	}

	/** Air, and non-solid blocks holding water. */
	static final byte OPEN = 1;
	/** The water block. */
	static final byte WATER = 2;
	/** Non-solid blocks without fluid and without collision, other than snow layers. */
	static final byte THIN = 4;
	/** Translucent liquids, and non-solid blocks without fluid that collide. */
	static final byte SHEER = 8;
	/** Blocks that render as solid. */
	static final byte OPAQUE = 16;
	/** Air, and the blocks marked {@link #THIN}. */
	static final byte CLEAR = 32;

	/** Indexed by block state id; grows with {@link StateIds}. */
	private byte[] flags = new byte[256];
	/** Model classes per state. */
	private MeshClasses meshClasses = new MeshClasses(this);
	/**
	 * Ids below this have flags in the flags array; it starts at 2 for the two preset ids.
	 */
	private int flagsKnown = 2;
	private int waterId = -1;
	private int stoneId = -1;

	/** Flags of a state, filling the cache as the repository discovers new ids. */
	byte flags(int id) {
		// Known ids are a single array read; new or negative ids go to flagsOfNew.
		return id < flagsKnown && id >= 0 ? flags[id] : flagsOfNew(id);
	}

	private byte flagsOfNew(int id) {
		// Derives flags for every id from flagsKnown up to states.size() at once, not only the one
		// asked for, so each id is derived exactly once.
		if (id >= flagsKnown) {
			int size = states.size();
			if (flags.length < size) {
				// Grows to at least double the length, so states discovered one at a time cause
				// few copies; e.g. 256 entries and 300 states grow it to 512.
				flags = Arrays.copyOf(flags, Math.max(size, flags.length * 2));
			}
			for (int i = flagsKnown; i < size; i++) {
				BlockState state = states.state(i);
				byte f = 0;
				// A state id without a BlockState keeps flags 0.
				if (state != null) {
					// WATER is set apart from the chain below, so it can combine with any of its
					// outcomes.
					if (state.m_60713_(Blocks.f_49990_)) {
						f |= WATER;
					}
					// The branches exclude one another: a state gets OPEN | CLEAR, OPEN, SHEER,
					// CLEAR | THIN, SHEER again, or nothing. OPAQUE is decided separately
					// afterwards.
					if (state.m_60795_()) {
						f |= OPEN | CLEAR;
					} else if (state.m_60819_().m_205070_(FluidTags.f_13131_)
							&& !state.m_60815_()) {
						// Non-solid blocks holding water.
						f |= OPEN;
					} else if (state.m_60734_() instanceof LiquidBlock
							&& !state.m_60819_().m_76178_()
							&& clearLiquid(state)) {
						f |= SHEER;
					} else if (state.m_60819_().m_76178_() && !state.m_60815_()) {
						// Non-solid blocks without fluid: clear when nothing collides, otherwise sheer.
						boolean collides;
						try {
							collides = !state.m_60812_(
									EmptyBlockGetter.INSTANCE,
									BlockPos.f_121853_).m_83281_();
						} catch (RuntimeException e) {
							// A shape query that throws counts as colliding, so the state ends up
							// SHEER rather than CLEAR.
							collides = true;
						}
						// A non-colliding SnowLayerBlock state gets neither CLEAR nor THIN and
						// keeps no flag from this branch.
						if (!collides && !(state.m_60734_()
								instanceof SnowLayerBlock)) {
							f |= CLEAR | THIN;
						} else if (collides) {
							f |= SHEER;
						}
					}
					boolean opaque;
					try {
						opaque = state.m_60804_(
								EmptyBlockGetter.INSTANCE,
								BlockPos.f_121853_);
					} catch (RuntimeException e) {
						// A query that throws leaves the state without OPAQUE.
						opaque = false;
					}
					if (opaque) {
							f |= OPAQUE;
					}
				}
				flags[i] = f;
			}
			flagsKnown = size;
		}
		return id >= 0 && id < flagsKnown ? flags[id] : 0;
	}

	/** Whether this liquid's still fluid renders translucent; see {@link #SHEER}. */
	static boolean clearLiquid(BlockState state) {
		try {
			Fluid fluid = state.m_60819_().m_76152_();
			// A flowing fluid is swapped for its still form, so the flowing and still states of
			// one liquid reach the same answer.
			if (fluid instanceof FlowingFluid flowing) {
				fluid = flowing.m_5613_();
			}
			return ItemBlockRenderTypes
					.m_109287_(fluid.m_76145_())
					== RenderType.m_110466_();
		} catch (RuntimeException e) {
			// Any exception counts as not clear, so that liquid does not get SHEER from this
			// branch.
			return false;
		}
	}

	/** Per-state model classes. */
	byte[] meshClasses() {
		return meshClasses.all();
	}

	/** Models changed: every state's model class is derived anew. */
	void modelsChanged() {
		// Replacing the instance discards every model class derived so far in one step.
		meshClasses = new MeshClasses(this);
	}

	/** Id of the default water state. */
	int waterId() {
		if (waterId < 0) {
			// Looked up once and kept; -1 means not looked up yet.
			waterId = states.id(Blocks.f_49990_.m_49966_());
		}
		return waterId;
	}

	int stoneId() {
		if (stoneId < 0) {
			stoneId = states.id(Blocks.f_50069_.m_49966_());
		}
		return stoneId;
	}

	/**
	 * Resident nodes per level 0 to 6; level 6 is the top, since markParent stops there.
	 */
	final int[] nodes = new int[Node.LEVELS];
	/** Nodes dropped from memory per level while there is no store. */
	final long[] dropped = new long[Node.LEVELS];
	/** Level 0 sections stored. */
	long sectionsStored;
	/**
	 * Each ingest is counted as new, changed or unchanged, depending on the hash it finds stored.
	 */
	long sessionNew;
	long sessionChanged;
	long sessionUnchanged;
	/** Unchanged sections whose node was not in memory. */
	long unchangedOnDisk;
	long changedStates;
	long changedLightOnly;
	long changedBiomesOnly;
	/** How many more section changes are logged. */
	static volatile int logChanges;
	/** Sections passed to {@link #ingest}. */
	long sectionsIngested;

	/** Blocks kept out of the store, built from {@code farHiddenBlocks}. */
	private final FarBlockFilter blockFilter;
	/** Per block state id: whether the filter hides it; grows with {@link StateIds}. */
	private boolean[] configHidden = new boolean[64];
	private int configHiddenKnown;
	/**
	 * Section indices of the voxels the filter replaced during the current ingest; at most 4096,
	 * one per voxel.
	 */
	private final int[] configHiddenAt = new int[16 * 16 * 16];
	/** Voxels kept out of the store by the block filter. */
	long configHiddenVoxels;

	/** Sections passed through the hidden-voxel pass. */
	long hiddenSections;
	/** Voxels replaced by the hidden-voxel pass. */
	long hiddenReplaced;
	/** Nanoseconds spent in the hidden-voxel pass. */
	long hiddenNanos;
	/** Count returned by the late hidden-voxel pass. */
	long hiddenLate;
	/** Count returned by sky repair of the ingested section itself. */
	long skyRaised;
	/** Whether a changed section invalidates what the hidden-voxel pass had opened. */
	static volatile boolean markStale = true;
	/** Count returned by sky repair pushed on from the ingested section. */
	long skyRaisedNext;
	long skyNanos;
	long staleMarked;
	/** Stale sections that were ingested again. */
	long staleRestored;
	long rebuilds;
	long folds;
	long hits;
	long misses;
	long loads;
	long creates;
	long written;
	long faceMaskHits;
	long faceMaskReads;
	long faceMasksKept;
	/** Nanoseconds spent inside {@link #ingest}. */
	long ingestNanos;
	/** Nanoseconds spent rebuilding parents. */
	long rebuildNanos;
	long foldNanos;
	double ingestMicros;
	double rebuildMicros;

	/** Buffers reused by every ingest. */
	private final int[] sectionIds = new int[16 * 16 * 16];
	private final byte[] sectionLight = new byte[16 * 16 * 16];
	private final short[] sectionBiomes = new short[4 * 4 * 4];

	/** Whether face bitmaps are kept for nodes out of memory and read for missing ones. */
	static volatile boolean diskBorders = true;
	/** Face bitmaps of nodes by key, at most {@link #FACE_MASKS} of them. */
	private final Long2ObjectLinkedOpenHashMap<long[]> faceMasks = new Long2ObjectLinkedOpenHashMap<>();
	/**
	 * Shared sentinel cached for keys that have no node, and recognised by identity.
	 */
	private static final long[] NO_NODE = new long[0];
	static final int FACE_MASKS = 8192;

	/**
	 * Section (x, y, z) goes into level 0 node (x >> 1, y >> 1, z >> 1), offset by 16 on each odd
	 * axis; e.g. section (5, -3, 8) lands in node (2, -2, 4) at offset (16, 16, 0). The hash is
	 * taken of the captured ids, light and biomes before the hidden-voxel and sky passes rewrite
	 * the buffers, so a recapture of unchanged terrain matches the stored hash and loads nothing.
	 */
	void ingest(CapturedSection section, long now) {
		long start = System.nanoTime();
		int[] ids = sectionIds;
		int hiddenByConfig = 0;
		if (!section.hasBlocks()) {
			// A section without blocks is written as id 1 throughout.
			Arrays.fill(ids, StateIds.AIR);
		} else {
			BlockState last = null;
			int lastId = 0;
			boolean lastHidden = false;
			for (int i = 0; i < 4096; i++) {
				BlockState state = section.state(i);
				// The id is resolved only when the state differs from the previous voxel's.
				if (state != last) {
					last = state;
					lastId = states.id(state);
					lastHidden = configHides(lastId);
				}
				if (lastHidden) {
					// A filtered voxel is written as id 1, and its index is kept so its light can
					// be filled in once readLight has run.
					configHiddenAt[hiddenByConfig++] = i;
					ids[i] = StateIds.AIR;
				} else {
					ids[i] = lastId;
				}
			}
		}
		// Must precede lightHiddenByConfig, because it overwrites the whole sectionLight buffer.
		readLight(section);
		if (hiddenByConfig > 0) {
			// Hidden voxels take their light from their neighbours.
			lightHiddenByConfig(hiddenByConfig);
			configHiddenVoxels += hiddenByConfig;
		}
		for (int i = 0; i < 64; i++) {
			Holder<Biome> biome = (Holder<Biome>) section.biomes[i];
			sectionBiomes[i] = (short) biomes.id(biome);
		}
		long hash = hash();

		sectionsIngested++;
		if (section.live) {
			// Only sections marked live add their column here; imported ones do not.
			liveColumns.add(ChunkPos.m_45589_(section.x, section.z));
		}

		int nx = section.x >> 1;
		int ny = section.y >> 1;
		int nz = section.z >> 1;
		long key = Node.key(0, nx, ny, nz);
		int slot = Node.sectionSlot(section.x, section.y, section.z);

		// A hit moves the node to the recent end even when the section then turns out unchanged.
		Node node = cache.getAndMoveToLast(key);
		long stored;
		if (node != null) {
			hits++;
			stored = node.sectionHash[slot];
		} else {
			try {
				// With the node out of memory only its stored hash is read. 0 means nothing is
				// stored, and hash() never returns 0, so a missing section always counts as
				// changed.
				stored = disk == null ? 0 : disk.storedHash(key, slot);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		if (stored == hash) {
			sessionUnchanged++;
			if (node == null) {
				unchangedOnDisk++;
			}
		} else {
			if (node == null) {
				// Only a changed section loads or creates its node.
				node = getOrCreate(0, nx, ny, nz);
			}
			// old is 0 for a new section, STALE for a recapture, and otherwise the hash of the
			// previous capture.
			long old = node.sectionHash[slot];

			boolean hide = hideVoxels;
			if (hide) {
				long hiddenStart = System.nanoTime();
				hidden.prepare(section.x, section.y, section.z, ids);
				// invalidateOpened runs only if the node already held this section and markStale
				// is on, and it sees the node before the new voxels are copied in.
				if (old != 0 && markStale) {
					hidden.invalidateOpened(section.x, section.y, section.z, node, ids);
				}
				// normalize rewrites ids and sectionLight in place, so the change count, the copy
				// and the uniform check below all see the rewritten values.
				hiddenReplaced += hidden.normalize(ids, sectionLight);
				hiddenSections++;
				hiddenNanos += System.nanoTime() - hiddenStart;
			}
			long skyStart = System.nanoTime();
			skyRaised += skyRepair.own(section.x, section.y, section.z, ids, sectionLight);
			skyNanos += System.nanoTime() - skyStart;

			if (old == 0) {
				// Each new section adds 4096 known voxels; once all eight sections of a node are
				// in, known reaches 32768, the node's full 32×32×32.
				node.known += 4096;
				sectionsStored++;
				sessionNew++;
				explored.add(ChunkPos.m_45589_(section.x, section.z));
			} else {
				if (old == STALE) {
					staleRestored++;
				}
				sessionChanged++;
				// Runs before the copy, because it compares the node's old voxels with the new
				// buffers.
				countChange(node, section);
			}
			node.sectionHash[slot] = hash;
			// A compact node may lack its arrays, so it is expanded before the copy writes into
			// them.
			expand(node);
			int ox = (section.x & 1) * 16;
			int oy = (section.y & 1) * 16;
			int oz = (section.z & 1) * 16;
			// A section index is y * 256 + z * 16 + x, so each 16-voxel x row is contiguous and
			// copied with one arraycopy to the node row at (ox, oy + y, oz + z).
			for (int i = 0, y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++, i += 16) {
					int at = Node.index(ox, oy + y, oz + z);
					System.arraycopy(ids, i, node.state, at, 16);
					System.arraycopy(sectionLight, i, node.light, at, 16);
				}
			}
			for (int i = 0, y = 0; y < 4; y++) {
				for (int z = 0; z < 4; z++) {
					for (int x = 0; x < 4; x++) {
						// Biome cells are 4 blocks wide, so a section's 4×4×4 cells start at cell
						// offset ox / 4, oy / 4 and oz / 4, each 0 or 4.
						node.biome[Node.biomeIndex((ox / 4) + x, (oy / 4) + y, (oz / 4) + z)] = sectionBiomes[i++];
					}
				}
			}
			if (hide) {
				long hiddenStart = System.nanoTime();
				// The late pass runs only after the node holds the new voxels.
				hiddenLate += hidden.late(section.x, section.y, section.z);
				hiddenNanos += System.nanoTime() - hiddenStart;
			}
			skyStart = System.nanoTime();
			// Sky light is pushed into neighbouring sections only after this section's own voxels
			// are in the node.
			skyRaisedNext += skyRepair.push(section.x, section.y, section.z, ids, sectionLight, now);
			skyNanos += System.nanoTime() - skyStart;
			if (node.known == Node.VOXELS && sectionUniform()) {
				// A fully known node with a uniform section may be stored compactly.
				tryCompact(node);
			}
			node.dirty = true;
			changedSinceWrite = true;
			markParent(node, now);
			changed(node.key);
		}
		long nanos = System.nanoTime() - start;
		ingestNanos += nanos;
		// Moving average: the first ingest sets it, each later one weighs 1%; e.g. 100 µs then 200
		// µs gives 101 µs.
		ingestMicros = ingestMicros == 0 ? nanos / 1e3 : ingestMicros * 0.99 + nanos / 1e3 * 0.01;
	}

	/**
	 * Counts, and while {@link #logChanges} lasts logs, how a section differs from what the node
	 * held.
	 */
	private void countChange(Node node, CapturedSection section) {
		int ox = (section.x & 1) * 16;
		int oy = (section.y & 1) * 16;
		int oz = (section.z & 1) * 16;
		int states = 0, sky = 0, block = 0, biomeCells = 0, example = -1;
		for (int i = 0, y = 0; y < 16; y++) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++, i++) {
					int at = Node.index(ox + x, oy + y, oz + z);
					if (node.state(at) != sectionIds[i]) {
						states++;
						if (example < 0) {
							example = i;
						}
					}
					// Sky light sits in the high nibble and block light in the low one, so the
					// XOR's high nibble flags a sky change and its low nibble a block change; e.g.
					// 0xF3 against 0xE3 gives 0x10, one sky difference.
					int light = node.light(at) ^ sectionLight[i] & 0xFF;
					if ((light & 0xF0) != 0) {
						sky++;
					}
					if ((light & 0x0F) != 0) {
						block++;
					}
				}
			}
		}
		for (int i = 0, y = 0; y < 4; y++) {
			for (int z = 0; z < 4; z++) {
				for (int x = 0; x < 4; x++) {
					if (node.biome(Node.biomeIndex((ox / 4) + x, (oy / 4) + y, (oz / 4) + z)) != sectionBiomes[i++]) {
						biomeCells++;
					}
				}
			}
		}
		// Each changed section is counted once, under the first that applies: states, then light,
		// then everything else as biomes.
		if (states > 0) {
			changedStates++;
		} else if (sky + block > 0) {
			changedLightOnly++;
		} else {
			changedBiomesOnly++;
		}
		if (logChanges > 0) {
			logChanges--;
			String what = "";
			if (example >= 0) {
				// example is a section index, decoded as x = example & 15, z = example >> 4 & 15,
				// y = example >> 8; e.g. 291 gives x 3, z 2, y 1.
				int at = Node.index(ox + (example & 15), oy + (example >> 8), oz + (example >> 4 & 15));
				what = String.format(" (first at %d %d %d: %s -> %s)",
						section.x * 16 + (example & 15), section.y * 16 + (example >> 8),
						section.z * 16 + (example >> 4 & 15),
						states(node.state(at)), states(sectionIds[example]));
			}
			ShadersCompanion.LOGGER.info("Shaders Companion far store: section {} {} {} changed ({}): {} states{}, {} sky light, {} block light, {} biome cells",
					section.x, section.y, section.z, section.live ? "live" : "imported", states, what, sky, block, biomeCells);
		}
	}

	private String states(int id) {
		BlockState state = states.state(id);
		// Id 0 without a state prints as unknown, any other id without one as #id.
		return state == null ? id == 0 ? "unknown" : "#" + id : state.toString();
	}

	/** Whether the last {@link #ingest} held a single state and light for all 4,096 positions. */
	private boolean sectionUniform() {
		// Reads the buffers as the passes in ingest left them, not as they were captured.
		int id = sectionIds[0];
		byte light = sectionLight[0];
		for (int i = 1; i < 16 * 16 * 16; i++) {
			if (sectionIds[i] != id || sectionLight[i] != light) {
				return false;
			}
		}
		return true;
	}

	private boolean configHides(int id) {
		if (blockFilter.isEmpty()) {
			return false;
		}
		// Filter results are derived lazily for all newly known ids at once, growing the table
		// like flags.
		if (id >= configHiddenKnown) {
			int size = states.size();
			if (configHidden.length < size) {
				configHidden = Arrays.copyOf(configHidden, Math.max(size, configHidden.length * 2));
			}
			for (int i = configHiddenKnown; i < size; i++) {
				configHidden[i] = blockFilter.hides(states.state(i));
			}
			configHiddenKnown = size;
		}
		// An id still beyond the table is never hidden.
		return id < configHiddenKnown && configHidden[id];
	}

	/**
	 * Raises the sky and block light of each hidden voxel to the brightest of its own and its six
	 * neighbours' within the section. Two passes let light cross a run of hidden voxels.
	 */
	private void lightHiddenByConfig(int count) {
		// Values are updated in place, in ascending index order. Within one pass light spreads
		// along a run toward higher indices in a single step, but toward lower indices only one
		// voxel per pass. The maximum is taken without lowering it, so light crosses hidden voxels
		// undiminished.
		byte[] light = sectionLight;
		for (int pass = 0; pass < 2; pass++) {
			for (int k = 0; k < count; k++) {
				int i = configHiddenAt[k];
				// Decoded from the section index layout y * 256 + z * 16 + x.
				int x = i & 15, z = i >> 4 & 15, y = i >> 8;
				int best = light[i] & 0xFF;
				int sky = best >> 4, block = best & 0x0F;
				for (int d = 0; d < 6; d++) {
					int n;
					switch (d) {
						// Neighbours outside the section become -1 and are skipped, so border
						// voxels draw light only from inside.
						case 0 -> n = x > 0 ? i - 1 : -1;
						case 1 -> n = x < 15 ? i + 1 : -1;
						case 2 -> n = z > 0 ? i - 16 : -1;
						case 3 -> n = z < 15 ? i + 16 : -1;
						case 4 -> n = y > 0 ? i - 256 : -1;
						default -> n = y < 15 ? i + 256 : -1;
					}
					if (n >= 0) {
						int l = light[n] & 0xFF;
						sky = Math.max(sky, l >> 4);
						block = Math.max(block, l & 0x0F);
					}
				}
				light[i] = (byte) (sky << 4 | block);
			}
		}
	}

	/** Packs the section's light into {@link #sectionLight}: sky in the high nibble, block in the low. */
	private void readLight(CapturedSection section) {
		DataLayer block = section.blockLight;
		// When the layer is missing or m_280098_ holds, there is no byte array. Block light then
		// takes the layer's single value at 0, 0, 0 for every voxel, or 0 when there is no layer
		// at all.
		byte[] blockData = block == null || block.m_280098_() ? null : block.m_7877_();
		int blockUniform = block == null ? 0 : block.m_62560_(0, 0, 0);
		DataLayer sky = section.skyLight;
		byte[] skyData = sky == null || sky.m_280098_() ? null : sky.m_7877_();
		for (int i = 0; i < 16 * 16 * 16; i++) {
			// Two voxels share a byte, even indices in the low nibble and odd ones in the high;
			// e.g. i = 5 reads byte 2 shifted right by 4.
			int shift = (i & 1) << 2;
			int b = blockData == null ? blockUniform : blockData[i >> 1] >> shift & 0xF;
			int s;
			if (skyData != null) {
				s = skyData[i >> 1] >> shift & 0xF;
			} else if (sky != null) {
				s = sky.m_62560_(0, 0, 0);
			} else {
				// Without a sky layer, sky light comes from skyColumn at i & 0xFF, which is z * 16
				// + x, so there is one value per column across all heights; otherwise skyUniform.
				s = section.skyColumn != null ? section.skyColumn[i & 0xFF] : section.skyUniform;
			}
			sectionLight[i] = (byte) (s << 4 | b);
		}
	}

	private long hash() {
		// Mixes in ids, then light packed eight bytes to a long, then biome ids, each step by XOR,
		// multiply and shift, so any of the three changing alters the result.
		long h = 0x9E3779B97F4A7C15L;
		for (int i = 0; i < 16 * 16 * 16; i++) {
			h = (h ^ sectionIds[i]) * 0xFF51AFD7ED558CCDL;
			h ^= h >>> 32;
		}
		// Light is part of the hash, so a light change counts as a change.
		for (int i = 0; i < 16 * 16 * 16; i += 8) {
			long v = 0;
			for (int j = 0; j < 8; j++) {
				v = v << 8 | sectionLight[i + j] & 0xFF;
			}
			h = (h ^ v) * 0xC4CEB9FE1A85EC53L;
			h ^= h >>> 29;
		}
		for (int i = 0; i < 4 * 4 * 4; i++) {
			h = (h ^ sectionBiomes[i]) * 0xFF51AFD7ED558CCDL;
			h ^= h >>> 32;
		}
		// 0 means no section stored and STALE marks a recapture, so both are moved to 2 to keep
		// them reserved.
		return h == 0 || h == STALE ? 2 : h;
	}

	/**
	 * Each call pushes the parent's due time to now + REBUILD_DELAY, so a parent whose children
	 * keep changing waits until they are quiet, and it is queued only once while queued is set.
	 * The parent is loaded or created and made resident; e.g. level 0 node (3, -5, 7) marks level
	 * 1 node (1, -3, 3).
	 */
	private void markParent(Node node, long now) {
		if (node.level >= 6) {
			return;
		}
		Node parent = getOrCreate(node.level + 1, node.x >> 1, node.y >> 1, node.z >> 1);
		parent.dirtyOctants |= 1 << node.octantInParent();
		parent.rebuildDue = now + REBUILD_DELAY;
		if (!parent.queued) {
			parent.queued = true;
			rebuildKeys.enqueue(parent.key);
			rebuildDues.enqueue(parent.rebuildDue);
		}
	}

	/** Nanoseconds until the next rebuild or write is due. */
	long nanosUntilWork(long now) {
		// Only the head's due time is checked, as in runDueRebuilds; the result is Long.MAX_VALUE
		// when nothing waits and no write is owed.
		long wait = rebuildKeys.isEmpty() ? Long.MAX_VALUE : Math.max(0, rebuildDues.firstLong() - now);
		if (disk != null && (changedSinceWrite || !disk.batchEmpty())) {
			wait = Math.min(wait, Math.max(0, lastWrite + WRITE_INTERVAL - now));
		}
		return wait;
	}

	/** Rebuilds whatever has been quiet long enough, within its time budget. */
	void runDueRebuilds(long now, long budgetNanos) {
		long start = System.nanoTime();
		// Stops at the first entry not yet due, or once the budget is spent.
		while (!rebuildKeys.isEmpty() && rebuildDues.firstLong() <= now
				&& System.nanoTime() - start < budgetNanos) {
			long key = rebuildKeys.dequeueLong();
			rebuildDues.dequeueLong();
			Node node = peek(key);
			// Entries for nodes evicted since, or already rebuilt by trim, which clears queued,
			// are dropped.
			if (node == null || !node.queued) {
				continue;
			}
			// The queue holds the due time from when the key was queued; the node's own rebuildDue
			// may have moved later since.
			if (node.rebuildDue > now) {
				// Postponed by children changed after this entry was queued.
				rebuildKeys.enqueue(key);
				rebuildDues.enqueue(node.rebuildDue);
			} else {
				node.queued = false;
				rebuild(node, now);
			}
		}
	}

	/** Folds the node's dirty children that are in memory into it and schedules its own parent. */
	private void rebuild(Node node, long now) {
		long start = System.nanoTime();
		int octants = node.dirtyOctants;
		// The mask is cleared before folding, so children marked during this rebuild are caught by
		// the next one.
		node.dirtyOctants = 0;
		for (int octant = 0; octant < 8; octant++) {
			if ((octants & 1 << octant) == 0) {
				continue;
			}
			// Octant bits are 1 for x, 2 for y and 4 for z; e.g. octant 5 of level 2 node (1, 0,
			// 2) is level 1 child (3, 0, 5).
			Node child = peek(node.level - 1, node.x * 2 + (octant & 1),
					node.y * 2 + (octant >> 1 & 1), node.z * 2 + (octant >> 2 & 1));
			// Children that are not in memory are skipped.
			if (child != null) {
				fold(child, node, octant);
			}
		}
		if (node.known == Node.VOXELS) {
			tryCompact(node);
		}
		// The node becomes dirty and schedules its own parent even when no child was folded.
		node.dirty = true;
		changedSinceWrite = true;
		markParent(node, now);
		long nanos = System.nanoTime() - start;
		rebuilds++;
		rebuildNanos += nanos;
		// Same moving average as ingestMicros, but each rebuild weighs 5%.
		rebuildMicros = rebuildMicros == 0 ? nanos / 1e3 : rebuildMicros * 0.95 + nanos / 1e3 * 0.05;
	}

	private void fold(Node child, Node parent, int octant) {
		long start = System.nanoTime();
		coarse.fold(child, parent, octant);
		folds++;
		foldNanos += System.nanoTime() - start;
		// The parent's voxels changed, so its key goes to the listener.
		changed(parent.key);
	}

	/**
	 * Tidies the least recently used nodes out of the cache until the memory budget is met. A node
	 * owing a rebuild is rebuilt first, and a node its parent still has to fold is folded into it
	 * before it leaves.
	 */
	void trim(long now) {
		// At least seven nodes always stay resident; the loop ends once bytes fit the budget or
		// the cache is that small.
		while (cached > 7 && bytes > maxBytes) {
			long coldest = cache.firstLongKey();
			Node node = cache.get(coldest);
			// Rebuilding first folds the node's waiting children into it before it leaves; queued
			// is cleared so its queue entry is dropped later.
			if (node.dirtyOctants != 0) {
				node.queued = false;
				rebuild(node, now);
			}
			if (node.level < 6) {
				Node parent = peek(node.parentKey());
				int bit = 1 << node.octantInParent();
				// rebuild only folds children found in memory, so a fold the parent still owes for
				// this node is done now. The bit is cleared, the parent made dirty and the
				// grandparent scheduled.
				if (parent != null && (parent.dirtyOctants & bit) != 0) {
					fold(node, parent, node.octantInParent());
					parent.dirtyOctants &= ~bit;
					parent.dirty = true;
					markParent(parent, now);
				}
			}
			cache.remove(coldest);
			// Face bitmaps are taken while the node's voxels are still at hand, so neighbours can
			// read its borders later without loading it.
			if (diskBorders && node.level < 6 && node.known > 0) {
				keepMasks(node.key, masksOf(node));
				faceMasksKept++;
			}
			cached--;
			nodes[node.level]--;
			bytes -= node.bytes();
				if (node.compact()) {
				compact--;
			}
			if (disk != null) {
				// A clean node leaves without being written, since the store already holds it.
				if (node.dirty) {
					disk.put(node);
					written++;
				}
			} else {
				// Without a store, a dropped level 0 node takes its sections with it.
				if (node.level == 0) {
					for (long hash : node.sectionHash) {
						if (hash != 0) {
							sectionsStored--;
						}
					}
				}
				dropped[node.level]++;
			}
		}
		// A batch filled by evictions is flushed at once rather than waiting for the interval.
		if (disk != null && disk.batchFull()) {
			writeBatch(now);
		}
	}

	/** The interval write: dirty nodes not waiting for a rebuild go out, and the batch is flushed. */
	void writeWhenDue(long now) {
		// Runs only when the interval has passed and something is owed: a changed node or a batch
		// not yet flushed.
		if (disk != null && now - lastWrite >= WRITE_INTERVAL && (changedSinceWrite || !disk.batchEmpty())) {
			writeChanged(now, false);
		}
		// Stamps are written on their own interval.
		if (disk != null && (importedChanged || servedChanged) && now - lastImportedWrite >= WRITE_INTERVAL) {
			lastImportedWrite = now;
			writeStamps();
		}
	}

	/** Records when a column was imported. */
	void markImported(long column, int seconds) {
		importedAt.put(column, seconds);
		importedChanged = true;
	}

	/** Records when a column was served. */
	void markServed(long column, int seconds) {
		servedAt.put(column, seconds);
		servedChanged = true;
	}

	/**
	 * A failed write is logged, not thrown, and the changed flags stay set, so the next interval
	 * tries again.
	 */
	private void writeStamps() {
		try {
			if (importedChanged) {
				disk.writeStamps("imported.bin", importedAt);
				importedChanged = false;
			}
			if (servedChanged) {
				disk.writeStamps("served.bin", servedAt);
				servedChanged = false;
			}
		} catch (IOException e) {
			ShadersCompanion.LOGGER.warn("Shaders Companion far store: writing the import stamps of {} {} failed: {}",
					world, dimension, e.toString());
		}
	}

	/** Writes dirty nodes; unless {@code all}, those waiting for a rebuild are left for later. */
	private void writeChanged(long now, boolean all) {
		for (Node node : cache.values()) {
			// Unless all is set, nodes waiting for a rebuild are held back, since that rebuild
			// will change them again.
			if (node.dirty && (all || !node.queued)) {
				if (disk.put(node)) {
					tryCompact(node);
				}
				written++;
				// The batch is flushed whenever it fills, and once more after the loop, which also
				// resets lastWrite.
				if (disk.batchFull()) {
					writeBatch(now);
				}
			}
		}
		changedSinceWrite = false;
		writeBatch(now);
	}

	private void writeBatch(long now) {
		try {
			disk.writeBatch();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Reached only when the write succeeded; an IOException leaves lastWrite as it was.
		lastWrite = now;
	}

	/** Runs every pending rebuild, writes every dirty node and the stamps, and closes the store. */
	void close() {
		// Without a store nothing persists, so pending rebuilds are not run.
		if (disk == null) {
			return;
		}
		long start = System.nanoTime();
		int waiting = rebuildKeys.size();
		long t = start;
		while (!rebuildKeys.isEmpty()) {
			// The time used is advanced by more than REBUILD_DELAY each round, so every queued
			// entry falls due. Each rebuild schedules its parent at that time, the next round
			// reaches it, and the chain ends at level 6, where markParent stops.
			t += REBUILD_DELAY + 1;
			runDueRebuilds(t, Long.MAX_VALUE);
		}
		long rebuilt = System.nanoTime();
		// all is true here, so nodes still marked queued are written too.
		writeChanged(t, true);
		if (importedChanged || servedChanged) {
			writeStamps();
		}
		try {
			disk.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ShadersCompanion.LOGGER.info("Shaders Companion far store: closed {} {} ({} rebuilds waiting,"
				+ " run in {} ms; written in {} ms): {} sections stored, {} MB in {} region files",
				world, dimension, waiting, (rebuilt - start) / 1_000_000, (System.nanoTime() - rebuilt) / 1_000_000,
				sectionsStored, disk.fileBytes >> 20, disk.regionFiles);
	}

	/** The neighbouring node at the same level, if it is in memory. */
	Node neighbour(Node node, int dx, int dy, int dz) {
		// Uses peek, so a neighbour on disk only is not loaded and the cache order is unchanged.
		return peek(node.level, node.x + dx, node.y + dy, node.z + dz);
	}

	/** The node's borders as per-face bitmaps, or null when there is none. */
	long[] faceMasks(int level, int x, int y, int z) {
		if (!diskBorders) {
			return null;
		}
		long key = Node.key(level, x, y, z);
		// A hit moves the entry to the recent end, so the entries dropped at the FACE_MASKS cap
		// are the least used.
		long[] masks = faceMasks.getAndMoveToLast(key);
		if (masks != null) {
			faceMaskHits++;
			return masks == NO_NODE ? null : masks;
		}
		Node node = null;
		if (disk != null) {
			try {
				node = disk.load(key);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		faceMaskReads++;
		// A missing node is remembered too, so it is not read again.
		masks = node == null ? NO_NODE : masksOf(node);
		keepMasks(key, masks);
		// Callers get null both for a missing node and when the feature is off.
		return masks == NO_NODE ? null : masks;
	}

	private void keepMasks(long key, long[] masks) {
		faceMasks.putAndMoveToLast(key, masks);
		// Past FACE_MASKS entries, the least recently used one is dropped.
		if (faceMasks.size() > FACE_MASKS) {
			faceMasks.removeFirst();
		}
	}

	private long[] masksOf(Node node) {
		// Six faces of 32 × 32 = 1024 bits each, 96 longs in all. Faces 0 and 1 are x = 0 and 31,
		// faces 2 and 3 y, faces 4 and 5 z, with bit a * 32 + b.
		long[] masks = new long[6 * 16];
		for (int a = 0; a < 32; a++) {
			for (int b = 0; b < 32; b++) {
				int bit = a * 32 + b;
				setOpen(masks, 0, bit, node, Node.index(0, a, b));
				setOpen(masks, 1, bit, node, Node.index(31, a, b));
				setOpen(masks, 2, bit, node, Node.index(a, 0, b));
				setOpen(masks, 3, bit, node, Node.index(a, 31, b));
				setOpen(masks, 4, bit, node, Node.index(a, b, 0));
				setOpen(masks, 5, bit, node, Node.index(a, b, 31));
			}
		}
		return masks;
	}

	private void setOpen(long[] masks, int face, int bit, Node node, int i) {
		// A border voxel is set when its state is OPEN or THIN.
		if ((flags(node.state(i)) & (OPEN | THIN)) != 0) {
			int at = face * 1024 + bit;
			// e.g. face 3 with bit 69 gives at = 3141, setting bit 5 of masks[49].
			masks[at >> 6] |= 1L << (at & 63);
		}
	}

	/** Bytes held by the cached nodes. */
	long bytesInMemory() {
		return bytes;
	}
}
