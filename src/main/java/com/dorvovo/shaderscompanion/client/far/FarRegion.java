/*
 * Keeps the stored nodes of one level for an 8x8 block of node columns, ys layers high, in one
 * file that has a fixed header, one table entry per slot, level-0 content hashes, and blobs in
 * whole sectors. On opening, the header and table are read into in-memory arrays, and sectors
 * taken by valid blobs are marked in a bitmap; a file that is empty or has a different layout is
 * wiped. Writes put new blobs into free sectors, then rewrite the table, and only after that free
 * the old sectors, so the table on disk never points at sectors that are reused while it still
 * names them.
 */
package com.dorvovo.shaderscompanion.client.far;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * One node-store file: an 8x8 column of nodes of one level. A fixed header, a 16-byte
 * table entry per slot, for level 0 eight content hashes per slot, then blobs in sectors.
 */
final class FarRegion implements AutoCloseable {
   /** "SCF1" read as a big-endian int. */
   static final int MAGIC = 0x53434631;
   static final int VERSION = 1;
   /**
    * Only the first 32 bytes, eight ints, are filled; the rest stays zero.
    */
   private static final int FIXED = 64;
   static final int ENTRY_BYTES = 16;
   /** Nothing stored in the slot. */
   static final byte NONE = 0;
   /** A blob in sectors of the file. */
   static final byte BLOB = 1;
   /** A uniform node stored as its state, biome and light, with no blob. */
   static final byte UNIFORM = 2;

   final Path path;
   final int level, rx, rz, nodeY0, ys, slots, sectorBytes, headerSectors;
   private final long hashesAt;
   private final FileChannel channel;
   final byte[] kind;
   final int[] sector, length, uniformState;
   final short[] uniformBiome;
   final byte[] uniformLight;
   /** Level-0 nodes' content hashes, 8 longs each; null at other levels. */
   final long[] hashes;
   private final BitSet used = new BitSet();
   /**
    * Counts blob entries rejected while reading the table; such slots are left empty.
    */
   int damaged;

