/*
 * Intercepts Iris's creation of a shader pack's custom textures. Every resource texture in the
 * shaderscompanion namespace is first reported to the material and fluid trackers and then offered
 * to the lattice. If the lattice supplies a texture, a 3D wrapper around it is returned and Iris's
 * own creation is cancelled; otherwise Iris creates the texture as usual.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.Fluids;
import com.dorvovo.shaderscompanion.client.Lattice;
import com.dorvovo.shaderscompanion.client.Materials;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.gl.texture.TextureWrapper;
import net.irisshaders.iris.pipeline.CustomTextureManager;
import net.irisshaders.iris.shaderpack.texture.CustomTextureData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers the pack's custom textures in the shaderscompanion namespace.
 */
@Mixin(value = CustomTextureManager.class, remap = false)
public abstract class LatticeTextureMixin {

    /** Notes every texture in our namespace and returns the lattice texture when there is one. */
    @Inject(method = "createCustomTexture", at = @At("HEAD"), cancellable = true)
    private void shaderscompanion$latticeTexture(CustomTextureData data, CallbackInfoReturnable<TextureAccess> cir) {
        // Other kinds of texture data and other namespaces leave Iris's behaviour unchanged.
        if (!(data instanceof CustomTextureData.ResourceData)
                || !"shaderscompanion".equals(((CustomTextureData.ResourceData) data).getNamespace())) {
            return;
        }
        // Both trackers see the location even when the lattice later declines it.
        Materials.noteCustomTexture(((CustomTextureData.ResourceData) data).getLocation());
        Fluids.noteCustomTexture(((CustomTextureData.ResourceData) data).getLocation());
        // Not every location in the namespace is a lattice texture.
        IntSupplier texture = Lattice.textureForPack(((CustomTextureData.ResourceData) data).getLocation());
        if (texture != null) {
            // Setting the return value cancels the original method, so Iris's own creation of this
            // texture is skipped.
            cir.setReturnValue(new TextureWrapper(texture, TextureType.TEXTURE_3D));
        }
    }
}
