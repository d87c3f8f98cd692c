/*
 * Turns a node into a deflated byte blob and back again. `encode` appends to the growable `raw`
 * buffer through `put`, `putVarint` and `pack`, and `deflate` then compresses it and returns a
 * trimmed copy. `decodeBlob` inflates into the same `raw` buffer and reads it back with `get`,
 * `getVarint` and `unpack`, advancing `readAt` and checking bounds at every step. The palettes,
 * indices and buffers are reused across calls, so each call overwrites the previous one's scratch
 * data and an instance serves one caller at a time. A fully uniform node produces no blob at all,
 * and its values are left in the public uniform fields instead.
 */
package com.dorvovo.shaderscompanion.client.far;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A node's disk blob: a version byte, the state palette and bit-packed state indices, the biome
 * palette and bit-packed biome indices, then the light in one of three modes, all deflated.
 *
 * <p>Bit widths default to the next power of two (1/2/4/8/16) so the per-voxel loops shift
 * instead of divide.</p>
 */
final class NodeCodec {

    /**
     * The byte-format version.
     */
    static final int VERSION = 1;
    static final int DEFAULT_LEVEL = 4;

    /**
     * One light byte for the whole node.
     */
    private static final int LIGHT_UNIFORM = 0;
    /**
     * Sky nibbles vary, the block nibble is one value.
     */
    private static final int LIGHT_SKY = 1;
    /**
     * Both nibbles stored per voxel.
     */
    private static final int LIGHT_BOTH = 2;

    private final Deflater deflater;
    private final Inflater inflater = new Inflater();

    /**
     * When false, indices use the exact minimal bit width instead of a power of two.
     */
    boolean pow2Bits = true;

    /**
     * Holds the uncompressed bytes for both directions. `rawLength` is the write end, or the
     * decoded length, and `readAt` is the read cursor.
     */
    private byte[] raw = new byte[131072];
    private int rawLength;
    private int readAt;
    private byte[] out = new byte[32768];

    /**
     * Maps a value to its palette position plus one, where zero means not yet seen. `buildPalette`
     * clears every entry it set, so the array is all zero between calls; it grows when a value
     * past its end appears.
     */
    private int[] paletteIndex = new int[1024];
    /**
     * Sized for the worst case of every voxel holding a distinct value, which is also the upper
     * bound that `getPalette` accepts.
     */
    private final int[] palette = new int[Node.VOXELS];
    private final int[] indices = new int[Node.VOXELS];

    /* The uniform values of the last node {@link #encode} returned null for. */
    int uniformState;
    byte uniformLight;
    short uniformBiome;

    /**
     * Non-null while {@link #decodeInto} fills the caller's buffers rather than allocating.
     */
    private int[] intoState;
    private byte[] intoLight;
    private short[] intoBiome;

    NodeCodec(int level) {
        this.deflater = new Deflater(level);
    }

    void setLevel(int level) {
        this.deflater.setLevel(level);
    }

    /**
     * The uncompressed length of the last encoded or decoded blob.
     */
    int lastRawLength() {
        return this.rawLength;
    }

