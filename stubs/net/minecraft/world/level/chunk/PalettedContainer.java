/* Stand-in for Minecraft 1.20.1's PalettedContainer (stubs/): a palette of values and one palette index per cell; its codecs use the game's NBT layout. */
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final IdMap<T> registry;
    private final Strategy strategy;
    private final List<T> palette = new ArrayList<>();
    private final Reference2IntOpenHashMap<T> paletteIndex = new Reference2IntOpenHashMap<>();
    private final int[] indices;

    /** Every cell holds initial. */
    public PalettedContainer(IdMap<T> registry, T initial, Strategy strategy) {
        // The registry is stored but never used here; the game's container numbers values by
        // registry id once its palette outgrows its local kinds.
        this.registry = registry;
        this.strategy = strategy;
        this.indices = new int[strategy.entries()];
        this.paletteIndex.defaultReturnValue(-1);
        indexOf(initial);
    }

    private PalettedContainer(PalettedContainer<T> other) {
        this.registry = other.registry;
        this.strategy = other.strategy;
        this.indices = other.indices.clone();
        this.palette.addAll(other.palette);
        this.paletteIndex.putAll(other.paletteIndex);
        this.paletteIndex.defaultReturnValue(-1);
    }

    private int indexOf(T value) {
        int index = paletteIndex.getInt(value);
        if (index < 0) {
            index = palette.size();
            palette.add(value);
            paletteIndex.put(value, index);
        }
        return index;
    }

    @Override
    public synchronized T m_63087_(int x, int y, int z) {
        return palette.get(indices[strategy.getIndex(x, y, z)]);
    }

    /** Sets a cell and returns what it held. */
    public synchronized T getAndSet(int x, int y, int z, T value) {
        // Calls are serialised by synchronized here, so a second thread waits; the game's
        // container instead throws when a thread writes while another is already in it.
        int cell = strategy.getIndex(x, y, z);
        T old = palette.get(indices[cell]);
        indices[cell] = indexOf(value);
        return old;
    }

    @Override
    public synchronized boolean m_63109_(Predicate<T> predicate) {
        for (T value : palette) {
            if (predicate.test(value)) {
                return true;
            }
        }
        return false;
    }

    /** copy */
    public synchronized PalettedContainer<T> m_199931_() {
        return new PalettedContainer<>(this);
    }

    /** Counts the cells holding each value, in palette order (values no longer used count 0). */
    public synchronized int count(Predicate<T> predicate) {
        int[] perEntry = new int[palette.size()];
        for (int index : indices) {
            perEntry[index]++;
        }
        int total = 0;
        for (int i = 0; i < perEntry.length; i++) {
            if (perEntry[i] > 0 && predicate.test(palette.get(i))) {
                total += perEntry[i];
            }
        }
        return total;
    }

    /** codecRW: a container written as {palette: [...], data: long[]}. */
    public static <T> Codec<PalettedContainer<T>> m_238371_(IdMap<T> registry, Codec<T> elementCodec, Strategy strategy,
            T defaultValue) {
        return new ContainerCodec<>(registry, elementCodec, strategy, defaultValue);
    }

    /** codecRO: the same layout, read as a read-only container. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Codec<PalettedContainerRO<T>> m_238418_(IdMap<T> registry, Codec<T> elementCodec, Strategy strategy,
            T defaultValue) {
        return (Codec) new ContainerCodec<>(registry, elementCodec, strategy, defaultValue);
    }

    private static int ceilLog2(int n) {
        return n <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(n - 1);
    }

    private static final class ContainerCodec<T> implements Codec<PalettedContainer<T>> {
        private final IdMap<T> registry;
        private final Codec<T> elementCodec;
        private final Strategy strategy;
        private final T defaultValue;

        ContainerCodec(IdMap<T> registry, Codec<T> elementCodec, Strategy strategy, T defaultValue) {
            this.registry = registry;
            this.elementCodec = elementCodec;
            this.strategy = strategy;
            this.defaultValue = defaultValue;
        }

        @Override
        public <F> DataResult<PalettedContainer<T>> parse(DynamicOps<F> ops, F input) {
            // Only NBT tags are read; any other input is an error here, while the game's codec
            // reads through any DynamicOps.
            if (!(input instanceof CompoundTag tag) || !(tag.m_128423_("palette") instanceof ListTag paletteTag)
                    || paletteTag.isEmpty()) {
                return DataResult.error(() -> "Not a paletted container: " + input);
            }
            List<T> values = new ArrayList<>();
            for (Tag entry : paletteTag) {
                Optional<T> value = elementCodec.parse(ops, castTag(entry)).result();
                if (value.isEmpty()) {
                    return DataResult.error(() -> "Bad palette entry: " + entry);
                }
                values.add(value.get());
            }
            PalettedContainer<T> container = new PalettedContainer<>(registry, values.get(0), strategy);
            for (int i = 1; i < values.size(); i++) {
                container.indexOf(values.get(i));
            }
            if (values.size() == 1) {
                return DataResult.success(container);
            }
            long[] data = tag.m_128467_("data");
            int entries = strategy.entries();
            int bits = strategy.bitsFor(values.size());
            if (data.length != longsFor(entries, bits)) {
                // On a length mismatch this stub tries other widths from 1 to 32 bits; the game's
                // codec fails at once on storage of the wrong length.
                bits = 0;
                for (int b = 1; b <= 32 && bits == 0; b++) {
                    if (data.length == longsFor(entries, b) && (1L << b) >= values.size()) {
                        bits = b;
                    }
                }
                if (bits == 0) {
                    return DataResult.error(() -> "Data of " + data.length + " longs does not fit " + entries + " entries");
                }
            }
            int perLong = 64 / bits;
            long mask = (1L << bits) - 1;
            for (int cell = 0; cell < entries; cell++) {
                int index = (int) (data[cell / perLong] >>> (cell % perLong * bits) & mask);
                if (index >= values.size()) {
                    int bad = index;
                    return DataResult.error(() -> "Palette index " + bad + " out of range", container);
                }
                container.indices[cell] = container.paletteIndex.getInt(values.get(index));
            }
            return DataResult.success(container);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <F> DataResult<F> encodeStart(DynamicOps<F> ops, PalettedContainer<T> container) {
            List<T> used = new ArrayList<>();
            int[] remap;
            int[] cells;
            synchronized (container) {
                cells = container.indices.clone();
                remap = new int[container.palette.size()];
                java.util.Arrays.fill(remap, -1);
                for (int i = 0; i < cells.length; i++) {
                    int old = cells[i];
                    if (remap[old] < 0) {
                        remap[old] = used.size();
                        used.add(container.palette.get(old));
                    }
                    cells[i] = remap[old];
                }
            }
            ListTag paletteTag = new ListTag();
            for (T value : used) {
                Optional<F> encoded = elementCodec.encodeStart(ops, value).result();
                if (encoded.isEmpty()) {
                    return DataResult.error(() -> "Cannot write palette entry " + value);
                }
                paletteTag.add((Tag) encoded.get());
            }
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("palette", paletteTag);
            if (used.size() > 1) {
                int bits = strategy.bitsFor(used.size());
                int perLong = 64 / bits;
                long[] data = new long[longsFor(cells.length, bits)];
                for (int cell = 0; cell < cells.length; cell++) {
                    data[cell / perLong] |= (long) cells[cell] << (cell % perLong * bits);
                }
                tag.m_128365_("data", new LongArrayTag(data));
            }
            // The result is an NBT tag whatever ops is given; the game's codec builds it through
            // ops.
            return DataResult.success((F) (Tag) tag);
        }

        @SuppressWarnings("unchecked")
        private static <F> F castTag(Tag tag) {
            return (F) tag;
        }

        private static int longsFor(int entries, int bits) {
            int perLong = 64 / bits;
            return (entries + perLong - 1) / perLong;
        }
    }

    /** The shape of a container: cells per axis (as a power of two) and the fewest bits per packed index. */
    public static final class Strategy {
        /** SECTION_STATES: 16 x 16 x 16 block states */
        public static final Strategy f_188137_ = new Strategy(4, 4);
        /** SECTION_BIOMES: 4 x 4 x 4 biomes */
        public static final Strategy f_188138_ = new Strategy(2, 1);

        private final int sizeBits;
        private final int minBits;

        private Strategy(int sizeBits, int minBits) {
            this.sizeBits = sizeBits;
            this.minBits = minBits;
        }

        public int size() {
            return 1 << sizeBits;
        }

        public int entries() {
            return 1 << (sizeBits * 3);
        }

        /** Cell index: x fastest, then z, then y. */
        public int getIndex(int x, int y, int z) {
            return (y << sizeBits | z) << sizeBits | x;
        }

        int bitsFor(int paletteSize) {
            return Math.max(minBits, ceilLog2(paletteSize));
        }
    }
}
