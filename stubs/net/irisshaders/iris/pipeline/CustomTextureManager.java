/* Stand-in for Iris/Oculus's CustomTextureManager (stubs/): creates a pack's custom textures through
   createCustomTexture, the method the mod's LatticeTextureMixin hooks. Loading textures from game
   resources is not stood in: such a texture is left out unless a hook supplies it. */
package net.irisshaders.iris.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.shaderpack.texture.CustomTextureData;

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
        return null;
    }

    public Map<String, TextureAccess> getCustomTextures() {
        return customTextures;
    }
}
