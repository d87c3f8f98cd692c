/*
 * Exposes RenderSetup's private textures map, keyed by string, for reading from outside the class.
 */
package com.dorvovo.shaderscompanion.mixin;

import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSetup.class)
public interface RenderSetupAccessor {
	@Accessor("textures")
	Map<String, ?> shaderscompanion$textures();
}
