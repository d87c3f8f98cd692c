/* Stand-in for Minecraft 1.20.1's NativeImage (stubs/): only the members the mod calls. Pixels are RGBA bytes off-heap
   (an int read gives 0xAABBGGRR); PNGs are written with javax.imageio. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private ByteBuffer pixels;

    /** An RGBA image; zeroed when useCalloc, otherwise left as allocated. */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size " + width + " x " + height);
        }
        this.width = width;
        this.height = height;
        long size = (long) width * height * 4L;
        pixels = useCalloc ? MemoryUtil.memCalloc((int) size) : MemoryUtil.memAlloc((int) size);
        pixels.order(ByteOrder.LITTLE_ENDIAN);
    }

    /** getPixelRGBA: colour as 0xAABBGGRR. */
    public int m_84985_(int x, int y) {
        return pixels.getInt(offset(x, y));
    }

    /** setPixelRGBA: colour as 0xAABBGGRR. */
    public void m_84988_(int x, int y, int abgr) {
        pixels.putInt(offset(x, y), abgr);
    }

    /** downloadTexture: reads the given level of the texture bound to GL_TEXTURE_2D into the image. */
    public void m_85045_(int level, boolean opaque) {
        checkOpen();
        int texWidth = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, level, GL11C.GL_TEXTURE_WIDTH);
        int texHeight = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, level, GL11C.GL_TEXTURE_HEIGHT);
        // A larger texture would write past the pixel memory.
        if (texWidth != width || texHeight != height) {
            throw new IllegalStateException("Texture level " + level + " is " + texWidth + " x " + texHeight
                    + ", image is " + width + " x " + height);
        }
        GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 4);
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, level, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
        if (opaque) {
            for (int i = 3; i < width * height * 4; i += 4) {
                pixels.put(i, (byte) 0xFF);
            }
        }
    }

    /** flipY: GL's bottom row becomes the top one. */
    public void m_85122_() {
        checkOpen();
        int stride = width * 4;
        byte[] top = new byte[stride];
        byte[] bottom = new byte[stride];
        for (int y = 0; y < height / 2; y++) {
            int a = y * stride;
            int b = (height - 1 - y) * stride;
            pixels.get(a, top);
            pixels.get(b, bottom);
            pixels.put(a, bottom);
            pixels.put(b, top);
        }
    }

    /** writeToFile(File): an RGBA PNG. */
    public void m_85056_(File file) throws IOException {
        m_85066_(file.toPath());
    }

    /** writeToFile(Path): an RGBA PNG. */
    public void m_85066_(Path path) throws IOException {
        checkOpen();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels.getInt((x + y * width) * 4);
                int argb = (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16 & 0xFF);
                image.setRGB(x, y, argb);
            }
        }
        // To a File: a stream goes through ImageIO's cache, which fails once the JVM is shutting down.
        if (!ImageIO.write(image, "png", path.toFile())) {
            throw new IOException("No PNG writer for " + path);
        }
    }

    @Override
    public void close() {
        if (pixels != null) {
            MemoryUtil.memFree(pixels);
            pixels = null;
        }
    }

    private int offset(int x, int y) {
        checkOpen();
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + " x " + height);
        }
        return (x + y * width) * 4;
    }

    private void checkOpen() {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
    }
}
