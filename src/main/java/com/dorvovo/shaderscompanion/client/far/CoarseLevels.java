/*
 * Downsamples a 32x32x32 child node into one 16x16x16 octant of its parent. Each parent cell is
 * chosen from its eight child cells by water, an air majority, or a vote among exposed solid
 * cells, and takes the brightest sky and block light of its open child cells. Exposure at the
 * child's border reads the six face neighbours through FarNodes, using loaded nodes or else their
 * saved face masks. Biomes are downsampled with a plain majority. Scratch arrays and neighbour
 * fields are reused across calls, so one instance handles one fold at a time.
 */
package com.dorvovo.shaderscompanion.client.far;

import java.util.Arrays;

/**
 * Builds coarser levels by folding a child node's cells into its parent, 2x2x2 child
 * cells per parent cell, using the six face neighbours to judge exposure.
 */
final class CoarseLevels {
	private final FarNodes nodes;
	/** Scratch: which cells of the node being folded are not solid. */
	private final boolean[] open = new boolean[Node.VOXELS];
	/** Scratch: the eight cells under one parent cell. */
	private final int[] ids = new int[8];
	private final int[] exposed = new int[8];
	private final byte[] lights = new byte[8];
	private final int[] biomeVotes = new int[8];
	/**
	 * Allocated on the first uniform child and refilled for each one, so a uniform child is read
	 * like a full one.
	 */
	private int[] uniformState;
	private byte[] uniformLight;

	private Node west, east, down, up, north, south;
	private long[] westMasks, eastMasks, downMasks, upMasks, northMasks, southMasks;

	CoarseLevels(FarNodes nodes) {
		this.nodes = nodes;
	}

