/* Stand-in for Minecraft 1.20.1's BakedQuad (stubs/): only the members the mod calls. */
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;

    /** vertices: four vertices of packed ints, in the block vertex format. */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
    }

    /** getVertices. */
    public int[] m_111303_() {
        return vertices;
    }

    /** isTinted. */
    public boolean m_111304_() {
        return tintIndex != -1;
    }

    /** getTintIndex. */
    public int m_111305_() {
        return tintIndex;
    }

    /** getDirection. */
    public Direction m_111306_() {
        return direction;
    }

    /** getSprite. */
    public TextureAtlasSprite m_173410_() {
        return sprite;
    }
}
