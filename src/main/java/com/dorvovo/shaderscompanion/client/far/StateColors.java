/*
 * Resolves, a little each frame, six face colours and an info word for every state id that
 * StateIds hands out, plus three tint colours for every biome name that BiomeIds publishes. All of
 * it is stored in flat arrays that other threads read through colours(), info() and
 * biomeColours(). frame() drives the work: it restarts the fill when the ids, biomes, level or
 * models change, refreshes the shader property ids, grows the arrays, then calls resolve for each
 * state and resolveBiome for each biome until the time budget runs out. resolve averages texels
 * through quadRegion and region, weighting by quad area, and classifies tints by asking the block
 * tinter against the PROBE level. Readers must check resolvedStates and the biome's resolved flag
 * before trusting an entry, as upColour does.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.client.model.data.ModelData;

/**
 * A stand-in colour for every block state used by the far terrain, one per face, read from the game's
 * models and textures, plus the grass, foliage and water colours of every biome.
 * Built a little each frame, within {@link #BUDGET_NANOS}.
 */
public final class StateColors {
	/** Maximum time spent resolving colours per frame. */
	static final long BUDGET_NANOS = 300_000;

	/**
	 * Two-bit tint kinds stored per face in info; for the three biome kinds, the kind minus one is
	 * the slot of that colour among a biome's four ints, so grass reads slot 0 and water slot 2.
	 */
	public static final int TINT_NONE = 0;
	public static final int TINT_GRASS = 1;
	public static final int TINT_FOLIAGE = 2;
	public static final int TINT_WATER = 3;
	/** {@linkplain #info Info} bits {@value #EMISSION_SHIFT}..15: the light level the state glows at, 0 to 15, from {@link BlockState#getLightEmission}. */
	public static final int EMISSION_SHIFT = 12;

	/** Marker colours the probe level answers for the grass, foliage and water resolvers, and for any other resolver. */
	private static final int GRASS_MARK = 0x01FE01;
	private static final int FOLIAGE_MARK = 0x02FE02;
	private static final int WATER_MARK = 0x03FE03;
	private static final int OTHER_RESOLVER = 0xFFFFFF;
	/**
	 * Cached once; a direction's ordinal is its face index in colours and in the tint bits of
	 * info, so face 1 is up.
	 */
	private static final Direction[] DIRECTIONS = Direction.values();

	/** Six colours per state, one per face in {@link Direction} order, RGBA in bytes (bits 0 to 7 red, bits 24 to 31 coverage). */
	private static volatile int[] colours = new int[0];
	/** Bits 0 to 11: the tint kind of each face, two bits a face; bits 12 to 15: the emission level; bits 16 up: the shader pack's id plus one. */
	private static volatile int[] info = new int[0];
	/** Four ints per biome: grass, foliage and water colour, then 1 once the biome is resolved. */
	private static volatile int[] biomeColours = new int[0];
	/** How many states have colours. */
	private static volatile int resolvedStates;
	/** How many biomes have colours. */
	private static volatile int resolvedBiomes;
	/** Bumped whenever anything changes. */
	private static volatile long version;
	/** Set from any thread by a resource reload: everything resolved here comes out of the models, so it is all redone. */
	private static volatile boolean modelsChanged;

	/** The runtime index given to plain water. */
	private static int waterState = -1;

	/**
	 * The inputs the current fill was built from; frame compares them by identity and restarts
	 * everything when any of them is a different object.
	 */
	private static StateIds ids;
	private static BiomeIds biomes;
	private static ClientLevel level;
	/** The shader pack's block ids by state, and whether they have been read. */
	private static Object2IntMap<BlockState> propertyIds;
	/**
	 * Forces the first frame to take the shader pack's map even when that map is null, which
	 * equals the initial propertyIds.
	 */
	private static boolean propertiesRead;

	/** A rectangle of texels in a sprite. */
	private record Region(TextureAtlasSprite sprite, int x0, int y0, int x1, int y1) {}

