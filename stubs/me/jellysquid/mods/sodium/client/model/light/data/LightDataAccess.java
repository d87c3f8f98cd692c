/* Stand-in for Embeddium's (Sodium 0.5 API) LightDataAccess (stubs/): only the members the mod calls and
   its mixins name (compute). A block's light facts packed in one int (this stand-in's own layout):
   bits 0-3 block light (BL), 4-7 sky light (SL), 8-11 the block's own emission (LU), bit 12 set when
   the block is a full opaque cube (FO). */
package me.jellysquid.mods.sodium.client.model.light.data;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class LightDataAccess {
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    protected final BlockAndTintGetter world;

    protected LightDataAccess(BlockAndTintGetter world) {
        this.world = world;
    }

    /** The packed word for the block at these coordinates. */
    public abstract int get(int x, int y, int z);

    /** Reads the block's light facts from the world and packs them. */
    public int compute(int x, int y, int z) {
        BlockPos at = pos.m_122178_(x, y, z);
        BlockState state = world.m_8055_(at);
        LevelLightEngine light = world.m_5518_();
        int block = light.m_75814_(LightLayer.BLOCK).m_7768_(at);
        int sky = light.m_75814_(LightLayer.SKY).m_7768_(at);
        int emission = state.m_60791_();
        boolean fullOpaque = state.m_60804_(world, at);
        return packBL(block) | packSL(sky) | (emission & 0xF) << 8 | (fullOpaque ? 1 : 0) << 12;
    }

    public BlockAndTintGetter getWorld() {
        return world;
    }

    public static int packBL(int blockLight) {
        return blockLight & 0xF;
    }

    public static int packSL(int skyLight) {
        return (skyLight & 0xF) << 4;
    }

    public static int unpackBL(int word) {
        return word & 0xF;
    }

    public static int unpackSL(int word) {
        return word >>> 4 & 0xF;
    }

    public static int unpackLU(int word) {
        return word >>> 8 & 0xF;
    }

    public static boolean unpackFO(int word) {
        return (word >>> 12 & 1) != 0;
    }

    /** The lightmap coordinate (block light << 4 | sky light << 20); a block never reads darker than its own emission. */
    public static int getLightmap(int word) {
        return Math.max(unpackBL(word), unpackLU(word)) << 4 | unpackSL(word) << 20;
    }
}
