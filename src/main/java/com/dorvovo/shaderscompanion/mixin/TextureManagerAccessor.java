/*
 * Exposes TextureManager's byPath map of textures keyed by ResourceLocation; the accessor returns the
 * manager's own map, so any change to it changes the manager.
 */
package com.dorvovo.shaderscompanion.mixin;

import java.util.Map;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureManager.class)
public interface TextureManagerAccessor {
	@Accessor("byPath")
	Map<ResourceLocation, AbstractTexture> shaderscompanion$byPath();
}
