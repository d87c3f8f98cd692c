/* Stand-in for Iris/Oculus's CustomTextureManager (stubs/): creates a pack's custom textures through
   createCustomTexture, the method the mod's LatticeTextureMixin hooks. A texture named by namespace:path is the
   one registered under that location in the game's TextureManager (decoding images from resource packs is not
   stood in); one nothing supplies is left out. */
package net.irisshaders.iris.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.gl.texture.TextureWrapper;
import net.irisshaders.iris.shaderpack.texture.CustomTextureData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

public class CustomTextureManager {
    private final Map<String, TextureAccess> customTextures = new LinkedHashMap<>();

    /** textures: sampler name to the pack's declaration. */
    public CustomTextureManager(Map<String, CustomTextureData> textures) {
        textures.forEach((name, data) -> {
            TextureAccess texture = createCustomTexture(data);
            if (texture != null) {
                customTextures.put(name, texture);
            }
        });
    }

    private TextureAccess createCustomTexture(CustomTextureData data) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(data instanceof CustomTextureData.ResourceData resource) || mc == null || mc.m_91097_() == null) {
            return null;
        }
        AbstractTexture texture = mc.m_91097_().m_174786_(
                new ResourceLocation(resource.getNamespace(), resource.getLocation()), null);
        // The GL name is read when the pipeline binds it: the texture may be (re)made after this.
        return texture == null ? null : new TextureWrapper(texture::m_117963_, TextureType.TEXTURE_2D);
    }

    public Map<String, TextureAccess> getCustomTextures() {
        return customTextures;
    }
}
