/*
 * Reads a level's saved region files directly to find, order and decode chunks for far terrain,
 * without loading them into the live world. The constructor fixes the level's section range, sky
 * flag, current data version and the block and biome codecs once, and every later call reuses
 * them. A caller lists region files, gets per-chunk timestamps from their headers through stamps,
 * orders chunks with nearestFirst, and then reads, upgrades, checks and decodes each one. Decoding
 * returns one CapturedSection per build-height section, filling in missing sky light from the
 * sections above.
 */
package com.dorvovo.shaderscompanion.far;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

public final class SavedChunks {

   public final ServerLevel level;
   private final ChunkMap chunkMap;
   private final Path regionFolder;
   public final int minSection;
   public final int sectionCount;
   public final boolean hasSky;
   private final int dataVersion;
   private final Codec<PalettedContainer<BlockState>> blockCodec;
   private final Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec;
   private final Holder<Biome> plains;
   public final IdMap<Holder<Biome>> biomeIds;

   /**
    * Result of check: only COMPLETE chunks have both a finished status and saved light.
    */
   public enum Status {
      COMPLETE,
      NOT_FULL,
      NOT_LIT
   }

   /**
    * Receives one call per present chunk in range, with the chunk's key and the raw timestamp from
    * its region header.
    */
   @FunctionalInterface
   public interface StampSink {
      void accept(long chunkKey, int stamp);
   }

   public SavedChunks(ServerLevel level) {
      this.level = level;
      this.chunkMap = level.m_7726_().f_8325_;
      this.regionFolder = DimensionType.m_196975_(level.m_46472_(), level.m_7654_().m_129843_(LevelResource.f_78182_))
            .resolve("region");
      this.minSection = level.m_151560_();
      this.sectionCount = level.m_151559_();
      this.hasSky = level.m_6042_().f_223549_();

      this.dataVersion = SharedConstants.m_183709_().m_183476_().m_193006_();
      this.blockCodec = PalettedContainer.m_238371_(Block.f_49791_, BlockState.f_61039_,
            PalettedContainer.Strategy.f_188137_, Blocks.f_50016_.m_49966_());
      Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
      this.plains = biomes.m_246971_(Biomes.f_48202_);
      this.biomeIds = biomes.m_206115_();
      this.biomeCodec = PalettedContainer.m_238418_(this.biomeIds, biomes.m_206110_(),
            PalettedContainer.Strategy.f_188138_, this.plains);
   }

   /**
    * Returns an empty list when the region folder is missing, and skips empty files and names
    * whose coordinates don't parse.
    */
   public List<Path> regionFiles() throws IOException {
      List<Path> out = new ArrayList<>();
      if (Files.isDirectory(this.regionFolder)) {
         try (DirectoryStream<Path> files = Files.newDirectoryStream(this.regionFolder, "r.*.mca")) {
            for (Path file : files) {
               if (regionKey(file) != Long.MIN_VALUE && Files.isRegularFile(file) && Files.size(file) > 0L) {
                  out.add(file);
               }
            }
         }
      }
      return out;
   }