	/**
	 * Averages per texel rectangle, shared by states that use the same part of a sprite; cleared
	 * on every restart because a reload may replace the sprites.
	 */
	private static final Map<Region, float[]> regions = new HashMap<>();

	/** Reseeded with a fixed value before each query, so models with random variants always give the same quads. */
	private static final RandomSource random = RandomSource.m_216327_();

	/**
	 * Never reset, so only the first failing state of the session is logged.
	 */
	private static boolean loggedFailure;

	/** Timings, for {@link #status} and {@link #numbers}. */
	private static long stateNanos;
	private static int statesTimed;
	private static long stateMaxNanos;
	private static BlockState slowestState;
	private static long frameNanos;
	private static int framesBusy;
	private static long frameMaxNanos;
	/**
	 * Start of the current fill in nanoseconds, or 0 once its completion has been logged, so the
	 * summary is logged once per fill; lastFillNanos stays -1 until a fill finishes.
	 */
	private static long fillStart;
	private static long lastFillNanos = -1;

	private StateColors() {}

	public static int[] colours() { return colours; }

	public static int[] info() { return info; }

	public static int[] biomeColours() { return biomeColours; }

	/** The runtime index of plain water, or -1 before it is known. */
	static int waterState() { return waterState; }

	/** How many of the leading states have colours. */
	public static int resolvedStates() { return resolvedStates; }

	/** Moves whenever {@linkplain #colours colours} change. */
	public static long version() { return version; }

	/** Called (from any thread) on a resource reload: whatever was resolved came out of the models. */
	public static void modelsChanged() {
		// Only sets a flag, which frame reads and clears on its next call, so a reload on another
		// thread causes exactly one full restart.
		modelsChanged = true;
		FarStore.modelsChanged();
	}

