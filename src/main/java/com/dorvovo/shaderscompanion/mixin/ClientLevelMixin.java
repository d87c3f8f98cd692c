/*
 * Tells the companion systems about block edits in the client's world. 1.20.1's client level
 * reports each changed block through setBlocksDirty (old and new state) and each section whose
 * light data arrived through setSectionDirtyWithNeighbors; at HEAD of the first, the lattice,
 * DoorLight and FarStore hear of the block in that order, and at HEAD of the second FarStore hears
 * of the section.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.DoorLight;
import com.dorvovo.shaderscompanion.client.Lattice;
import com.dorvovo.shaderscompanion.client.far.FarStore;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards client block and section changes to the lattice, the door light tracker and the far store. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    @Inject(method = "setBlocksDirty", at = @At("HEAD"))
    private void shaderscompanion$blockChanged(BlockPos pos, BlockState oldState, BlockState newState,
            CallbackInfo ci) {
        Lattice.markBlock(pos);
        DoorLight.blockChanged(pos, oldState, newState);
        FarStore.blockChanged((Level) (Object) this, pos);
    }

    /** Only the section itself is marked for the far store; its neighbours' blocks did not change. */
    @Inject(method = "setSectionDirtyWithNeighbors", at = @At("HEAD"))
    private void shaderscompanion$sectionChanged(int x, int y, int z, CallbackInfo ci) {
        FarStore.sectionChanged((Level) (Object) this, x, y, z);
    }
}