    /**
     * @return the blob, or null when the node is uniform in state, light and biome; the uniform
     * values are then left in {@link #uniformState}, {@link #uniformLight} and {@link #uniformBiome}.
     */
    byte[] encode(Node node) {
        // Restarts the shared buffer; the version byte always comes first.
        this.rawLength = 0;
        put(VERSION);

        int paletteSize;
        // A compact node gets a one-entry palette. `indices` is left untouched because a palette
        // of one skips packing.
        if (node.state == null) {
            this.palette[0] = node.uniformState;
            paletteSize = 1;
        } else {
            paletteSize = buildPalette(node.state, Node.VOXELS);
        }

        // `light(0)` yields 0..255 whether the node holds an array or a uniform value.
        int light0 = node.light(0);
        int lightMode;
        if (node.light == null) {
            lightMode = LIGHT_UNIFORM;
        } else {
            byte[] light = node.light;
            boolean blockVaries = false;
            boolean skyVaries = false;
            // The scan stops as soon as both nibbles have been seen to vary. Only the low eight
            // bits of `diff` are tested, so sign extension of `light[i]` does not matter.
            for (int i = 1; i < Node.VOXELS && !(blockVaries && skyVaries); i++) {
                int diff = light[i] ^ light0;
                if ((diff & 0xF0) != 0) {
                    skyVaries = true;
                }
                if ((diff & 0x0F) != 0) {
                    blockVaries = true;
                }
            }
            // No variation gives uniform, a varying high (sky) nibble alone gives `LIGHT_SKY`, and
            // any varying low (block) nibble gives `LIGHT_BOTH` even if sky is constant.
            lightMode = !skyVaries && !blockVaries ? LIGHT_UNIFORM : !blockVaries ? LIGHT_SKY : LIGHT_BOTH;
        }

        // The blob is skipped only when state, light and biome are all single-valued.
        if (paletteSize == 1 && lightMode == LIGHT_UNIFORM && uniformBiomes(node)) {
            this.uniformState = this.palette[0];
            this.uniformLight = (byte) light0;
            this.uniformBiome = (short) node.biome(0);
            return null;
        }

        // The order written is version, state palette, then bits and indices, biome palette, then
        // bits and indices, light mode, then light data; `decodeBlob` reads fields in exactly this
        // order.
        putPalette(paletteSize);
        if (paletteSize > 1) {
            int bits = bits(paletteSize);
            put(bits);
            pack(this.indices, Node.VOXELS, bits);
        }

        if (node.biome == null) {
            this.palette[0] = node.uniformBiome;
            putPalette(1);
        } else {
            // Biome shorts are widened into a new int array because `buildPalette` works on ints.
            int[] cells = new int[Node.BIOME_CELLS];
            for (int i = 0; i < Node.BIOME_CELLS; i++) {
                cells[i] = node.biome[i];
            }
            int biomeSize = buildPalette(cells, Node.BIOME_CELLS);
            putPalette(biomeSize);
            if (biomeSize > 1) {
                int bits = bits(biomeSize);
                put(bits);
                // `indices` is reused here; the state indices were already packed, so overwriting
                // them is harmless.
                pack(this.indices, Node.BIOME_CELLS, bits);
            }
        }

        put(lightMode);
        if (lightMode == LIGHT_UNIFORM) {
            put(light0);
        } else {
            byte[] light = node.light;
            ensure(Node.VOXELS / 2);
            // Packs the sky nibbles of two voxels into one byte, voxel i in the low half. For
            // example, light 0xA3 then 0x5C gives 0x5A.
            for (int i = 0; i < Node.VOXELS; i += 2) {
                this.raw[this.rawLength++] = (byte) (
                        ((light[i] >> 4) & 0x0F) | (light[i + 1] & 0xF0));
            }
            if (lightMode == LIGHT_SKY) {
                // In sky mode the single block nibble is taken from voxel 0.
                put(light0 & 0x0F);
            } else {
                ensure(Node.VOXELS / 2);
                for (int i = 0; i < Node.VOXELS; i += 2) {
                    // Packs block nibbles the same way, voxel i low. For example, 0xA3 then 0x5C
                    // gives 0xC3.
                    this.raw[this.rawLength++] = (byte) (
                            (light[i] & 0x0F) | ((light[i + 1] & 0x0F) << 4));
                }
            }
        }
        return deflate();
    }

    private static boolean uniformBiomes(Node node) {
        if (node.biome == null) {
            // A null biome array is uniform by definition.
            return true;
        }
        short first = node.biome[0];
        for (int i = 1; i < Node.BIOME_CELLS; i++) {
            if (node.biome[i] != first) {
                return false;
            }
        }
        return true;
    }

    /**
     * Palettes a value array, writing each slot's palette position into {@link #indices}. The palette
     * stays in first-use order, and consecutive runs of one value skip the lookup.
     */
    private int buildPalette(int[] values, int count) {
        // For example, values [7,7,3,7] give palette [7,3] and indices [0,0,1,0], in first-use
        // order.
        int size = 0;
        // The sentinel makes the first value always take the lookup path.
        int runValue = Integer.MIN_VALUE;
        int runIndex = 0;
        for (int i = 0; i < count; i++) {
            int id = values[i];
            if (id != runValue) {
                if (id >= this.paletteIndex.length) {
                    this.paletteIndex = Arrays.copyOf(
                            this.paletteIndex,
                            Math.max(id + 1, this.paletteIndex.length * 2)
                    );
                }
                // Positions are stored one-based so that zero can mean absent.
                int at = this.paletteIndex[id];
                if (at == 0) {
                    this.palette[size++] = id;
                    at = size;
                    this.paletteIndex[id] = at;
                }
                runValue = id;
                runIndex = at - 1;
            }
            this.indices[i] = runIndex;
        }
        // Clears only the entries this call set, keeping `paletteIndex` all zero for the next
        // call.
        for (int i = 0; i < size; i++) {
            this.paletteIndex[this.palette[i]] = 0;
        }
        return size;
    }

    private int bits(int paletteSize) {
        // `minimal` is the bits needed for `paletteSize`-1. For example, 5 entries need 3 bits,
        // which rounds up to 4. Any size above 256 rounds to 16, and palettes never exceed 32768
        // entries.
        int minimal = 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
        if (!this.pow2Bits) {
            return minimal;
        }
        return minimal <= 1 ? 1 : minimal <= 2 ? 2 : minimal <= 4 ? 4 : minimal <= 8 ? 8 : 16;
    }