	/**
	 * Called each frame: starts over for new ids, biomes, level or models, then resolves more within the budget.
	 */
	static void frame(StateIds states, BiomeIds biomeIds, ClientLevel clientLevel) {
		// Identity comparisons: passing new StateIds, BiomeIds or a different level object
		// restarts the fill. The state arrays are kept and overwritten as states are resolved
		// again, while resolvedStates at 0 keeps readers away from the old entries; the biome
		// array is replaced so its resolved flags start clear.
		if (states != ids || biomeIds != biomes || clientLevel != level || modelsChanged) {
			modelsChanged = false;
			ids = states;
			biomes = biomeIds;
			level = clientLevel;
			regions.clear();
			resolvedStates = 0;
			resolvedBiomes = 0;
			biomeColours = new int[biomeColours.length];
			fillStart = System.nanoTime();
			waterState = -1;
			version++;
		}
		// When the shader pack's id map is a different object, every already resolved state has
		// its bits 16 up rewritten; states at or above resolvedStates get theirs when they are
		// resolved.
		Object2IntMap<BlockState> properties = WorldRenderingSettings.INSTANCE.getBlockStateIds();
		if (properties != propertyIds || !propertiesRead) {
			propertyIds = properties;
			propertiesRead = true;
			int[] inf = info;
			Minecraft mc = Minecraft.m_91087_();
			for (int id = 0; id < resolvedStates; id++) {
				BlockState state = ids.state(id);
				if (state == null || !(state.m_60734_() instanceof LiquidBlock) || state.m_60819_().m_76178_()) {
					// Keeps the tint kinds and emission in the low 16 bits and swaps only the
					// property id.
					inf[id] = (inf[id] & 0xFFFF) | (propertyId(state) << 16);
				} else {
					// Liquids are resolved again; every other state only takes the new property id.
					try {
						// A full resolve rewrites all six colours and the info word of this
						// liquid; if it throws, the fallback still updates the property id.
						resolve(mc, id);
					} catch (RuntimeException e) {
						inf[id] = (inf[id] & 0xFFFF) | (propertyId(state) << 16);
					}
				}
			}
			version++;
		}
		int size = states.size();
		String[] names = biomeIds.published();
		// Nothing left to do: the timing counters and version stay untouched on idle frames.
		if (resolvedStates >= size && resolvedBiomes >= names.length) {
			return;
		}
		long start = System.nanoTime();
		// Grows to at least twice the old state capacity, so appends cost amortised copies: with
		// info 300 long and size 301, capacity becomes 600. The copies replace the volatile
		// fields, so a reader holding the old array keeps a consistent view.
		if (colours.length < size * 6) {
			int capacity = Math.max(size, info.length * 2);
			colours = Arrays.copyOf(colours, capacity * 6);
			info = Arrays.copyOf(info, capacity);
		}
		if (biomeColours.length < names.length * 4) {
			// Grows to at least four ints per published biome; the new slots are zero, which
			// upColour reads as unresolved.
			biomeColours = Arrays.copyOf(biomeColours, Math.max(names.length, biomeColours.length / 2) * 4);
		}
		Minecraft mc = Minecraft.m_91087_();
		// The budget is checked after each state, so every busy frame resolves at least one state,
		// even when that state takes longer than BUDGET_NANOS.
		for (int id = resolvedStates; id < size; id++) {
			long t0 = System.nanoTime();
			try {
				resolve(mc, id);
			} catch (RuntimeException e) {
				// A broken state model never stops the rest of the work: it is stored grey, and logged once.
				if (!loggedFailure) {
					loggedFailure = true;
					ShadersCompanion.LOGGER.warn(
							"Shaders Companion far terrain: no colour for {} ({}); grey instead (logged once)",
							ids.state(id), e.toString());
				}
				// Grey with full coverage on all six faces and no tint kind, but the emission and
				// property id are still filled in.
				Arrays.fill(colours, id * 6, id * 6 + 6, 0xFF808080);
				info[id] = (emission(ids.state(id)) << EMISSION_SHIFT)
						| (propertyId(ids.state(id)) << 16);
			}
			// Compared by identity against the block's default state; the match also runs for a
			// state that failed to resolve.
			if (ids.state(id) == Blocks.f_49990_.m_49966_()) {
				waterState = id;
			}
			long nanos = System.nanoTime() - t0;
			stateNanos += nanos;
			statesTimed++;
			if (nanos > stateMaxNanos) {
				stateMaxNanos = nanos;
				slowestState = ids.state(id);
			}
			// Published only after this state's colours and info are written, so a reader that
			// sees resolvedStates past an id also sees its entries.
			resolvedStates = id + 1;
			if (System.nanoTime() - start >= BUDGET_NANOS) {
				break;
			}
		}
		// The budget is checked before each biome, and biomes share whatever the states left, so a
		// frame whose states used it all resolves no biome.
		for (int biome = resolvedBiomes; biome < names.length; biome++) {
			if (System.nanoTime() - start >= BUDGET_NANOS) {
				break;
			}
			resolveBiome(biome, names[biome]);
			resolvedBiomes = biome + 1;
		}
		// Bumped on every frame that did work, even if it resolved a single state, so consumers
		// can pick up each step.
		version++;
		long nanos = System.nanoTime() - start;
		frameNanos += nanos;
		framesBusy++;
		frameMaxNanos = Math.max(frameMaxNanos, nanos);
		// fillStart is zeroed after logging, so a completed fill logs its summary once; a restart
		// sets it again.
		if (resolvedStates >= size && resolvedBiomes >= names.length && fillStart != 0) {
			lastFillNanos = System.nanoTime() - fillStart;
			fillStart = 0;
			ShadersCompanion.LOGGER.info(
					"Shaders Companion far terrain: colours of {} block states and {} biomes in {} ms over {} frames"
							+ " ({} us a state, at most {} us for {}; {} us a frame, at most {} us)",
					size, names.length, lastFillNanos / 1_000_000, framesBusy,
					String.format("%.1f", stateNanos / 1000.0 / Math.max(1, statesTimed)), stateMaxNanos / 1000,
					slowestState, String.format("%.0f", frameNanos / 1000.0 / Math.max(1, framesBusy)),
					frameMaxNanos / 1000);
		}
	}

