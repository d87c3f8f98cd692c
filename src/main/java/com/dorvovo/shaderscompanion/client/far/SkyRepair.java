/*
 * Repairs the skylight of one 16×16×16 section (4096 voxels, index x + 16·z + 256·y, skylight in
 * the high nibble of each light byte) against the six neighbouring sections held in memory. own
 * pulls light across shared faces into the caller's arrays, and push pushes it into neighbours,
 * writing back only voxels that changed. Both use prepare, then raise, then relax on shared
 * scratch arrays, so an instance handles one call at a time. Each returns the number of voxels
 * whose light changed.
 */
package com.dorvovo.shaderscompanion.client.far;

final class SkyRepair {

	/**
	 * When set, own and push return 0 without touching anything.
	 */
	static volatile boolean off;

	private final FarNodes nodes;

	/**
	 * A voxel is queued at most once at a time because of queued, so count never exceeds 4096 and
	 * the ring indexing with & 4095 cannot overrun.
	 */
	private final int[] queue = new int[4096];
	private final boolean[] queued = new boolean[4096];
	private int head, count;

	/**
	 * clear marks voxels whose flags have bit 0b100000; before holds the light as it was when
	 * prepare ran, used to count and write back changes.
	 */
	private final boolean[] clear = new boolean[4096];
	private final byte[] before = new byte[4096];

	/**
	 * Scratch copy of a neighbour section, laid out in the same voxel order as ids and light.
	 */
	private final int[] otherIds = new int[4096];
	private final byte[] otherLight = new byte[4096];

	SkyRepair(FarNodes nodes) {
		this.nodes = nodes;
	}

	private boolean clearId(int id) {
		return (nodes.flags(id) & FarNodes.CLEAR) != 0;
	}

	/**
	 * pull skylight from the stored neighbor sections into our own section
	 */
	int own(int sx, int sy, int sz, int[] ids, byte[] light) {
		if (off || !prepare(ids, light)) {
			return 0;
		}
		// Existing lit voxels are queued first so that light raised from the faces also meets
		// their spread.
		for (int i = 0; i < 4096; i++) {
			if (clear[i] && (light[i] & 255) >> 4 >= 2) {
				enqueue(i);
			}
		}
		for (int face = 0; face < 6; face++) {
			int axis = face >> 1;
			int d = (face & 1) != 0 ? 1 : -1;
			int nsx = sx + (axis == 0 ? d : 0);
			int nsy = sy + (axis == 1 ? d : 0);
			int nsz = sz + (axis == 2 ? d : 0);
			Node n = storedInMemory(nsx, nsy, nsz);
			if (n == null) {
				continue;
			}
			// A level-0 node spans 2×2×2 sections, so the low bit of each section coordinate picks
			// the 16-voxel offset inside it.
			int ox = (nsx & 1) * 16, oy = (nsy & 1) * 16, oz = (nsz & 1) * 16;
			// inside is our boundary layer on this face; across is the touching layer of the
			// neighbour.
			int inside = d > 0 ? 15 : 0;
			int across = d > 0 ? 0 : 15;
			for (int a = 0; a < 16; a++) {
				for (int b = 0; b < 16; b++) {
					int i = index(axis, inside, a, b);
					if (!clear[i]) {
						continue;
					}
					int u = Node.index(
							ox + coordX(axis, across, a),
							oy + coordY(axis, across, a, b),
							oz + coordZ(axis, across, b));
					if (clearId(n.state(u))) {
						// Light entering from the section above keeps 15 when it is full; any
						// other direction loses one level.
						raise(i, spread(n.light(u) >> 4, axis == 1 && d > 0), light);
					}
				}
			}
		}
		return relax(light);
	}