    private void putPalette(int size) {
        putVarint(size);
        for (int i = 0; i < size; i++) {
            putVarint(this.palette[i]);
        }
    }

    private void pack(int[] values, int count, int bits) {
        // Values are packed least significant bit first. For example, 4-bit values 1 then 2 give
        // the byte 0x21. `held` stays below `bits`+8, so a long accumulator never overflows.
        ensure((count * bits + 7) >> 3);
        long accumulator = 0;
        int held = 0;
        for (int i = 0; i < count; i++) {
            accumulator |= (long) values[i] << held;
            held += bits;
            while (held >= 8) {
                this.raw[this.rawLength++] = (byte) accumulator;
                accumulator >>>= 8;
                held -= 8;
            }
        }
        // Flushes the final partial byte, whose high bits are zero.
        if (held > 0) {
            this.raw[this.rawLength++] = (byte) accumulator;
        }
    }

    private byte[] deflate() {
        this.deflater.reset();
        this.deflater.setInput(this.raw, 0, this.rawLength);
        this.deflater.finish();
        int size = 0;
        // `out` doubles whenever it is full until the stream finishes. The result is a trimmed
        // copy so `out` can be reused.
        while (!this.deflater.finished()) {
            if (size == this.out.length) {
                this.out = Arrays.copyOf(this.out, this.out.length * 2);
            }
            size += this.deflater.deflate(this.out, size, this.out.length - size);
        }
        return Arrays.copyOf(this.out, size);
    }

    /**
     * Fills {@code node} in place. Throws on a version this build cannot read or a damaged blob.
     */
    void decode(byte[] blob, Node node) throws DataFormatException {
        // Clearing these makes `newStates` and `newLight` allocate fresh arrays.
        this.intoState = null;
        this.intoLight = null;
        this.intoBiome = null;
        decodeBlob(blob, node);
    }

    /**
     * Fills {@code node}, writing any value arrays into the given buffers instead of allocating.
     */
    void decodeInto(
            byte[] blob,
            Node node,
            int[] state,
            byte[] light,
            short[] biome
    ) throws DataFormatException {
        this.intoState = state;
        this.intoLight = light;
        this.intoBiome = biome;
        try {
            decodeBlob(blob, node);
        } finally {
            // Cleared even when decoding throws, so a later `decode` never writes into a caller's
            // buffers.
            this.intoState = null;
            this.intoLight = null;
            this.intoBiome = null;
        }
    }

    private int[] newStates() {
        return this.intoState != null ? this.intoState : new int[Node.VOXELS];
    }

    private byte[] newLight() {
        return this.intoLight != null ? this.intoLight : new byte[Node.VOXELS];
    }

