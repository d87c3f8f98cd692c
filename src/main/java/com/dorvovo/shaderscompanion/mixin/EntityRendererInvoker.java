/*
 * Exposes EntityRenderer's protected culling bounding-box method so outside code can get an
 * entity's box at a given partial tick.
 */
package com.dorvovo.shaderscompanion.mixin;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EntityRenderer.class)
public interface EntityRendererInvoker {
	@Invoker("getBoundingBoxForCulling")
	AABB shaderscompanion$boundingBoxForCulling(Entity entity, float partialTick);
}
