/*
 * Stand-in for Minecraft 1.20.1's ChunkMap (stubs/): a level's saved chunks as NBT, read from
 * its region files (r.X.Z.mca: 1024 4-byte locations - sector offset << 8 | sector count - then
 * 1024 timestamps; each chunk at its sector: 4-byte length, 1-byte compression, the NBT; a
 * compression with bit 128 set means the NBT lies in c.X.Z.mcc next to the region). In the game
 * read and the tag upgrade are inherited from ChunkStorage; here they sit on ChunkMap itself.
 */
package net.minecraft.server.level;

import com.mojang.serialization.Codec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ChunkMap {
    private static final int SECTOR = 4096;
    /** Region reads run off the calling thread, one at a time, as the game's IO worker does. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Chunk IO");
        t.setDaemon(true);
        return t;
    });

    private final Path regionFolder;

    /** regionFolder: the dimension's region folder (WORLD/region, WORLD/DIM-1/region ...). */
    public ChunkMap(Path regionFolder) {
        this.regionFolder = regionFolder;
    }

    /** read: the chunk's saved tag, or empty when it was never saved. */
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Optional.ofNullable(readChunk(pos.f_45578_, pos.f_45579_));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, IO);
    }

    /**
     * upgradeChunkTag. Tags from older game versions need Mojang's data fixers, which this host
     * does not have; such a tag is refused rather than passed on unconverted.
     */
    public CompoundTag m_188288_(ResourceKey<Level> dimension, Supplier<DimensionDataStorage> storage, CompoundTag tag,
                                 Optional<ResourceKey<Codec<? extends ChunkGenerator>>> generator) {
        throw new UnsupportedOperationException("chunk saved with data version " + ChunkStorage.m_63505_(tag)
                + " needs upgrading, and this host has no data fixers");
    }

    /**
     * isChunkInRange: whether chunk (x, z) lies within viewDistance chunks of chunk (centerX,
     * centerZ), measured as a circle between chunk centres widened by half a chunk.
     */
    public static boolean m_200878_(int x, int z, int centerX, int centerZ, int viewDistance) {
        long dx = x - centerX;
        long dz = z - centerZ;
        return dx * dx + dz * dz <= (long) viewDistance * viewDistance + viewDistance;
    }

    private CompoundTag readChunk(int chunkX, int chunkZ) throws IOException {
        Path region = regionFolder.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
        if (!Files.isRegularFile(region)) {
            return null;
        }
        try (FileChannel channel = FileChannel.open(region, StandardOpenOption.READ)) {
            ByteBuffer location = ByteBuffer.allocate(4);
            if (!readFully(channel, location, ((chunkX & 31) + (chunkZ & 31) * 32) * 4L)) {
                return null;
            }
            int entry = location.getInt(0);
            if (entry == 0) {
                return null;
            }
            long offset = (long) (entry >>> 8) * SECTOR;
            int sectors = entry & 0xFF;
            ByteBuffer head = ByteBuffer.allocate(5);
            if (!readFully(channel, head, offset)) {
                throw new IOException("chunk " + chunkX + ", " + chunkZ + " lies past the end of " + region);
            }
            int length = head.getInt(0);
            int compression = head.get(4) & 0xFF;
            if (length <= 0 || (compression & 128) == 0 && length + 4L > (long) sectors * SECTOR) {
                throw new IOException("chunk " + chunkX + ", " + chunkZ + " has a bad length " + length + " in " + region);
            }
            InputStream raw;
            if ((compression & 128) != 0) {
                Path external = regionFolder.resolve("c." + chunkX + "." + chunkZ + ".mcc");
                try {
                    raw = new ByteArrayInputStream(Files.readAllBytes(external));
                } catch (NoSuchFileException e) {
                    throw new IOException("chunk " + chunkX + ", " + chunkZ + " is missing its " + external);
                }
            } else {
                ByteBuffer body = ByteBuffer.allocate(length - 1);
                if (!readFully(channel, body, offset + 5)) {
                    throw new IOException("chunk " + chunkX + ", " + chunkZ + " is cut short in " + region);
                }
                raw = new ByteArrayInputStream(body.array());
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(decompress(raw, compression & 127)))) {
                return NbtIo.m_128928_(in);
            }
        }
    }

    private static InputStream decompress(InputStream raw, int compression) throws IOException {
        return switch (compression) {
            case 1 -> new GZIPInputStream(raw);
            case 2 -> new InflaterInputStream(raw);
            case 3 -> raw;
            default -> throw new IOException("unknown chunk compression " + compression);
        };
    }

    private static boolean readFully(FileChannel channel, ByteBuffer into, long position) throws IOException {
        while (into.hasRemaining()) {
            int n = channel.read(into, position + into.position());
            if (n < 0) {
                return false;
            }
        }
        return true;
    }
}
