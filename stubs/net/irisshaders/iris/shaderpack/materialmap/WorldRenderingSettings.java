/* Stand-in for Iris/Oculus's WorldRenderingSettings (stubs/): the id maps of the loaded shader pack, as
   the pack loader sets them (null while none is set). */
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private Object2IntMap<BlockState> blockStateIds;
    private Object2IntFunction<NamespacedId> itemIds;
    private Object2IntFunction<NamespacedId> entityIds;

    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }

    public void setBlockStateIds(Object2IntMap<BlockState> blockStateIds) {
        this.blockStateIds = blockStateIds;
    }

    public Object2IntFunction<NamespacedId> getItemIds() {
        return itemIds;
    }

    public void setItemIds(Object2IntFunction<NamespacedId> itemIds) {
        this.itemIds = itemIds;
    }

    public Object2IntFunction<NamespacedId> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(Object2IntFunction<NamespacedId> entityIds) {
        this.entityIds = entityIds;
    }
}
