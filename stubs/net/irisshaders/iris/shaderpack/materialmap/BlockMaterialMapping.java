/* Stand-in for Iris/Oculus's BlockMaterialMapping (stubs/): the createBlockStateIdMap method the mod's
   MaterialMappingMixin hooks. Resolves a pack's block entries against the block registry. */
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockMaterialMapping {
    private BlockMaterialMapping() {}

    /**
     * Every state of each named block gets the entry's id; the first id given to a state is kept, and
     * unknown blocks are skipped. A state without an id reads -1.
     * Entries limited by property values are skipped: matching them needs Minecraft's block state
     * properties, which are not stood in.
     */
    public static Object2IntMap<BlockState> createBlockStateIdMap(Int2ObjectMap<List<BlockEntry>> blockPropertiesMap) {
        Object2IntOpenHashMap<BlockState> ids = new Object2IntOpenHashMap<>();
        ids.defaultReturnValue(-1);
        for (Int2ObjectMap.Entry<List<BlockEntry>> line : blockPropertiesMap.int2ObjectEntrySet()) {
            int id = line.getIntKey();
            for (BlockEntry entry : line.getValue()) {
                if (!entry.propertyPredicates().isEmpty()) {
                    continue;
                }
                Block block = BuiltInRegistries.f_256975_
                        .m_6612_(new ResourceLocation(entry.id().getNamespace(), entry.id().getName()))
                        .orElse(null);
                if (block == null) {
                    continue;
                }
                for (BlockState state : block.m_49965_().m_61056_()) {
                    ids.putIfAbsent(state, id);
                }
            }
        }
        return ids;
    }
}
