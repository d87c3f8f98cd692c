/* Stand-in for Minecraft 1.20.1's ChunkStorage (stubs/): chunk tags written to region files (r.X.Z.mca, 32x32 chunks each); ChunkMap reads them. */
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

public class ChunkStorage {
    private static final int SECTOR = 4096;

    private final Path regionFolder;

    public ChunkStorage(Path regionFolder) {
        this.regionFolder = regionFolder;
    }

    /** getVersion: the tag's DataVersion, or -1 when it has none. */
    public static int m_63505_(CompoundTag tag) {
        return tag.m_128425_("DataVersion", Tag.TAG_ANY_NUMERIC) ? tag.m_128451_("DataVersion") : -1;
    }

    /**
     * write: the tag, zlib-compressed, appended to the chunk's region file; the header's location
     * entry (sector << 8 | sector count) and timestamp then point at it.
     */
    public synchronized void m_63502_(ChunkPos pos, CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            NbtIo.m_128941_(tag, out);
        }
        byte[] data = bytes.toByteArray();
        int sectors = (data.length + 5 + SECTOR - 1) / SECTOR;
        if (sectors > 255) {
            throw new IOException("Chunk " + pos + " is too large for a region file");
        }
        Files.createDirectories(regionFolder);
        Path file = regionFolder.resolve("r." + (pos.f_45578_ >> 5) + "." + (pos.f_45579_ >> 5) + ".mca");
        int slot = (pos.f_45578_ & 31) + (pos.f_45579_ & 31) * 32;
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            if (raf.length() < 2 * SECTOR) {
                raf.setLength(2 * SECTOR);
            }
            long start = (raf.length() + SECTOR - 1) / SECTOR;
            raf.seek(start * SECTOR);
            raf.writeInt(data.length + 1);
            raf.writeByte(2);
            raf.write(data);
            raf.setLength((start + sectors) * SECTOR);
            raf.seek(slot * 4L);
            // In one write, so a reader never sees half of the new location.
            raf.write(java.nio.ByteBuffer.allocate(4).putInt((int) start << 8 | sectors).array());
            raf.seek(SECTOR + slot * 4L);
            raf.writeInt((int) (System.currentTimeMillis() / 1000L));
        }
    }
}
