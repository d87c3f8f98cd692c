/* Stand-in for Minecraft 1.20.1's TextureManager (stubs/): textures registered by location. The mod's
   TextureManagerAccessor reads the byPath map itself. */
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** register: loads the texture and puts it under the location; a texture it replaces is released. */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.m_6704_(resourceManager);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load texture " + location, e);
        }
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) {
            previous.m_117964_();
        }
    }

    /** getTexture: the texture under the location; a new location gets an empty texture registered. */
    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            // Images are not decoded from resource packs here: the launcher registers the textures it has (the
            // block atlas), and any other location gets a GL texture without pixels.
            texture = new UnloadedTexture();
            m_118495_(location, texture);
        }
        return texture;
    }

    /** getTexture(location, fallback): the registered texture, or the fallback without registering anything. */
    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    private static final class UnloadedTexture extends AbstractTexture {
        @Override
        public void m_6704_(ResourceManager resourceManager) {
        }
    }
}
