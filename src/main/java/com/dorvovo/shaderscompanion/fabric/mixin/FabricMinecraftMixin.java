/*
 * Injects into Minecraft so that ClientInit.levelUnloaded hears about the outgoing client level
 * when setLevel replaces it, when disconnect runs, and when clearClientLevel clears it. Each hook
 * reads the shadowed level field and skips the report when it is null.
 */
package com.dorvovo.shaderscompanion.fabric.mixin;

import com.dorvovo.shaderscompanion.client.ClientInit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-level lifecycle hooks: the current {@link ClientLevel} is reported as unloaded when it is
 * replaced, on disconnect, and when it is cleared.
 */
@Mixin(Minecraft.class)
public abstract class FabricMinecraftMixin {

    /**
     * Shadow of Minecraft's own level field, read by each hook to find the level being left.
     */
    @Shadow
    public @Nullable ClientLevel level;

    /**
     * At HEAD the field still holds the old level, since setLevel has not replaced it yet.
     * newLevel itself is not used.
     */
    @Inject(method = "setLevel", at = @At("HEAD"))
    private void shaderscompanion$levelReplaced(ClientLevel newLevel, CallbackInfo ci) {
        if (level != null) {
            ClientInit.levelUnloaded(level);
        }
    }

    /**
     * Placed just after the HUD's onDisconnected call inside disconnect. Level is null-checked
     * because there may be no level at that point.
     */
    @Inject(method = "disconnect(Lnet/minecraft/client/gui/screens/Screen;ZZ)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/Hud;onDisconnected()V", shift = At.Shift.AFTER))
    private void shaderscompanion$disconnected(Screen screen, boolean keepResourcePacks, boolean stopSound,
                                               CallbackInfo ci) {
        if (level != null) {
            ClientInit.levelUnloaded(level);
        }
    }

    /**
     * {@code level} is still set at the head of {@code clearClientLevel}, so it is released here.
     */
    @Inject(method = "clearClientLevel", at = @At("HEAD"))
    private void shaderscompanion$levelCleared(Screen screen, CallbackInfo ci) {
        if (level != null) {
            ClientInit.levelUnloaded(level);
        }
    }
}
