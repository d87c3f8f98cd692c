/*
 * At the head of FormatAnalyzer.createFormat, overwrites three boolean parameters with true before
 * the body reads them, so the format it builds sees them enabled whatever the caller passed.
 */
package com.dorvovo.shaderscompanion.mixin;

import net.irisshaders.iris.vertices.sodium.terrain.FormatAnalyzer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Forces the boolean flags at ordinals 0, 1 and 3 of createFormat to true.
@Mixin(value = FormatAnalyzer.class, remap = false)
public abstract class IrisVertexFormatMixin {
	@ModifyVariable(method = "createFormat", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private static boolean shaderscompanion$blockId(boolean blockId) {
		return true;
	}

	@ModifyVariable(method = "createFormat", at = @At("HEAD"), argsOnly = true, ordinal = 1)
	private static boolean shaderscompanion$normal(boolean normal) {
		return true;
	}

	/**
	 * Ordinals count only boolean parameters, so ordinal 3 is the fourth boolean and ordinal 2 is
	 * left as passed.
	 */
	@ModifyVariable(method = "createFormat", at = @At("HEAD"), argsOnly = true, ordinal = 3)
	private static boolean shaderscompanion$midBlock(boolean midBlock) {
		return true;
	}
}
