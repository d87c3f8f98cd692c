/* Stand-in for Minecraft 1.20.1's RenderTarget (stubs/): a real GL framebuffer with a colour texture and an optional
   depth texture, made by resize(); only the members the mod reads, plus what the launcher needs to make one. */
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;

public class RenderTarget {
    /** Width and height (0), and framebuffer name (-1), until resize() makes the buffers. */
    public int f_83915_;
    public int f_83916_;
    public int f_83920_ = -1;
    private final boolean useDepth;
    private int colorTextureId = -1;
    private int depthBufferId = -1;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /** getColorTextureId. */
    public int m_83975_() {
        return colorTextureId;
    }

    /** getDepthTextureId. */
    public int m_83980_() {
        return depthBufferId;
    }

    /** (Re)creates the framebuffer and its textures at the given size; needs a current GL context. */
    public void resize(int width, int height) {
        destroyBuffers();
        f_83915_ = width;
        f_83916_ = height;
        int previous = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        f_83920_ = GL30C.glGenFramebuffers();
        colorTextureId = texture(GL11C.GL_RGBA8, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE);
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, f_83920_);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            depthBufferId = texture(GL14C.GL_DEPTH_COMPONENT24, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT);
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, depthBufferId, 0);
        }
        int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, previous);
        if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /** Deletes the framebuffer and its textures, if made. */
    public void destroyBuffers() {
        if (depthBufferId > -1) {
            GL11C.glDeleteTextures(depthBufferId);
            depthBufferId = -1;
        }
        if (colorTextureId > -1) {
            GL11C.glDeleteTextures(colorTextureId);
            colorTextureId = -1;
        }
        if (f_83920_ > -1) {
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
            GL30C.glDeleteFramebuffers(f_83920_);
            f_83920_ = -1;
        }
    }

    private int texture(int internalFormat, int format, int type) {
        int id = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, internalFormat, f_83915_, f_83916_, 0, format, type, 0L);
        return id;
    }
}
