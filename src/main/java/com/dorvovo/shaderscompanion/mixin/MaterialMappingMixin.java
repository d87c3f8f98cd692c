/*
 * Adds the companion's material and fluid entries to the block state id map that Iris builds from
 * a shader pack. The injection runs at return, after the pack's own entries are in the map, and
 * passes that same map object to Materials and then to Fluids so each can write into it.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.Fluids;
import com.dorvovo.shaderscompanion.client.Materials;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;

import net.irisshaders.iris.shaderpack.materialmap.BlockEntry;
import net.irisshaders.iris.shaderpack.materialmap.BlockMaterialMapping;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Merges the companion's material and fluid ids into the block state id map the pack produced. */
@Mixin(value = BlockMaterialMapping.class, remap = false)
public abstract class MaterialMappingMixin {

    /**
     * The method's return value is edited in place and never replaced, and Materials always sees
     * it before Fluids.
     */
    @Inject(method = "createBlockStateIdMap", at = @At("RETURN"))
    private static void shaderscompanion$materialClasses(
            Int2ObjectMap<List<BlockEntry>> blockPropertiesMap,
            CallbackInfoReturnable<Object2IntMap<BlockState>> cir) {
        Materials.mergeInto(cir.getReturnValue());
        Fluids.mergeInto(cir.getReturnValue());
    }
}