	/**
	 * push our skylight into the stored neighbor sections where it would be brighter than theirs
	 */
	int push(int sx, int sy, int sz, int[] ids, byte[] light, long now) {
		if (off) {
			return 0;
		}
		int raised = 0;
		for (int face = 0; face < 6; face++) {
			int axis = face >> 1;
			int d = (face & 1) != 0 ? 1 : -1;
			int nsx = sx + (axis == 0 ? d : 0);
			int nsy = sy + (axis == 1 ? d : 0);
			int nsz = sz + (axis == 2 ? d : 0);
			Node n = storedInMemory(nsx, nsy, nsz);
			if (n == null) {
				continue;
			}
			int ox = (nsx & 1) * 16, oy = (nsy & 1) * 16, oz = (nsz & 1) * 16;
			int inside = d > 0 ? 15 : 0;
			int across = d > 0 ? 0 : 15;
			// Cheap probe: the copy and flood below run only if some neighbour voxel is darker
			// than what we could give it.
			boolean broken = false;
			for (int a = 0; a < 16 && !broken; a++) {
				for (int b = 0; b < 16; b++) {
					int i = index(axis, inside, a, b);
					int s = spread((light[i] & 255) >> 4, axis == 1 && d < 0);
					if (s < 1 || !clearId(ids[i])) {
						continue;
					}
					int u = Node.index(
							ox + coordX(axis, across, a),
							oy + coordY(axis, across, a, b),
							oz + coordZ(axis, across, b));
					if (clearId(n.state(u)) && n.light(u) >> 4 < s) {
						broken = true;
						break;
					}
				}
			}
			if (!broken) {
				continue;
			}
			int k = 0;
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++, k++) {
						int at = Node.index(ox + x, oy + y, oz + z);
						otherIds[k] = n.state(at);
						otherLight[k] = (byte) n.light(at);
					}
				}
			}
			// prepare refills clear and before for the neighbour, so raise and relax now act on
			// otherLight.
			if (!prepare(otherIds, otherLight)) {
				continue;
			}
			for (int a = 0; a < 16; a++) {
				for (int b = 0; b < 16; b++) {
					int i = index(axis, inside, a, b);
					if (clearId(ids[i])) {
						raise(
								index(axis, across, a, b),
								spread((light[i] & 255) >> 4, axis == 1 && d < 0),
								otherLight);
					}
				}
			}
			int changed = relax(otherLight);
			if (changed == 0) {
				continue;
			}
			// Only voxels that differ from the snapshot are written back, leaving the rest of the
			// node unchanged.
			nodes.expand(n);
			k = 0;
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++, k++) {
						if (otherLight[k] != before[k]) {
							n.light[Node.index(ox + x, oy + y, oz + z)] = otherLight[k];
						}
					}
				}
			}
			nodes.lightChanged(n, now);
			raised += changed;
		}
		return raised;
	}

	private Node storedInMemory(int sx, int sy, int sz) {
		// Returns a node only when the slot for this section has a nonzero sectionHash entry.
		Node n = nodes.peek(0, sx >> 1, sy >> 1, sz >> 1);
		return n != null && n.sectionHash[Node.sectionSlot(sx, sy, sz)] != 0 ? n : null;
	}

	/** marks the clear voxels and snapshots the light; false when no clear voxel has skylight of 13 or less */
	private boolean prepare(int[] ids, byte[] light) {
		boolean any = false;
		for (int i = 0; i < 4096; i++) {
			boolean c = clearId(ids[i]);
			clear[i] = c;
			any |= c && (light[i] & 255) >> 4 <= 13;
		}
		if (!any) {
			return false;
		}
		System.arraycopy(light, 0, before, 0, 4096);
		head = 0;
		count = 0;
		return true;
	}

	private void enqueue(int i) {
		if (!queued[i]) {
			queued[i] = true;
			queue[head + count++ & 4095] = i;
		}
	}

	private void raise(int i, int sky, byte[] light) {
		if (sky <= 0 || !clear[i]) {
			return;
		}
		int l = light[i] & 255;
		if (l >> 4 >= sky) {
			return;
		}
		// Only the high nibble is replaced; the low nibble is kept.
		light[i] = (byte) (sky << 4 | l & 0xF);
		enqueue(i);
	}

	private int relax(byte[] light) {
		while (count > 0) {
			int i = queue[head];
			head = head + 1 & 4095;
			count--;
			queued[i] = false;
			int own = (light[i] & 255) >> 4;
			int s = own - 1;
			int x = i & 15;
			int z = (i >> 4) & 15;
			int y = i >> 8;
			// Downward spread is tried before the s <= 0 exit because full light keeps 15 going
			// down.
			if (y > 0) {
				raise(i - 256, spread(own, true), light);
			}
			if (s <= 0) {
				continue;
			}
			if (x > 0) {
				raise(i - 1, s, light);
			}
			if (x < 15) {
				raise(i + 1, s, light);
			}
			if (z > 0) {
				raise(i - 16, s, light);
			}
			if (z < 15) {
				raise(i + 16, s, light);
			}
			if (y < 15) {
				raise(i + 256, s, light);
			}
		}
		int changed = 0;
		for (int i = 0; i < 4096; i++) {
			if (light[i] != before[i]) {
				changed++;
			}
		}
		return changed;
	}

	private static int spread(int sky, boolean down) {
		// spread(15, true) = 15, spread(15, false) = 14, spread(1, either) = 0, which raise then
		// ignores.
		return down && sky == 15 ? 15 : sky - 1;
	}

	/** index of voxel (a, b) on the given layer of the face perpendicular to axis */
	private static int index(int axis, int layer, int a, int b) {
		// For axis 1 (a y face), a is x and b is z: index(1, 15, 3, 4) = 3 + 16·(4 + 16·15) =
		// 3907.
		return coordX(axis, layer, a) + 16 * (coordZ(axis, layer, b) + 16 * coordY(axis, layer, a, b));
	}

	private static int coordX(int axis, int layer, int a) {
		return axis == 0 ? layer : a;
	}

	private static int coordY(int axis, int layer, int a, int b) {
		return axis == 1 ? layer : (axis == 0 ? a : b);
	}

	private static int coordZ(int axis, int layer, int b) {
		return axis == 2 ? layer : b;
	}
}