	/** Folds {@code child} into the given octant of {@code parent}'s cell block. */
	void fold(Node child, Node parent, int octant) {
		this.nodes.expand(parent);
		int[] state = child.state;
		byte[] childLight = child.light;

		if (state == null) {
			if (this.uniformState == null) {
				this.uniformState = new int[Node.VOXELS];
				this.uniformLight = new byte[Node.VOXELS];
			}

			Arrays.fill(this.uniformState, child.uniformState);
			Arrays.fill(this.uniformLight, child.uniformLight);
			state = this.uniformState;
			childLight = this.uniformLight;
		}

		for (int i = 0; i < Node.VOXELS; i++) {
			// A cell counts as open when its flags have bit 1 or bit 4 set.
			this.open[i] = (this.nodes.flags(state[i]) & (FarNodes.OPEN | FarNodes.THIN)) != 0;
		}

		// Prefer loaded neighbours; otherwise fall back to their saved face masks.
		this.west = this.nodes.neighbour(child, -1, 0, 0);
		this.east = this.nodes.neighbour(child, 1, 0, 0);
		this.down = this.nodes.neighbour(child, 0, -1, 0);
		this.up = this.nodes.neighbour(child, 0, 1, 0);
		this.north = this.nodes.neighbour(child, 0, 0, -1);
		this.south = this.nodes.neighbour(child, 0, 0, 1);

		// Masks are fetched only for neighbours that are not loaded; when both are null, openIn
		// treats that side as closed.
		this.westMasks = this.west == null ? this.nodes.faceMasks(child.level, child.x - 1, child.y, child.z) : null;
		this.eastMasks = this.east == null ? this.nodes.faceMasks(child.level, child.x + 1, child.y, child.z) : null;
		this.downMasks = this.down == null ? this.nodes.faceMasks(child.level, child.x, child.y - 1, child.z) : null;
		this.upMasks = this.up == null ? this.nodes.faceMasks(child.level, child.x, child.y + 1, child.z) : null;
		this.northMasks = this.north == null ? this.nodes.faceMasks(child.level, child.x, child.y, child.z - 1) : null;
		this.southMasks = this.south == null ? this.nodes.faceMasks(child.level, child.x, child.y, child.z + 1) : null;

		// Octant bits pick the half on each axis: octant 5 (binary 101) gives ox 16, oy 0, oz 16.
		int ox = (octant & 1) * 16;
		int oy = (octant >> 1 & 1) * 16;
		int oz = (octant >> 2 & 1) * 16;
		int knownChange = 0;

		for (int cy = 0; cy < 16; cy++) {
			for (int cz = 0; cz < 16; cz++) {
				for (int cx = 0; cx < 16; cx++) {
					int k = 0;
					int known = 0;
					int air = 0;
					int caveFaces = 0;
					int surfaceFaces = 0;
					int water = 0;
					int sky = 0;
					int block = 0;

					// The upper layer is walked first, so py == 1 cells are seen before lower
					// ones; k runs 0 to 7, matching ids and exposed.
					for (int py = 1; py >= 0; py--) {
						for (int pz = 0; pz < 2; pz++) {
							for (int px = 0; px < 2; px++, k++) {
								int x = (cx << 1) + px;
								int y = (cy << 1) + py;
								int z = (cz << 1) + pz;
								int i = Node.index(x, y, z);
								int id = state[i];
								this.ids[k] = id;
								this.exposed[k] = 0;

								// Id 0 is unknown data: it adds nothing to known, light or the
								// counts.
								if (id == StateIds.UNKNOWN) {
									continue;
								}

								known++;
								byte flags = this.nodes.flags(id);

								if (this.open[i]) {
									// Light packs sky in the high nibble and block in the low one;
									// 0xA3 gives sky 10 and block 3, and the parent keeps the
									// maximum of each.
									int light = childLight[i];
									sky = Math.max(sky, light >> 4 & 15);
									block = Math.max(block, light & 15);
								}

								// Id 1 and cells with flag bit 4 count as air and are never marked
								// exposed.
								if (id == StateIds.AIR || (flags & FarNodes.THIN) != 0) {
									air++;
									continue;
								}

								// The first water cell in the upper layer takes the column.
								if (py == 1 && water == 0 && (flags & FarNodes.WATER) != 0) {
									water = id;
								}

								// A cell is exposed on top if the cell above it is not
								// solid, otherwise on a side if any other neighbour is not.
								boolean open = y < 31
										? this.open[Node.index(x, y + 1, z)]
										: this.openIn(this.up, this.upMasks, 2, x, 0, z);

								if (open) {
									this.exposed[k] = 2;
									surfaceFaces++;
								} else if (this.exposed(x, y, z)) {
									this.exposed[k] = 1;
								}

								if (this.exposed[k] > 0) {
									// Flag bit 8 makes an exposed cell count double.
									caveFaces += (flags & FarNodes.SHEER) != 0 ? 2 : 1;
								}
							}
						}
					}

					// An all-unknown group leaves the parent cell as it was.
					if (known == 0) {
						continue;
					}

					int result;

					// Water wins outright. Air needs over half the known cells and caveFaces * 8 <
					// known * 3, for example 8 known, 5 air and at most 2 weighted faces.
					// Otherwise the vote favours top-exposed cells, then side-exposed ones, then
					// any solid cell.
					if (water != 0) {
						result = water;
					} else if (air * 2 > known && caveFaces * 8 < known * 3) {
						// Mostly air with few exposed solid cells: the parent cell is air.
						result = StateIds.AIR;
					} else {
						result = this.vote(surfaceFaces > 0 ? 2 : caveFaces > 0 ? 1 : 0);
					}

					int p = Node.index(ox + cx, oy + cy, oz + cz);
					// Keeps parent.known equal to its count of non-zero cells: unknown to water
					// adds 1, solid to 0 subtracts 1, solid to air changes nothing.
					knownChange += (result != 0 ? 1 : 0) - (parent.state[p] != 0 ? 1 : 0);
					parent.state[p] = result;
					parent.light[p] = (byte) (sky << 4 | block);
				}
			}
		}

		parent.known += knownChange;

		// Each parent biome cell takes the most common of its 2x2x2 child biome cells.
		for (int by = 0; by < 4; by++) {
			for (int bz = 0; bz < 4; bz++) {
				for (int bx = 0; bx < 4; bx++) {
					int k = 0;

					for (int y = 0; y < 2; y++) {
						for (int z = 0; z < 2; z++) {
							for (int x = 0; x < 2; x++) {
								// Child biome cells 0 to 7 on each axis fold into parent cells 0
								// to 3, and ox / 4 shifts them into the parent's matching half,
								// e.g. ox 16 gives 4 to 7.
								this.biomeVotes[k++] = child.biome(Node.biomeIndex((bx << 1) + x, (by << 1) + y, (bz << 1) + z));
							}
						}
					}

					int biome = mostCommon(this.biomeVotes);

					// A zero result keeps the parent's previous biome.
					if (biome != 0) {
						parent.biome[Node.biomeIndex(ox / 4 + bx, oy / 4 + by, oz / 4 + bz)] = (short) biome;
					}
				}
			}
		}
	}