    private void decodeBlob(byte[] blob, Node node) throws DataFormatException {
        this.inflater.reset();
        this.inflater.setInput(blob, 0, blob.length);
        int size = 0;
        while (!this.inflater.finished()) {
            if (size == this.raw.length) {
                this.raw = Arrays.copyOf(this.raw, this.raw.length * 2);
            }
            int n = this.inflater.inflate(this.raw, size, this.raw.length - size);
            // Zero output while the inflater wants more input or a dictionary means the stream is
            // cut short; without this check the loop would never end.
            if (n == 0 && (this.inflater.needsInput() || this.inflater.needsDictionary())) {
                throw new DataFormatException("blob ends early");
            }
            size += n;
        }
        this.rawLength = size;
        this.readAt = 0;

        try {
            int version = get();
            if (version != VERSION) {
                throw new DataFormatException("blob version " + version);
            }

            int paletteSize = getPalette();
            int[] state = null;
            // `uniform0` is read now because the biome palette read next overwrites `palette`.
            int uniform0 = this.palette[0];
            if (paletteSize > 1) {
                state = newStates();
                // `unpack` maps through the palette itself, so `state` receives ids rather than
                // indices.
                unpack(Node.VOXELS, get(), paletteSize, state);
            }

            int biomePaletteSize = getPalette();
            short[] biome = null;
            if (biomePaletteSize > 1) {
                // Biome values go through `indices` as scratch and are then narrowed to shorts.
                unpack(Node.BIOME_CELLS, get(), biomePaletteSize, this.indices);
                biome = this.intoBiome != null ? this.intoBiome : new short[Node.BIOME_CELLS];
                for (int i = 0; i < Node.BIOME_CELLS; i++) {
                    biome[i] = (short) this.indices[i];
                }
            } else {
                node.uniformBiome = (short) this.palette[0];
            }
            // Null here means the uniform biome set just above stands for the whole node.
            node.biome = biome;

            int lightMode = get();
            byte[] light = null;
            if (lightMode == LIGHT_UNIFORM) {
                byte uniformLight = (byte) get();
                // When state varies, a filled light array is still produced so that state and
                // light are never half expanded.
                if (state != null) {
                    light = newLight();
                    Arrays.fill(light, uniformLight);
                } else {
                    node.uniformLight = uniformLight;
                }
            } else {
                // Non-uniform light always yields a light array, built with the inverse of
                // `encode`'s nibble packing.
                light = newLight();
                check(Node.VOXELS / 2);
                for (int i = 0; i < Node.VOXELS; i += 2) {
                    int b = this.raw[this.readAt++];
                    // For example, byte 0x5A gives sky 0xA0 for voxel i and 0x50 for voxel i+1.
                    light[i] = (byte) ((b & 0x0F) << 4);
                    light[i + 1] = (byte) (b & 0xF0);
                }
                if (lightMode == LIGHT_SKY) {
                    int block = get() & 0x0F;
                    for (int i = 0; i < Node.VOXELS; i++) {
                        light[i] |= (byte) block;
                    }
                } else {
                    check(Node.VOXELS / 2);
                    for (int i = 0; i < Node.VOXELS; i += 2) {
                        int b = this.raw[this.readAt++];
                        light[i] |= (byte) (b & 0x0F);
                        light[i + 1] |= (byte) ((b >> 4) & 0x0F);
                    }
                }
                // Varying light with a uniform state forces a filled state array to keep the pair
                // together.
                if (state == null) {
                    state = newStates();
                    Arrays.fill(state, uniform0);
                }
            }

            // Id 0 counts as void: a uniform nonzero state makes every voxel known, and a uniform
            // zero makes none known.
            if (state == null) {
                node.state = null;
                node.light = null;
                node.uniformState = uniform0;
                node.known = uniform0 != 0 ? Node.VOXELS : 0;
            } else {
                node.state = state;
                node.light = light;
                int known = 0;
                for (int i = 0; i < Node.VOXELS; i++) {
                    if (state[i] != 0) {
                        known++;
                    }
                }
                node.known = known;
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
            throw new DataFormatException("blob damaged: " + exception.getMessage());
        }
    }

    private int getPalette() throws DataFormatException {
        int size = getVarint();
        // Accepts 1..32768 entries, which is the capacity of `palette`.
        if (size < 1 || size > Node.VOXELS) {
            throw new DataFormatException("palette of " + size);
        }
        for (int i = 0; i < size; i++) {
            this.palette[i] = getVarint();
        }
        return size;
    }

    private void unpack(int count, int bits, int paletteSize, int[] into)
            throws DataFormatException {
        // Accepts 1..16 bits, which covers both the rounded and the minimal widths `encode` can
        // write.
        if (bits < 1 || bits > 16) {
            throw new DataFormatException(bits + " bits an index");
        }
        check((count * bits + 7) >> 3);
        long accumulator = 0;
        int held = 0;
        int mask = (1 << bits) - 1;
        for (int i = 0; i < count; i++) {
            while (held < bits) {
                // Whole bytes are pulled in least significant first, the mirror image of `pack`.
                accumulator |= (long) (this.raw[this.readAt++] & 0xFF) << held;
                held += 8;
            }
            int value = (int) accumulator & mask;
            accumulator >>>= bits;
            held -= bits;
            // An index past the palette would otherwise read stale entries from an earlier call.
            if (value >= paletteSize) {
                throw new DataFormatException("index " + value + " past a palette of " + paletteSize);
            }
            into[i] = this.palette[value];
        }
    }

    private void ensure(int more) {
        if (this.rawLength + more > this.raw.length) {
            // Grows to at least the needed size and otherwise doubles, so repeated small appends
            // cost amortized constant time.
            this.raw = Arrays.copyOf(this.raw, Math.max(this.rawLength + more, this.raw.length * 2));
        }
    }

    private void put(int b) {
        ensure(1);
        this.raw[this.rawLength++] = (byte) b;
    }

    private void putVarint(int v) {
        ensure(5);
        // Writes seven bits per byte, low group first, with the high bit meaning more bytes
        // follow. For example, 300 becomes 0xAC 0x02; negative values take five bytes because of
        // the unsigned shift.
        while ((v & ~0x7F) != 0) {
            this.raw[this.rawLength++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        this.raw[this.rawLength++] = (byte) v;
    }

    private void check(int bytes) throws DataFormatException {
        if (this.readAt + bytes > this.rawLength) {
            throw new DataFormatException("blob ends early");
        }
    }

    private int get() throws DataFormatException {
        check(1);
        return this.raw[this.readAt++] & 0xFF;
    }

    private int getVarint() throws DataFormatException {
        int v = 0;
        // Reads at most five bytes; bits of the fifth byte past bit 31 are shifted out of the int.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = get();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return v;
            }
        }
        throw new DataFormatException("varint too long");
    }
}