	/** One line describing progress and timings. */
	static String status() {
		// Copied to a local because frame may replace ids; before the first frame the total reads
		// zero.
		StateIds s = ids;
		return String.format("colours of %d of %d block states, %.0f us a state (at most %.0f), %.0f us a frame while working (at most %.0f)",
				resolvedStates, s == null ? 0 : s.size(),
				statesTimed == 0 ? 0 : stateNanos / 1000.0 / statesTimed, stateMaxNanos / 1000.0,
				framesBusy == 0 ? 0 : frameNanos / 1000.0 / framesBusy, frameMaxNanos / 1000.0);
	}

	/** Raw numbers: states timed, their total and worst nanoseconds, frames worked, their total and worst nanoseconds, last finished fill. */
	static long[] numbers() {
		return new long[] { statesTimed, stateNanos, stateMaxNanos, framesBusy, frameNanos, frameMaxNanos, lastFillNanos };
	}

	/** The up face colour of a state in a biome, packed 0xRRGGBB, or -1 while the state or the biome is not resolved. */
	static int upColour(int state, int biome) {
		// The state is checked against resolvedStates here; the biome is checked below, and only
		// when the up face is tinted.
		if (state >= resolvedStates) {
			return -1;
		}
		int[] c = colours;
		int[] inf = info;
		int[] b = biomeColours;
		// Index 1 of the six faces is the up face, and its tint kind sits in info bits 2 and 3.
		int rgba = c[state * 6 + 1];
		int kind = (inf[state] >> 2) & 3;
		int r = rgba & 255;
		int g = (rgba >> 8) & 255;
		int blue = (rgba >> 16) & 255;
		if (kind != TINT_NONE) {
			if (biome * 4 + 3 >= b.length || b[biome * 4 + 3] == 0) {
				return -1;
			}
			// Kinds 1 to 3 map to slots 0 to 2. Biome colours are stored red low like texture
			// colours, so each channel pairs with its own: a red of 200 under a tint red of 128
			// gives 200 * 128 / 255 = 100.
			int tint = b[biome * 4 + kind - 1];
			r = r * (tint & 255) / 255;
			g = g * ((tint >> 8) & 255) / 255;
			blue = blue * ((tint >> 16) & 255) / 255;
		}
		// Repacked red high, unlike the stored arrays.
		return (r << 16) | (g << 8) | blue;
	}

	/** The shader pack's id for the state plus one, zero for none. */
	private static int propertyId(BlockState state) {
		Object2IntMap<BlockState> map = propertyIds;
		if (state == null || map == null) {
			return 0;
		}
		int id = map.getInt(state);
		// Shifted by one so zero can mean no id, and masked to 16 bits to fit bits 16 to 31 of
		// info: id 0 is stored as 1, and a negative answer as 0.
		return id < 0 ? 0 : (id + 1) & 0xFFFF;
	}

