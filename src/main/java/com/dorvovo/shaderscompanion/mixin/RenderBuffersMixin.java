/*
 * Hands the capture buffer source to every caller asking for the shared buffer source while a
 * capture is in progress, so draws made during a capture go there.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.CaptureBufferSource;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands out the capture buffer source while one is active. */
@Mixin(RenderBuffers.class)
public abstract class RenderBuffersMixin {

    @Inject(method = "bufferSource", at = @At("HEAD"), cancellable = true)
    private void shaderscompanion$captureBuffers(
            CallbackInfoReturnable<MultiBufferSource.BufferSource> cir) {
        // A null from current() means no capture, and the original method then runs and returns
        // its usual source.
        MultiBufferSource.BufferSource capture = CaptureBufferSource.current();
        if (capture != null) cir.setReturnValue(capture);
    }
}
