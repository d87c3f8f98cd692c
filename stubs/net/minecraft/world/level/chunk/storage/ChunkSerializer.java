/* Stand-in for Minecraft 1.20.1's ChunkSerializer (stubs/): a loaded chunk as the tag saved in region files. */
package net.minecraft.world.level.chunk.storage;

import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.lighting.LayerLightEventListener;

/**
 * Builds a chunk's save tag one section at a time, giving each its Y byte, palette-encoded block
 * states and biomes, and any stored light; unlike the game's serializer, it writes no heightmaps,
 * block entities, entities, ticks or structure data.
 */
public final class ChunkSerializer {
    private ChunkSerializer() {
    }

    /**
     * write: DataVersion, xPos/yPos/zPos, Status, isLightOn and one "sections" entry per section
     * (Y, block_states, biomes, BlockLight and SkyLight where stored).
     */
    public static CompoundTag write(Level level, LevelChunk chunk) {
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        var blockCodec = PalettedContainer.m_238371_(Block.f_49791_, BlockState.f_61039_,
                PalettedContainer.Strategy.f_188137_, Blocks.f_50016_.m_49966_());
        var biomeCodec = PalettedContainer.m_238418_(biomes.m_206115_(), biomes.m_206110_(),
                PalettedContainer.Strategy.f_188138_, null);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
        tag.m_128405_("xPos", chunk.m_7697_().f_45578_);
        tag.m_128405_("yPos", chunk.m_151560_());
        tag.m_128405_("zPos", chunk.m_7697_().f_45579_);
        tag.m_128359_("Status", chunk.m_6415_().toString());
        // Always true here, while the game stores whether the chunk's light has been computed.
        tag.m_128379_("isLightOn", true);
        LayerLightEventListener blockLight = level.m_5518_().m_75814_(LightLayer.BLOCK);
        LayerLightEventListener skyLight = level.m_5518_().m_75814_(LightLayer.SKY);
        ListTag sections = new ListTag();
        for (int i = 0; i < chunk.m_151559_(); i++) {
            LevelChunkSection section = chunk.m_183278_(i);
            int y = chunk.m_151568_(i);
            CompoundTag sectionTag = new CompoundTag();
            sectionTag.m_128344_("Y", (byte) y);
            blockCodec.encodeStart(NbtOps.f_128958_, section.m_63019_()).result()
                    .ifPresent(states -> sectionTag.m_128365_("block_states", states));
            PalettedContainerRO<Holder<Biome>> sectionBiomes = section.m_187996_();
            biomeCodec.encodeStart(NbtOps.f_128958_, sectionBiomes).result()
                    .ifPresent(encoded -> sectionTag.m_128365_("biomes", encoded));
            SectionPos pos = SectionPos.m_123173_(chunk.m_7697_().f_45578_, y, chunk.m_7697_().f_45579_);
            putLight(sectionTag, "BlockLight", blockLight.m_8079_(pos));
            putLight(sectionTag, "SkyLight", skyLight.m_8079_(pos));
            sections.add(sectionTag);
        }
        tag.m_128365_("sections", sections);
        return tag;
    }

    private static void putLight(CompoundTag section, String name, DataLayer layer) {
        if (layer != null) {
            section.m_128382_(name, layer.m_62569_().m_7877_());
        }
    }
}