	private static void resolve(Minecraft mc, int id) {
		BlockState state = ids.state(id);
		int base = id * 6;
		// Null states, from unknown or unparsed ids, and states for which m_60795_ holds get
		// all-zero colours and info: no coverage, no tint, no emission, no property id.
		if (state == null || state.m_60795_()) {
			Arrays.fill(colours, base, base + 6, 0);
			info[id] = 0;
			return;
		}
		BakedModel model = mc.m_91289_().m_110910_(state);
		// The quads of every face, and all of them together.
		List<BakedQuad>[] byFace = new List[6];
		List<BakedQuad> all = new ArrayList<>();
		for (Direction d : DIRECTIONS) {
			random.m_188584_(42);
			byFace[d.ordinal()] = new ArrayList<>(model.getQuads(state, d, random, ModelData.EMPTY, null));
			all.addAll(byFace[d.ordinal()]);
		}
		random.m_188584_(42);
		// Quads without a cull face go to the face they point at.
		for (var quad : model.getQuads(state, null, random, ModelData.EMPTY, null)) {
			byFace[quad.m_111306_().ordinal()].add(quad);
			all.add(quad);
		}
		// Liquids take their colour from the fluid.
		int kinds = 0;
		// Liquids skip the quads: one fluid colour on all six faces, with its fourth component as
		// coverage and no tint kind.
		float[] liquid = state.m_60734_() instanceof LiquidBlock
				? com.dorvovo.shaderscompanion.client.Fluids.liquidColour(state.m_60819_().getFluidType()) : null;
		if (liquid != null) {
			// An alpha of 1 makes rgba pass the channels through undivided, straight into its
			// encoding step.
			int rgba = rgba(liquid[0] * 255, liquid[1] * 255, liquid[2] * 255, 1, liquid[3]);
			Arrays.fill(colours, base, base + 6, rgba);
		} else if (!all.isEmpty() && !(state.m_60734_() instanceof LiquidBlock)) {
			for (int f = 0; f < 6; f++) {
				// A face with no quads of its own uses all of them.
				List<BakedQuad> quads = byFace[f].isEmpty() ? all : byFace[f];
				// Plain and tinted quads are summed apart; the plain ones win when there are any.
				double[] plain = new double[5];
				double[] tinted = new double[5];
				// The tint index of the first tinted quad stands for the whole face; later tinted
				// quads with other indices are averaged in without a probe of their own.
				int tintIndex = -1;
				for (BakedQuad quad : quads) {
					// Quads with zero area add nothing, so a face whose quads all have zero area
					// ends up fully transparent with no tint kind.
					double area = area(quad);
					if (area <= 0) {
						continue;
					}
					// Area weighting: a quad twice the size counts twice as much.
					float[] s = quadRegion(quad);
					double[] sum = quad.m_111304_() ? tinted : plain;
					if (quad.m_111304_() && tintIndex < 0) {
						tintIndex = quad.m_111305_();
					}
					// Weighted by the quad's area.
					sum[0] += s[0] * area;
					sum[1] += s[1] * area;
					sum[2] += s[2] * area;
					sum[3] += s[3] * area;
					sum[4] += area;
				}
				// Example: a face with a plain quad of area 1 and a tinted quad of area 1 uses
				// only the plain sums, keeps TINT_NONE and never probes.
				double[] use = plain[4] > 0 ? plain : tinted;
				int kind = TINT_NONE;
				// A face with quads of its own takes their summed coverage, a borrowing face the mean.
				double coverage = byFace[f].isEmpty() ? use[3] / Math.max(1e-9, use[4]) : use[3];
				// Passing the mean alpha as alpha lets rgba divide it back out, so each channel
				// becomes sum over sum[3]: transparent texels lower the coverage but never darken
				// the colour.
				int rgba = use[3] <= 0 ? 0 : rgba(use[0] / use[4], use[1] / use[4], use[2] / use[4], use[3] / use[4], coverage);
				if (use == tinted && tinted[4] > 0) {
					// The probe answers a marker when the tinter returns a biome colour unchanged;
					// the face then stores its untinted colour, and the biome colour is applied
					// later, as upColour does.
					int tint = probe(mc, state, tintIndex);
					kind = kindOf(tint);
					if (kind < 0) {
						// A tint that is no biome colour: multiplied into the stored colour.
						rgba = multiply(rgba, tint);
						kind = TINT_NONE;
					}
				}
				colours[base + f] = rgba;
				// Face f's kind goes to bits 2f and 2f+1, filling bits 0 to 11 over the six faces.
				kinds |= kind << (2 * f);
			}
		} else {
			// No quads: colour and tint from the particle sprite and the block's tinter.
			TextureAtlasSprite sprite = model.getParticleIcon(ModelData.EMPTY);
			// The whole particle sprite is averaged, and tint index 0 is assumed for the tinter.
			float[] s = region(sprite, 0, 0, sprite.m_245424_().m_246492_(), sprite.m_245424_().m_245330_());
			int tint = probe(mc, state, 0);
			int kind = kindOf(tint);
			// No face to measure coverage on: the sprite's own coverage is used.
			int rgba = rgba(s[0], s[1], s[2], s[3], s[3]);
			if (kind < 0) {
				rgba = multiply(rgba, tint);
				kind = TINT_NONE;
			}
			for (int f = 0; f < 6; f++) {
				colours[base + f] = rgba;
				kinds |= kind << (2 * f);
			}
		}
		// Written last, after all six colours, so a state's colours and info word are both
		// complete before frame advances resolvedStates.
		info[id] = kinds | (emission(state) << EMISSION_SHIFT) | (propertyId(state) << 16);
	}