   FarRegion(Path path, int level, int rx, int rz, int nodeY0, int ys, int sectorBytes) throws IOException {
      this.path = path;
      this.level = level;
      this.rx = rx;
      this.rz = rz;
      this.nodeY0 = nodeY0;
      this.ys = ys;
      // 64 node columns times ys layers.
      this.slots = 64 * ys;
      this.sectorBytes = sectorBytes;
      // The table follows the fixed header, the hashes follow the table, and the whole is rounded
      // up to sectors. With ys 4 there are 256 slots, hashesAt is 64 + 4096 = 4160, level 0 adds
      // 16384 for 20544 bytes, and with 4096-byte sectors that makes 6 header sectors.
      this.hashesAt = FIXED + slots * (long) ENTRY_BYTES;
      long headerBytes = hashesAt + (level == 0 ? slots * 64L : 0);
      this.headerSectors = (int) ((headerBytes + sectorBytes - 1) / sectorBytes);
      this.kind = new byte[slots];
      this.sector = new int[slots];
      this.length = new int[slots];
      this.uniformState = new int[slots];
      this.uniformBiome = new short[slots];
      this.uniformLight = new byte[slots];
      this.hashes = level == 0 ? new long[slots * 8] : null;
      this.channel = FileChannel.open(path,
         StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
      try {
         long size = channel.size();
         // A header that does not match this level, nodeY0, ys or sector size makes the file start
         // over empty, discarding what it held.
         if (size == 0 || !readHeader(size)) writeFreshHeader();
      } catch (IOException | RuntimeException e) {
         // The channel is closed before rethrowing, since no object is returned that could close
         // it.
         channel.close();
         throw e;
      }
      // Header sectors stay marked so they are never handed out to blobs.
      used.set(0, headerSectors);
   }

   /** Packs a level and region coordinates into one key. */
   static long key(int level, int rx, int rz) {
      // The level takes the top byte and each coordinate keeps its low 28 bits; masking keeps a
      // negative rx from overwriting the level bits.
      return (long) level << 56 | (long) (rx & 0x0FFFFFFF) << 28 | (rz & 0x0FFFFFFF);
   }

   /** The slot of a node within this region ({@code nx}/{@code nz} are reduced mod 8), or -1. */
   int slot(int nx, int ny, int nz) {
      int y = ny - nodeY0;
      // Each column owns ys consecutive slots, ordered by z then x: nx 9, nz 2 and y 1 with ys 4
      // give ((16 + 1) * 4) + 1 = 69.
      return y < 0 || y >= ys ? -1 : ((nz & 7) * 8 + (nx & 7)) * ys + y;
   }

   private boolean readHeader(long size) throws IOException {
      // A file too short to hold the fixed header is treated as unreadable.
      if (size < FIXED) return false;
      var fixed = ByteBuffer.allocate(FIXED).order(ByteOrder.LITTLE_ENDIAN);
      readFully(fixed, 0L);
      fixed.flip();
      // The region coordinates stored after these six ints are not checked.
      if (fixed.getInt() != MAGIC || fixed.getInt() != VERSION
            || fixed.getInt() != level || fixed.getInt() != nodeY0
            || fixed.getInt() != ys || fixed.getInt() != sectorBytes) return false;
      // A file too short to hold its table is treated as unreadable.
      if (size < hashesAt + (hashes != null ? slots * 64L : 0)) return false;
      var table = ByteBuffer.allocate((int) (hashesAt - FIXED)).order(ByteOrder.LITTLE_ENDIAN);
      readFully(table, FIXED);
      table.flip();
      long fileSectors = (size + sectorBytes - 1) / sectorBytes;
      var taken = new BitSet();
      taken.set(0, headerSectors);
      for (int s = 0; s < slots; s++) {
         // Entry layout: sector int at 0, length int at 4, uniform state int at 8, biome short at
         // 12, kind byte at 14, light byte at 15.
         byte k = table.get(s * ENTRY_BYTES + 14);
         int at = table.getInt(s * ENTRY_BYTES), len = table.getInt(s * ENTRY_BYTES + 4);
         if (k == BLOB) {
            // An entry that escapes the file, reaches into the header sectors or overlaps
            // another blob is damaged.
            int count = (len + sectorBytes - 1) / sectorBytes;
            // The overlap test asks whether any taken sector lies within [at, at + count).
            if (len <= 0 || at < headerSectors || at + (long) count > fileSectors
                  || (taken.nextSetBit(at) >= 0 && taken.nextSetBit(at) < at + count)) { damaged++; continue; }
            taken.set(at, at + count);
            kind[s] = BLOB; sector[s] = at; length[s] = len;
         } else if (k == UNIFORM) {
            kind[s] = UNIFORM;
            uniformState[s] = table.getInt(s * ENTRY_BYTES + 8);
            uniformBiome[s] = table.getShort(s * ENTRY_BYTES + 12);
            uniformLight[s] = table.get(s * ENTRY_BYTES + 15);
         }
      }
      // Only valid blobs reach the allocation map, so sectors named by damaged entries become free
      // for reuse.
      used.or(taken);
      if (hashes != null) {
         var h = ByteBuffer.allocate(slots * 64).order(ByteOrder.LITTLE_ENDIAN);
         readFully(h, hashesAt);
         h.flip();
         h.asLongBuffer().get(hashes);
      }
      return true;
   }

   private void writeFreshHeader() throws IOException {
      // Old contents are dropped first so nothing beyond the new header survives.
      channel.truncate(0);
      var header = ByteBuffer.allocate(headerSectors * sectorBytes).order(ByteOrder.LITTLE_ENDIAN);
      header.putInt(MAGIC).putInt(VERSION).putInt(level).putInt(nodeY0)
         .putInt(ys).putInt(sectorBytes).putInt(rx).putInt(rz);
      // clear() rewinds to cover the whole buffer, so the zeroed table and hash area are written
      // too, and a zero entry reads back as an empty slot.
      header.clear();
      writeFully(header, 0L);
      Arrays.fill(kind, NONE);
      if (hashes != null) Arrays.fill(hashes, 0L);
   }

   /** The blob of a node, or null when the slot holds none. */
   byte[] read(int slot) throws IOException {
      // Empty and uniform slots both return null.
      if (kind[slot] != BLOB) return null;
      var buffer = ByteBuffer.allocate(length[slot]);
      readFully(buffer, (long) sector[slot] * sectorBytes);
      return buffer.array();
   }

   /** One node to write: a blob, or the state, biome and light of a uniform node. */
   record Write(int slot, byte[] blob, int uniformState, short uniformBiome, byte uniformLight, long[] hashes) {}

   /**
    * Writes nodes. New blobs first (into sectors allocated from the {@link #used} map, which
    * still holds the old entries' sectors), then the table slot by slot, and the old
    * sectors are released last.
    *
    * <p>With {@code force}, the channel is forced after the blobs and again after the table.
    */
   void write(List<Write> writes, boolean force) throws IOException {
      var newSector = new int[writes.size()];
      boolean anyBlob = false;
      // Old blobs stay marked in the map during this loop, and each new run is marked as soon as
      // it is chosen, so a new blob overwrites neither the blob it replaces nor another blob in
      // the same batch.
      for (int i = 0; i < writes.size(); i++) {
         var w = writes.get(i);
         if (w.blob() == null) continue;
         int count = (w.blob().length + sectorBytes - 1) / sectorBytes;
         int at = allocate(count);
         used.set(at, at + count);
         writeFully(ByteBuffer.wrap(w.blob()), (long) at * sectorBytes);
         newSector[i] = at;
         anyBlob = true;
      }
      // The blobs are made durable before the table points at them.
      if (anyBlob && force) channel.force(false);
      var entry = ByteBuffer.allocate(ENTRY_BYTES).order(ByteOrder.LITTLE_ENDIAN);
      var hash = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
      var freeAt = new int[writes.size()];
      var freeCount = new int[writes.size()];
      for (int i = 0; i < writes.size(); i++) {
         var w = writes.get(i);
         int s = w.slot();
         // The old blob's sectors are noted before the slot is overwritten, so they can be
         // released after the table is written.
         if (kind[s] == BLOB) {
            freeAt[i] = sector[s];
            freeCount[i] = (length[s] + sectorBytes - 1) / sectorBytes;
         }
         entry.clear();
         if (w.blob() != null) {
            entry.putInt(newSector[i]).putInt(w.blob().length).putInt(0)
               .putShort((short) 0).put(BLOB).put((byte) 0);
            kind[s] = BLOB; sector[s] = newSector[i]; length[s] = w.blob().length;
         } else {
            // A uniform entry keeps its sector and length at zero.
            entry.putInt(0).putInt(0).putInt(w.uniformState())
               .putShort(w.uniformBiome()).put(UNIFORM).put(w.uniformLight());
            kind[s] = UNIFORM; sector[s] = 0; length[s] = 0;
            uniformState[s] = w.uniformState(); uniformBiome[s] = w.uniformBiome(); uniformLight[s] = w.uniformLight();
         }
         entry.flip();
         writeFully(entry, FIXED + s * (long) ENTRY_BYTES);
         if (hashes != null && w.hashes() != null) {
            hash.clear();
            for (long h : w.hashes()) hash.putLong(h);
            hash.flip();
            writeFully(hash, hashesAt + s * 64L);
            System.arraycopy(w.hashes(), 0, hashes, s * 8, 8);
         }
      }
      // The table is made durable before the old sectors can be reused.
      if (force) channel.force(false);
      for (int i = 0; i < writes.size(); i++) {
         // Only slots that held a blob before this write have sectors to release.
         if (freeCount[i] > 0) used.clear(freeAt[i], freeAt[i] + freeCount[i]);
      }
   }

   /** The first run of {@code count} free sectors after the header. */
   private int allocate(int count) {
      // First fit from the end of the header. With sectors 0-2 and 5 used, a request for 2 returns
      // 3; a request for 3 skips to 6, past the last used sector, where writing simply grows the
      // file.
      int at = used.nextClearBit(headerSectors);
      while (true) {
         int next = used.nextSetBit(at);
         if (next < 0 || next - at >= count) return at;
         at = used.nextClearBit(next);
      }
   }

   long size() throws IOException { return channel.size(); }

   /**
    * Includes the header sectors.
    */
   int usedSectors() { return used.cardinality(); }

   private void readFully(ByteBuffer buffer, long position) throws IOException {
      while (buffer.hasRemaining()) {
         // A read past the end returns -1, which would otherwise loop forever.
         int n = channel.read(buffer, position);
         if (n < 0) throw new IOException("unexpected end of " + path);
         position += n;
      }
   }

   private void writeFully(ByteBuffer buffer, long position) throws IOException {
      while (buffer.hasRemaining()) position += channel.write(buffer, position);
   }

   @Override
   public void close() throws IOException {
      channel.close();
   }
}
