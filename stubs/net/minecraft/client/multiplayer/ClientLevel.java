/* Stand-in for Minecraft 1.20.1's ClientLevel (stubs/): the client's world; the members the mod calls beyond Level. */
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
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

    /** getSkyDarken: 1 by day and 0.2 by night (no weather is modelled). */
    public float m_104805_(float partialTick) {
        // The sun angle is 0 at noon: full daylight while the sun is more than about 24 degrees above the horizon,
        // night once it is about 6 degrees below, linear in the cosine between.
        float day = (float) Math.cos(m_46490_(partialTick)) * 2.0f + 0.2f;
        day = Math.max(0.0f, Math.min(1.0f, day));
        return day * 0.8f + 0.2f;
    }
}
