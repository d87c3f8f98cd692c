/* Stand-in for Minecraft 1.20.1's TextureAtlasSprite (stubs/): a sprite's place in its atlas, with Forge's pixel read. */
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /** A sprite whose top-left texel is at (x, y) in an atlas of the given size. */
    public TextureAtlasSprite(SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.m_246492_()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.m_245330_()) / atlasHeight;
    }

    /** contents. */
    public SpriteContents m_245424_() {
        return contents;
    }

    /** getU0. */
    public float m_118409_() {
        return u0;
    }

    /** getU1. */
    public float m_118410_() {
        return u1;
    }

    /** getV0. */
    public float m_118411_() {
        return v0;
    }

    /** getV1. */
    public float m_118412_() {
        return v1;
    }

    /** Forge's getPixelRGBA: texel (x, y) of a frame of the source image, as 0xAABBGGRR. */
    public int getPixelRGBA(int frameIndex, int x, int y) {
        return contents.originalImage.m_84985_(x, y + frameIndex * contents.m_245330_());
    }
}
