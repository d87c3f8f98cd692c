/* Stand-in for Minecraft 1.20.1's RenderStateShard (stubs/): a named piece of render state. The mod reads the name
   (f_110133_) and a texture shard's cutoutTexture (m_142706_) by reflection. */
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    /** name. */
    protected final String f_110133_;

    protected RenderStateShard(String name) {
        this.f_110133_ = name;
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    /** A texture state that binds nothing. */
    public static class EmptyTextureStateShard extends RenderStateShard {
        protected EmptyTextureStateShard(String name) {
            super(name);
        }

        /** cutoutTexture: the texture this state binds, if any. */
        protected Optional<ResourceLocation> m_142706_() {
            return Optional.empty();
        }
    }

    /** A texture state that binds one texture. */
    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture) {
            super("texture");
            this.texture = texture;
        }

        @Override
        protected Optional<ResourceLocation> m_142706_() {
            return Optional.of(texture);
        }
    }
}