	/** The state's light emission, 0 to 15, read in an empty world at the origin; 0 if that fails. */
	private static int emission(BlockState state) {
		if (state == null) {
			return 0;
		}
		try {
			// Clamped to four bits so it cannot spill into the property id above bit 15.
			return Math.max(0, Math.min(15, state.getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Packs a linear average back into the texture encoding, with coverage 0 to 1 as bits 24..31. */
	private static int rgba(double r, double g, double b, double alpha, double coverage) {
		// Zero alpha means nothing covered the region; returning 0 avoids the division and gives
		// zero coverage.
		if (alpha <= 0) {
			return 0;
		}
		// Example: a region of half opaque red 255 and half transparent texels averages to 127.5
		// with alpha 0.5; dividing gives 255 back, which encodes to 255.
		int ri = (int) Math.round(encoded(Math.min(255, r / alpha)));
		int gi = (int) Math.round(encoded(Math.min(255, g / alpha)));
		int bi = (int) Math.round(encoded(Math.min(255, b / alpha)));
		int a = (int) Math.round(Math.max(0.0, Math.min(1.0, coverage)) * 255);
		return ri | (gi << 8) | (bi << 16) | (a << 24);
	}

	/** Textures store pixels gamma encoded; colours are averaged in linear light. */
	private static double linear(double channel) {
		// Gamma 2.2: a stored 128 becomes about 56 in linear light, and averaging black and white
		// gives 127.5 linear, which encoded maps back to about 186 rather than 128.
		return encodedAverage ? channel : 255.0 * Math.pow(channel / 255.0, 2.2);
	}

	private static double encoded(double linear) {
		// Negative inputs are clamped to 0 before the root, and rgba has already capped the input
		// at 255.
		return encodedAverage ? linear : 255.0 * Math.pow(Math.max(0.0, linear) / 255.0, 1.0 / 2.2);
	}

	/** Averages the channels as stored instead of in linear light. */
	private static volatile boolean encodedAverage;

	/**
	 * Switches both conversions to identity; regions cached before the switch keep their old
	 * values until the next restart clears the cache.
	 */
	public static void encodedAverageForChecks(boolean on) { encodedAverage = on; }

	/** Multiplies an RGBA colour (red low) by a 0xRRGGBB tint, keeping its coverage. */
	private static int multiply(int rgba, int rgb) {
		// The tint is 0xRRGGBB while the colour is red low, so red pairs with bits 16 to 23 of the
		// tint.
		int r = ((rgba & 255) * ((rgb >> 16) & 255)) / 255;
		int g = (((rgba >> 8) & 255) * ((rgb >> 8) & 255)) / 255;
		int b = (((rgba >> 16) & 255) * (rgb & 255)) / 255;
		return r | (g << 8) | (b << 16) | (rgba & 0xFF000000);
	}

	/** Which tint a probed colour stands for: none (-1), one of the three biome colours, or -1 for any other tint. */
	private static int kindOf(int tint) {
		// A tinter answer of -1 means no tint. Markers are recognised only by exact match, so a
		// tinter that alters the biome colour in any way is classed as another tint and multiplied
		// in.
		return tint == -1 ? TINT_NONE : tint == GRASS_MARK ? TINT_GRASS
				: tint == FOLIAGE_MARK ? TINT_FOLIAGE : tint == WATER_MARK ? TINT_WATER : -1;
	}

	private static int probe(Minecraft mc, BlockState state, int tintIndex) {
		try {
			// Asks the game's block colour handler with the PROBE level at the origin, so a tinter
			// that consults a biome resolver reads one of the markers.
			return mc.m_91298_().m_92577_(state, PROBE, BlockPos.f_121853_, tintIndex);
		} catch (RuntimeException e) {
			// Tinters that fail on the probe level are asked again without one.
			try {
				// The retry passes a null level and position; a second failure gives -1, which
				// kindOf treats as no tint.
				return mc.m_91298_().m_92577_(state, null, null, tintIndex);
			} catch (RuntimeException ignored) {
				return -1;
			}
		}
	}

	/** What the tinter asks: a marker out of every biome colour resolver, and an empty world otherwise. */
	private static final BlockAndTintGetter PROBE = new BlockAndTintGetter() {
		@Override public float m_7717_(Direction direction, boolean shade) { return 1; }
		@Override public LevelLightEngine m_5518_() { return null; }
		// Identity comparison with the three BiomeColors resolvers; any other resolver gets
		// 0xFFFFFF, so a tinter that passes that answer straight through multiplies by white and
		// leaves the colour unchanged.
		@Override public int m_6171_(BlockPos pos, ColorResolver resolver) {
			return resolver == BiomeColors.f_108789_ ? GRASS_MARK
					: resolver == BiomeColors.f_108790_ ? FOLIAGE_MARK
					: resolver == BiomeColors.f_108791_ ? WATER_MARK : OTHER_RESOLVER;
		}
		@Override public BlockEntity m_7702_(BlockPos pos) { return null; }
		// Every position answers one fixed block state, the one StateIds stores at AIR, and one
		// fixed fluid state.
		@Override public BlockState m_8055_(BlockPos pos) { return Blocks.f_50016_.m_49966_(); }
		@Override public FluidState m_6425_(BlockPos pos) { return Fluids.f_76191_.m_76145_(); }
		@Override public int m_141928_() { return 384; }
		@Override public int m_141937_() { return -64; }
	};

	/**
	 * Length of the cross product of the edges from vertex 0 to vertices 1 and 3, which is the
	 * quad's area when the quad is a parallelogram; positions are the first three ints of each
	 * vertex, and stride is the number of ints per vertex. A unit square gives 1.
	 */
	private static double area(BakedQuad quad) {
		int[] v = quad.m_111303_();
		int stride = v.length / 4;
		float x0 = Float.intBitsToFloat(v[0]);
		float y0 = Float.intBitsToFloat(v[1]);
		float z0 = Float.intBitsToFloat(v[2]);
		float ax = Float.intBitsToFloat(v[stride]) - x0;
		float ay = Float.intBitsToFloat(v[stride + 1]) - y0;
		float az = Float.intBitsToFloat(v[stride + 2]) - z0;
		float bx = Float.intBitsToFloat(v[3 * stride]) - x0;
		float by = Float.intBitsToFloat(v[3 * stride + 1]) - y0;
		float bz = Float.intBitsToFloat(v[3 * stride + 2]) - z0;
		double cx = ay * bz - az * by;
		double cy = az * bx - ax * bz;
		double cz = ax * by - ay * bx;
		return Math.sqrt(cx * cx + cy * cy + cz * cz);
	}

	/** The texel rectangle of its sprite that a quad's texture coordinates cover. */
	private static float[] quadRegion(BakedQuad quad) {
		// Texture coordinates are the fifth and sixth ints of each vertex; their bounding box is
		// mapped from atlas coordinates to texels of this sprite.
		TextureAtlasSprite sprite = quad.m_173410_();
		int[] v = quad.m_111303_();
		int stride = v.length / 4;
		float uMin = Float.MAX_VALUE;
		float uMax = -Float.MAX_VALUE;
		float vMin = Float.MAX_VALUE;
		float vMax = -Float.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			float u = Float.intBitsToFloat(v[i * stride + 4]);
			float w = Float.intBitsToFloat(v[i * stride + 5]);
			uMin = Math.min(uMin, u);
			uMax = Math.max(uMax, u);
			vMin = Math.min(vMin, w);
			vMax = Math.max(vMax, w);
		}
		int width = sprite.m_245424_().m_246492_();
		int height = sprite.m_245424_().m_245330_();
		float du = sprite.m_118410_() - sprite.m_118409_();
		float dv = sprite.m_118412_() - sprite.m_118411_();
		int x0 = 0;
		int x1 = width;
		int y0 = 0;
		int y1 = height;
		// A sprite with zero atlas extent falls back to the whole sprite.
		if (du != 0 && dv != 0) {
			// The 1e-3 nudges keep a coordinate lying exactly on a texel edge from pulling in the
			// neighbouring texel: on a sprite 16 wide, u from the sprite's start to its middle
			// gives floor(0.001) = 0 and ceil(7.999) = 8, so texels 0 to 7. The clamps keep at
			// least one texel.
			x0 = clamp((int) Math.floor((uMin - sprite.m_118409_()) / du * width + 1e-3), 0, width - 1);
			x1 = clamp((int) Math.ceil((uMax - sprite.m_118409_()) / du * width - 1e-3), x0 + 1, width);
			y0 = clamp((int) Math.floor((vMin - sprite.m_118411_()) / dv * height + 1e-3), 0, height - 1);
			y1 = clamp((int) Math.ceil((vMax - sprite.m_118411_()) / dv * height - 1e-3), y0 + 1, height);
		}
		return region(sprite, x0, y0, x1, y1);
	}

	private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

	/** Alpha-weighted linear colour and mean alpha per texel of a region, cached. */
	private static float[] region(TextureAtlasSprite sprite, int x0, int y0, int x1, int y1) {
		// The key includes the sprite object, so equal rectangles of different sprites are cached
		// apart.
		Region key = new Region(sprite, x0, y0, x1, y1);
		float[] cached = regions.get(key);
		if (cached != null) {
			return cached;
		}
		double r = 0;
		double g = 0;
		double b = 0;
		double a = 0;
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// Frame 0 only; each pixel is read red low with alpha in the top byte, and every
				// channel is weighted by its alpha so transparent texels add nothing.
				int c = sprite.getPixelRGBA(0, x, y);
				double alpha = (c >>> 24) / 255.0;
				r += linear(c & 255) * alpha;
				g += linear((c >> 8) & 255) * alpha;
				b += linear((c >> 16) & 255) * alpha;
				a += alpha;
				n++;
			}
		}
		// An empty rectangle gives zeros, which rgba turns into a transparent colour.
		float[] out = n == 0 ? new float[4] : new float[] { (float) (r / n), (float) (g / n), (float) (b / n), (float) (a / n) };
		regions.put(key, out);
		return out;
	}

	private static void resolveBiome(int id, String name) {
		// Defaults when the biome is unknown.
		int grass = 0x91BD59;
		int foliage = 0x77AB2F;
		int water = 0x3F76E4;
		ClientLevel lvl = level;
		if (!name.isEmpty() && lvl != null) {
			ResourceLocation location = ResourceLocation.m_135820_(name);
			Biome biome = location == null ? null
					: lvl.m_9598_().m_175515_(Registries.f_256952_).m_6612_(location).orElse(null);
			if (biome != null) {
				// One grass colour per biome, taken at position zero.
				grass = biome.m_47464_(0, 0);
				foliage = biome.m_47542_();
				water = biome.m_47560_();
			}
		}
		int[] b = biomeColours;
		// Stored red low with full alpha, like texture colours, then flagged as resolved in slot
		// 3; slots left at zero by growth read as unresolved.
		b[id * 4] = rgbaOf(grass);
		b[id * 4 + 1] = rgbaOf(foliage);
		b[id * 4 + 2] = rgbaOf(water);
		b[id * 4 + 3] = 1;
	}

	private static int rgbaOf(int rgb) {
		// Swaps red and blue and adds full alpha: 0x112233 becomes 0xFF332211.
		return ((rgb >> 16) & 255) | (rgb & 0xFF00) | ((rgb & 255) << 16) | 0xFF000000;
	}
}
