/*
 * Replaces the item and entity id maps that Iris stores for the shader pack with the companion's
 * wrappers, at the moment each setter is called. Because the parameter is swapped at HEAD, the
 * setter stores whatever ItemMaterials or EntityMaterials return, and later readers of the
 * settings see only that result.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.EntityMaterials;
import com.dorvovo.shaderscompanion.client.ItemMaterials;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Routes the pack's item and entity id maps through the companion's wrappers. */
@Mixin(value = WorldRenderingSettings.class, remap = false)
public abstract class MaterialIdsMixin {

    /**
     * argsOnly limits the match to the method's parameter, so the map handed in is the one
     * replaced.
     */
    @ModifyVariable(method = "setItemIds", at = @At("HEAD"), argsOnly = true)
    private Object2IntFunction<NamespacedId> shaderscompanion$itemClasses(Object2IntFunction<NamespacedId> itemIds) {
        return ItemMaterials.wrap(itemIds);
    }

    @ModifyVariable(method = "setEntityIds", at = @At("HEAD"), argsOnly = true)
    private Object2IntFunction<NamespacedId> shaderscompanion$entityClasses(Object2IntFunction<NamespacedId> entityIds) {
        return EntityMaterials.wrap(entityIds);
    }
}
