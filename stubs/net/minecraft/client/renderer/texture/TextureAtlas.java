/* Stand-in for Minecraft 1.20.1's TextureAtlas (stubs/): a GL texture holding sprites, stitched by the launcher. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    /** LOCATION_BLOCKS: the block atlas. */
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    /** The sprites by name, as the launcher stitched them. */
    public final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();

    /** load: nothing; the launcher uploads the stitched pixels. */
    @Override
    public void m_6704_(ResourceManager resourceManager) {
    }

    /** The sprite of that name, or null when the atlas has none. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.get(name);
    }
}
