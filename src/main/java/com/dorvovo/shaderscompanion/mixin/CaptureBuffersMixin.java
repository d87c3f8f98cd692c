/*
 * Makes RenderTypeFeatureRenderer's vertex builder lookup return CaptureBufferSource's sink
 * whenever one exists for the render type, so vertices go there instead.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dorvovo.shaderscompanion.client.CaptureBufferSource;

import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderTypeFeatureRenderer.class)
public abstract class CaptureBuffersMixin {
	@Inject(method = "getVertexBuilder", at = @At("HEAD"), cancellable = true)
	private void shaderscompanion$captureBuffers(RenderType renderType, CallbackInfoReturnable<VertexConsumer> cir) {
		VertexConsumer sink = CaptureBufferSource.buffer(renderType);
		// Setting a return value cancels the original method. A null sink leaves the callback
		// uncancelled, so the original getVertexBuilder body runs unchanged.
		if (sink != null) cir.setReturnValue(sink);
	}
}
