/* Stand-in for Minecraft 1.20.1's ClientLevel (stubs/): the client's world; the members the mod calls beyond Level. */
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;
    /** The entities the client tracks, kept by the launcher. */
    public final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final DimensionSpecialEffects effects;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess,
                       DimensionSpecialEffects effects) {
        super(dimension, dimensionType, registryAccess, true);
        this.effects = effects;
        this.chunkSource = new ClientChunkCache(this);
    }

    /** getChunkSource. */
    @Override
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    /** entitiesForRendering. */
    public Iterable<Entity> m_104735_() {
        return entities;
    }

    /** effects. */
    public DimensionSpecialEffects m_104583_() {
        return effects;
    }

    /** A block changed: the renderer redraws the sections of the blocks around it (old and new are not compared). */
    @Override
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
        LevelRenderer renderer = Minecraft.m_91087_() == null ? null : Minecraft.m_91087_().f_91060_;
        if (renderer == null) {
            return;
        }
        for (int z = pos.m_123343_() - 1; z <= pos.m_123343_() + 1; z++) {
            for (int x = pos.m_123341_() - 1; x <= pos.m_123341_() + 1; x++) {
                for (int y = pos.m_123342_() - 1; y <= pos.m_123342_() + 1; y++) {
                    renderer.m_109770_(x >> 4, y >> 4, z >> 4);
                }
            }
        }
    }

    /** A section's light data arrived: the renderer redraws it and the 26 sections around it. */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        LevelRenderer renderer = Minecraft.m_91087_() == null ? null : Minecraft.m_91087_().f_91060_;
        if (renderer == null) {
            return;
        }
        for (int z = sectionZ - 1; z <= sectionZ + 1; z++) {
            for (int x = sectionX - 1; x <= sectionX + 1; x++) {
                for (int y = sectionY - 1; y <= sectionY + 1; y++) {
                    renderer.m_109770_(x, y, z);
                }
            }
        }
    }

    /** getSkyDarken: 1 by day and 0.2 by night (no weather is modelled). */
    public float m_104805_(float partialTick) {
        // The sun angle is 0 at noon: full daylight while the sun is more than about 24 degrees above the horizon,
        // night once it is about 6 degrees below, linear in the cosine between.
        float day = (float) Math.cos(m_46490_(partialTick)) * 2.0f + 0.2f;
        day = Math.max(0.0f, Math.min(1.0f, day));
        return day * 0.8f + 0.2f;
    }
}