   /**
    * Expects a name such as "r.-1.2.mca", which splits on dots into four parts with the region
    * coordinates in parts 1 and 2. Any other shape, or a number that doesn't parse, gives
    * Long.MIN_VALUE, which callers treat as no region.
    */
   public static long regionKey(Path file) {
      String[] parts = file.getFileName().toString().split("\\.");
      if (parts.length != 4) {
         return Long.MIN_VALUE;
      }
      try {
         return ChunkPos.m_45589_(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
      } catch (NumberFormatException e) {
         return Long.MIN_VALUE;
      }
   }

   // Reads each region header: 4 KiB of chunk offsets followed by 4 KiB of timestamps.
   public void stamps(int centerX, int centerZ, int radius, StampSink sink) throws IOException {
      // Shifting by 5 is floor division by 32 chunks per region, so negative coordinates round
      // down; centerX -1 with radius 0 gives region -1.
      int rx0 = (centerX - radius) >> 5;
      int rx1 = (centerX + radius) >> 5;
      int rz0 = (centerZ - radius) >> 5;
      int rz1 = (centerZ + radius) >> 5;
      ByteBuffer header = ByteBuffer.allocate(8192);
      for (Path file : regionFiles()) {
         long key = regionKey(file);
         int rx = ChunkPos.m_45592_(key);
         int rz = ChunkPos.m_45602_(key);
         if (rx < rx0 || rx > rx1 || rz < rz0 || rz > rz1) {
            continue;
         }
         header.clear();
         // Reads until the buffer is full or the file ends, because one read may return fewer
         // bytes; an unreadable file is skipped.
         try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            while (header.hasRemaining() && channel.read(header) >= 0) {
            }
         } catch (IOException e) {
            continue;
         }
         // A file shorter than the two header tables is skipped as a whole.
         if (header.hasRemaining()) {
            continue;
         }
         // Entry i sits at column i & 31 and row i >> 5, so i = 33 is chunk (rx*32+1, rz*32+1). A
         // zero offset means the chunk was never saved. The radius test is per axis, a square
         // around the center. ByteBuffer reads ints big-endian by default.
         for (int i = 0; i < 1024; i++) {
            int cx = rx * 32 + (i & 31);
            int cz = rz * 32 + (i >> 5);
            if (header.getInt(i * 4) == 0 || Math.abs(cx - centerX) > radius || Math.abs(cz - centerZ) > radius) {
               continue;
            }
            sink.accept(ChunkPos.m_45589_(cx, cz), header.getInt(4096 + i * 4));
         }
      }
   }

   public static LongOpenHashSet regionsOf(List<Path> files) {
      LongOpenHashSet regions = new LongOpenHashSet();
      for (Path file : files) {
         regions.add(regionKey(file));
      }
      return regions;
   }

   /**
    * Asynchronous; the chunk map decides when the tag is available.
    */
   public CompletableFuture<Optional<CompoundTag>> read(long chunk) {
      return this.chunkMap.m_223454_(new ChunkPos(chunk));
   }

   /**
    * Tags already at or above the running data version come back unchanged. Older ones go through
    * the chunk map with the level key and generator settings so the current codecs can parse them.
    */
   public CompoundTag upgraded(CompoundTag tag) {
      if (ChunkStorage.m_63505_(tag) >= this.dataVersion) {
         return tag;
      }
      return this.chunkMap.m_188288_(this.level.m_46472_(), () -> this.level.m_7654_().m_129783_().m_8895_(),
            tag.m_6426_(), this.level.m_7726_().m_8481_().m_187743_());
   }

   /**
    * A missing Status string still goes through the lookup, so only the one finished status yields
    * anything but NOT_FULL.
    */
   public static Status check(CompoundTag tag) {
      if (ChunkStatus.m_62397_(tag.m_128461_("Status")) != ChunkStatus.f_62326_) {
         return Status.NOT_FULL;
      }
      return tag.m_128471_("isLightOn") ? Status.COMPLETE : Status.NOT_LIT;
   }

