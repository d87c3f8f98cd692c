/* Stand-in for Minecraft 1.20.1's SpriteContents (stubs/): a sprite's size and source image. The mod's
   SpriteContentsAccessor reads originalImage. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SpriteContents {
    private final int width;
    private final int height;
    /** The source image: one frame, or an animation's frames stacked downwards. */
    final NativeImage originalImage;

    public SpriteContents(int width, int height, NativeImage originalImage) {
        this.width = width;
        this.height = height;
        this.originalImage = originalImage;
    }

    /** width: of one frame. */
    public int m_246492_() {
        return width;
    }

    /** height: of one frame. */
    public int m_245330_() {
        return height;
    }
}
