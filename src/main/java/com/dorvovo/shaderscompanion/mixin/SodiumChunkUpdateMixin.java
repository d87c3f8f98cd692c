/*
 * Runs CubeView.beforeChunkUpdate at the start of each RenderSectionManager.updateChunks call and
 * passes it the manager itself.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.CubeView;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.irisshaders.iris.shadows.ShadowRenderingState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Lets the cube view queue its sections before Sodium updates chunks, outside the shadow pass.
@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class SodiumChunkUpdateMixin {
	@Inject(method = "updateChunks", at = @At("HEAD"))
	private void shaderscompanion$queueCubeSections(Viewport viewport, boolean updateImmediately, CallbackInfo ci) {
		// While Iris reports shadows being rendered, the hook returns without calling CubeView.
		if (ShadowRenderingState.areShadowsCurrentlyBeingRendered()) return;
		// The cast through Object is needed because the mixin class isn't declared as a
		// RenderSectionManager; at runtime this is the target instance.
		CubeView.beforeChunkUpdate((RenderSectionManager) (Object) this);
	}
}