   /**
    * errors is a one-element counter that each codec error message increments, so one call can
    * report several failures. A section whose block states fail to parse is left out entirely, so
    * the list can hold fewer than sectionCount entries.
    */
   public List<CapturedSection> decode(CompoundTag chunk, int chunkX, int chunkZ, int generation, int[] errors) {
      ListTag list = chunk.m_128437_("sections", 10);
      // One extra slot below and above the build height for the light-only sections.
      CompoundTag[] byY = new CompoundTag[this.sectionCount + 2];
      for (int i = 0; i < list.size(); i++) {
         CompoundTag tag = list.m_128728_(i);
         // Shifted by one so slot 0 and the last slot hold the sections just below and above the
         // build height; anything further out is dropped.
         int at = tag.m_128445_("Y") - this.minSection + 1;
         if (at >= 0 && at < byY.length) {
            byY[at] = tag;
         }
      }

      List<CapturedSection> out = new ArrayList<>(this.sectionCount);
      for (int index = 0; index < this.sectionCount; index++) {
         CompoundTag tag = byY[index + 1];

         PalettedContainer<BlockState> states = null;
         if (tag != null && tag.m_128425_("block_states", 10)) {
            var parsed = this.blockCodec.parse(NbtOps.f_128958_, tag.m_128469_("block_states"))
                  .resultOrPartial(message -> errors[0]++);
            if (parsed.isEmpty()) {
               continue;
            }
            states = parsed.get();
            // When this check on the parsed container fails, the section keeps its biomes and
            // light but gets null states.
            if (!states.m_63109_(state -> !state.m_60795_())) {
               states = null;
            }
         }

         PalettedContainerRO<Holder<Biome>> biomeContainer = null;
         if (tag != null && tag.m_128425_("biomes", 10)) {
            // A biome container that fails to parse becomes null, and biomesOf then falls back to
            // plains.
            biomeContainer = this.biomeCodec.parse(NbtOps.f_128958_, tag.m_128469_("biomes"))
                  .resultOrPartial(message -> errors[0]++).orElse(null);
         }

         Object[] biomes = CapturedSection.biomesOf(biomeContainer, this.plains);
         DataLayer block = savedLayer(tag, "BlockLight");

         DataLayer sky = null;
         byte[] column = null;
         int uniform = 0;
         if (this.hasSky) {
            sky = savedLayer(tag, "SkyLight");
            if (sky == null) {
               // No saved sky light: take it from the bottom of the nearest lit section above.
               uniform = 15;
               // The search can reach the extra top slot. If no section above has sky light,
               // column stays null and only the uniform 15 applies.
               for (int above = index + 2; above < byY.length; above++) {
                  DataLayer layer = savedLayer(byY[above], "SkyLight");
                  if (layer != null) {
                     column = CapturedSection.bottomRow(layer);
                     break;
                  }
               }
            }
         }

         out.add(new CapturedSection(generation, chunkX, this.minSection + index, chunkZ, states, null, null,
               biomes, block, sky, column, uniform, false));
      }
      return out;
   }

   private static DataLayer savedLayer(CompoundTag section, String name) {
      // Tag type 7 is an NBT byte array. Exactly 2048 bytes hold the 4096 half-byte values of a
      // 16x16x16 section; any other length counts as absent.
      if (section == null || !section.m_128425_(name, 7)) {
         return null;
      }
      byte[] data = section.m_128463_(name);
      return data.length == 2048 ? new DataLayer(data) : null;
   }

   // Orders chunks by distance of their 4x4 group from the center, packing distance, group and
   // position within the group into one sortable key.
   public static long[] nearestFirst(long[] chunks, int n, int centerX, int centerZ, int radius) {

      // Group coordinates are stored relative to the lowest group in range. Twelve bits each means
      // the radius must span fewer than 4096 groups.
      int gx0 = (centerX - radius) >> 2;
      int gz0 = (centerZ - radius) >> 2;

      long[] keys = new long[n];
      for (int i = 0; i < n; i++) {
         int cx = ChunkPos.m_45592_(chunks[i]);
         int cz = ChunkPos.m_45602_(chunks[i]);
         int gx = cx >> 2, gz = cz >> 2;
         // Distances are measured in half-chunk units from the group's middle to the middle of the
         // center chunk. For center (0,0), chunk (0,0) is in group 0 with dx = dz = 3 and distance
         // 18.
         long dx = gx * 8L + 4 - (centerX * 2L + 1);
         long dz = gz * 8L + 4 - (centerZ * 2L + 1);

         // Interleaves the low two bits of x and z so the 4x4 group is visited in 2x2 blocks.
         // Chunk (3,2) gives 8|4|0|1 = 13, and the decode below rebuilds (3,2) from it.
         int within = (((cz >> 1) & 1) << 3) | (((cx >> 1) & 1) << 2) | ((cz & 1) << 1) | (cx & 1);
         keys[i] = (dx * dx + dz * dz) << 28 | (long) (gx - gx0) << 16 | (long) (gz - gz0) << 4 | within;
      }
      // Equal distances sort by group x, then group z, then position in the group. Duplicates stay
      // duplicated.
      Arrays.sort(keys);

      long[] order = new long[n];
      for (int i = 0; i < n; i++) {
         long key = keys[i];
         int gx = (int) ((key >> 16) & 0xFFF) + gx0;
         int gz = (int) ((key >> 4) & 0xFFF) + gz0;
         int within = (int) (key & 0xF);
         int cx = gx * 4 + ((within >> 2) & 1) * 2 + (within & 1);
         int cz = gz * 4 + ((within >> 3) & 1) * 2 + ((within >> 1) & 1);
         order[i] = ChunkPos.m_45589_(cx, cz);
      }
      return order;
   }
}
