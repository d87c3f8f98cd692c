/*
 * Reads a RenderType's name and its RenderSetup state; that state can then go through
 * RenderSetupAccessor to reach its textures.
 */
package com.dorvovo.shaderscompanion.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface RenderTypeAccessor {
	@Accessor("name")
	String shaderscompanion$name();

	@Accessor("state")
	RenderSetup shaderscompanion$state();
}
