/*
 * Hooks the client's light-update notification so that three companion systems learn which section
 * changed. At HEAD, the lattice, DoorLight and FarStore are told in that fixed order, with the
 * section's three coordinates, before the chunk cache handles the update itself.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.DoorLight;
import com.dorvovo.shaderscompanion.client.Lattice;
import com.dorvovo.shaderscompanion.client.far.FarStore;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards client light updates to the lattice, the door light tracker and the
 * far store.
 */
@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {

    /**
     * The light layer is ignored, so a block or sky change marks the section the same way.
     */
    @Inject(method = "onLightUpdate", at = @At("HEAD"))
    private void shaderscompanion$lightChanged(LightLayer layer, SectionPos pos, CallbackInfo ci) {
        Lattice.markSection(pos.m_123170_(), pos.m_123206_(), pos.m_123222_());
        DoorLight.sectionChanged(pos.m_123170_(), pos.m_123206_(), pos.m_123222_());
        FarStore.lightChanged(pos.m_123170_(), pos.m_123206_(), pos.m_123222_());
    }
}