	/** The most common solid id among the cells exposed at least at {@code minimum}. */
	private int vote(int minimum) {
		int best = 0;
		int bestVotes = 0;

		for (int a = 0; a < 8; a++) {
			int id = this.ids[a];

			if (id == StateIds.UNKNOWN || id == StateIds.AIR || this.exposed[a] < minimum
					|| (this.nodes.flags(id) & FarNodes.THIN) != 0) {
				continue;
			}

			int votes = 0;

			// Counting from a onward gives the full count at an id's first occurrence, and the
			// strict > keeps the earlier id on a tie.
			for (int b = a; b < 8; b++) {
				if (this.ids[b] == id && this.exposed[b] >= minimum) {
					votes++;
				}
			}

			if (votes > bestVotes) {
				best = id;
				bestVotes = votes;
			}
		}

		return best;
	}

	/** The most common non-zero value; ties go to the earlier one. */
	private static int mostCommon(int[] values) {
		int best = 0;
		int bestVotes = 0;

		for (int a = 0; a < values.length; a++) {
			int value = values[a];

			if (value == 0) {
				continue;
			}

			int votes = 0;

			for (int b = a; b < values.length; b++) {
				if (values[b] == value) {
					votes++;
				}
			}

			if (votes > bestVotes) {
				best = value;
				bestVotes = votes;
			}
		}

		return best;
	}

	private boolean exposed(int x, int y, int z) {
		// Each face index names the neighbour's side touching this node, and the coordinate on the
		// crossed axis wraps to the far end, so x 0 reads the west node at x 31. The up side is
		// checked by the caller before this runs.
		return (x > 0 ? this.open[Node.index(x - 1, y, z)] : this.openIn(this.west, this.westMasks, 1, 31, y, z))
				|| (x < 31 ? this.open[Node.index(x + 1, y, z)] : this.openIn(this.east, this.eastMasks, 0, 0, y, z))
				|| (y > 0 ? this.open[Node.index(x, y - 1, z)] : this.openIn(this.down, this.downMasks, 3, x, 31, z))
				|| (z > 0 ? this.open[Node.index(x, y, z - 1)] : this.openIn(this.north, this.northMasks, 5, x, y, 31))
				|| (z < 31 ? this.open[Node.index(x, y, z + 1)] : this.openIn(this.south, this.southMasks, 4, x, y, 0));
	}

	/** Whether a neighbour's cell, or its bit in the saved face masks, is not solid. */
	private boolean openIn(Node node, long[] masks, int face, int x, int y, int z) {
		if (node != null) {
			return (this.nodes.flags(node.state(Node.index(x, y, z))) & (FarNodes.OPEN | FarNodes.THIN)) != 0;
		}

		if (masks == null) {
			// No data for this neighbour: treat it as closed.
			return false;
		}

		// Each face holds 32x32 bits, 1024 per face in 16 longs; face 2 at x 3, z 5 gives at 2149,
		// which is long 33, bit 37.
		int a = face < 2 ? y : x;
		int b = face < 4 ? z : y;
		int at = face * 1024 + a * 32 + b;
		return (masks[at >> 6] & (1L << (at & 63))) != 0L;
	}
}
