/*
 * Keeps a 512 x 512 block height map around the camera in the RAIN_COVER texture, built from each
 * chunk's MOTION_BLOCKING heightmap. Once per frame, update starts over on a new level, reads
 * every chunk that entered the window, then re-reads a fixed number of slots in turn. Each read
 * mirrors the chunk in texels and uploads its 16 x 16 region only when something changed. The map
 * wraps: a chunk always lands at its coordinates modulo 32, so a camera move rewrites only
 * entering chunks. One extra row holds a three-float header.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.nio.FloatBuffer;
import java.util.Arrays;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

public final class RainCover {

    static final int SIZE = 512;

    static final int PROTOCOL = 1;

    /**
     * Value for columns without a loaded chunk; start fills the whole map with it.
     */
    static final float UNKNOWN = -1.0f;

    /**
     * Added before clamping to 0..4095, so heights down to -2048 stay within the 12 low bits.
     */
    private static final int HEIGHT_OFFSET = 2048;

    private static final int CHUNKS = SIZE / 16;

    private static final int SLOTS = CHUNKS * CHUNKS;

    /**
     * At 32 slots a frame, all 1024 slots are re-read every 32 frames, catching block changes in
     * chunks already present.
     */
    private static final int REFRESH_PER_FRAME = 32;

    /**
     * Caps reads of newly entered chunks per frame; the rest follow on later frames.
     */
    private static final int ENTERING_PER_FRAME = 128;

    private static final long NO_CHUNK = Long.MIN_VALUE;

    private static final TextureDemand demand = new TextureDemand(CompanionTexture.RAIN);

    private static final float[] texels = new float[SIZE * SIZE];

    /**
     * Packed position of the chunk each slot holds, or NO_CHUNK; a mismatch marks a slot whose
     * chunk must be read.
     */
    private static final long[] slotChunk = new long[SLOTS];

    private static ClientLevel level;

    /**
     * Next slot of the round-robin refresh, kept across frames and levels.
     */
    private static int cursor;

    /**
     * Once set by an error, update returns immediately from then on.
     */
    private static boolean failed;

    static int uploaded;

    static String status = "not started";

    private RainCover() {}

    public static void update(Camera camera) {
        if (failed) {
            return;
        }
        try {
            updateUnguarded(Minecraft.m_91087_(), camera);
        } catch (Throwable error) {
            failed = true;
            status = "stopped after an error: " + error;
            ShadersCompanion.LOGGER.error("Shaders Companion stopped writing the rain cover after an error", error);
        }
    }

    /**
     * With level cleared, the next update calls start and rebuilds from an empty map, even for the
     * same world object.
     */
    public static void forgetWorld() {
        level = null;
    }

    private static void updateUnguarded(Minecraft minecraft, Camera camera) {
        uploaded = 0;
        ClientLevel world = minecraft.f_91073_;
        if (world == null || !Config.ENABLED.get() || !IrisApi.getInstance().isShaderPackInUse()) {
            demand.reset();
            unlink();
            status = world == null ? "no world loaded"
                    : !Config.ENABLED.get() ? "turned off" : "no shader pack in use";
            return;
        }
        // When the pack stops reading the texture, updates stop but its contents stay as last
        // uploaded.
        if (!demand.update()) {
            status = "the shader pack doesn't read it";
            return;
        }
        try (PixelTransfer transfer = PixelTransfer.bind2D(CubeTextures.RAIN_COVER.glId())) {
            if (RainCover.level != world) {
                start(world);
            }
            int centerChunkX = Mth.m_14107_(camera.m_90583_().f_82479_) >> 4;
            int centerChunkZ = Mth.m_14107_(camera.m_90583_().f_82481_) >> 4;
            // The window spans chunks center - 16 to center + 15 on each axis.
            int minX = centerChunkX - 16;
            int minZ = centerChunkZ - 16;
            int readsThisFrame = 0;
            for (int slot = 0; slot < SLOTS && readsThisFrame < ENTERING_PER_FRAME; slot++) {
                int i = slot % CHUNKS;
                int j = slot / CHUNKS;
                // Picks the chunk in the window whose coordinate modulo 32 equals i: with minX =
                // -20 and i = 15, -20 + floorMod(35, 32) = -17, and -17 & 31 = 15.
                int cx = minX + Math.floorMod(i - minX, CHUNKS);
                int cz = minZ + Math.floorMod(j - minZ, CHUNKS);
                if (slotChunk[slot] != ChunkPos.m_45589_(cx, cz)) {
                    read(slot, cx, cz);
                    readsThisFrame++;
                }
            }
            for (int slot = 0; slot < REFRESH_PER_FRAME; slot++) {
                int i = cursor % CHUNKS;
                int j = cursor / CHUNKS;
                // Uses the same wrap as the loop above, so refreshed slots track the current
                // window.
                read(cursor, minX + Math.floorMod(i - minX, CHUNKS), minZ + Math.floorMod(j - minZ, CHUNKS));
                cursor = (cursor + 1) % SLOTS;
            }
            status = "%d x %d blocks around the camera, %d chunks uploaded last frame".formatted(SIZE, SIZE, uploaded);
        }
    }

    private static void start(ClientLevel world) {
        level = world;
        Arrays.fill(texels, UNKNOWN);
        Arrays.fill(slotChunk, NO_CHUNK);
        // One row taller than the map; row SIZE holds the header.
        CubeTextures.RAIN_COVER.allocate(SIZE, SIZE + 1);
        Gl.bindTexture(CubeTextures.RAIN_COVER.glId());
        FloatBuffer unknown = MemoryUtil.memAllocFloat(SIZE * SIZE);
        try {
            unknown.put(texels).flip();
            GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE, GL11C.GL_RED,
                    GL11C.GL_FLOAT, unknown);
        } finally {
            MemoryUtil.memFree(unknown);
        }
        // start writes this locator value and unlink later overwrites it with 0.
        writeHeader(CubeTextures.MAGIC);
    }

    /**
     * Acts only while a level is linked; clearing it also makes the next enabled frame call start.
     */
    private static void unlink() {
        if (level == null) {
            return;
        }
        level = null;
        try (PixelTransfer transfer = PixelTransfer.bind2D(CubeTextures.RAIN_COVER.glId())) {
            writeHeader(0.0f);
        }
    }

    private static void writeHeader(float locator) {
        FloatBuffer floats = MemoryUtil.memAllocFloat(3);
        try {
            floats.put(locator).put(PROTOCOL).put(SIZE).flip();
            GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, SIZE, 3, 1, GL11C.GL_RED,
                    GL11C.GL_FLOAT, floats);
        } finally {
            MemoryUtil.memFree(floats);
        }
    }

    private static void read(int slot, int chunkX, int chunkZ) {
        long current = ChunkPos.m_45589_(chunkX, chunkZ);
        // A slot that takes a different chunk is uploaded even when its texels come out the same,
        // e.g. both UNKNOWN.
        boolean changed = slotChunk[slot] != current;
        slotChunk[slot] = current;
        LevelChunk chunk = level.m_7726_().m_62227_(chunkX, chunkZ, false);
        Heightmap heightmap = chunk == null ? null : chunk.m_6005_(Heightmap.Types.MOTION_BLOCKING);
        // The low four bits of chunkX >> 5 and chunkZ >> 5 go above the 12 height bits, 20 bits in
        // all, which a float holds exactly. For height 64 (2112 after offset), chunkX 40 gives 1
        // and chunkZ -3 gives 15, so parity is 241 and the texel is 2112 + 241 * 4096 = 989248.
        int parity = ((chunkX >> 5) & 0xF) | (((chunkZ >> 5) & 0xF) << 4);
        // The same modulo-32 placement as the window wrap, in blocks.
        int baseX = (chunkX & 31) * 16;
        int baseZ = (chunkZ & 31) * 16;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                float height = UNKNOWN;
                if (heightmap != null) {
                    int absoluteHeight = Mth.m_14045_(heightmap.m_64242_(x, z) + HEIGHT_OFFSET, 0, 4095);
                    height = absoluteHeight | (parity << 12);
                }
                int i = (baseZ + z) * SIZE + (baseX + x);
                if (texels[i] != height) {
                    texels[i] = height;
                    changed = true;
                }
            }
        }
        if (!changed) {
            return;
        }
        // Allocated on first upload and reused for every chunk.
        if (upload == null) {
            upload = MemoryUtil.memAllocFloat(16 * 16);
        }
        upload.clear();
        for (int z = 0; z < 16; z++) {
            // Copies the chunk's 16 rows, each 16 floats long, out of the SIZE-wide texel array.
            upload.put(texels, (baseZ + z) * SIZE + baseX, 16);
        }
        upload.flip();
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, baseX, baseZ, 16, 16, GL11C.GL_RED,
                GL11C.GL_FLOAT, upload);
        uploaded++;
    }

    private static FloatBuffer upload;

}
