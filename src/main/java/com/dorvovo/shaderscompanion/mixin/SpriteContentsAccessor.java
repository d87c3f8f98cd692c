/*
 * Exposes a sprite's originalImage so code outside SpriteContents can read its pixels.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
	@Accessor("originalImage")
	NativeImage shaderscompanion$originalImage();
}
