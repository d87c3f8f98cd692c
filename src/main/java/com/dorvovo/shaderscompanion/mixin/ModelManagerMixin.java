/*
 * Notifies ClientInit once ModelManager.apply reaches its end, so the hook sees the models that
 * apply has just installed.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.ClientInit;

import net.minecraft.client.resources.model.ModelManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelManager.class)
public abstract class ModelManagerMixin {
	@Inject(method = "apply", at = @At("TAIL"))
	private void shaderscompanion$modelsBaked(CallbackInfo ci) {
		// Runs on every apply call, so modelsBaked repeats on each resource reload.
		ClientInit.modelsBaked();
	}
}
