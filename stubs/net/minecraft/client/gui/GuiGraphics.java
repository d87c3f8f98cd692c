/* Stand-in for Minecraft 1.20.1's GuiGraphics (stubs/): only the draws the mod's overlay makes, drawn for real into
   the main render target in GUI coordinates (the window's GUI scale), blended over what is there. The GUI renderer
   is one small GL program here; the font's glyphs, which come from the game's assets, are rasterized from the
   JDK's monospaced font instead (8 x 9 cells, so a line is as high as Font.lineHeight). */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws each fill, blit or string immediately: every rectangle sets its own GL state, binds the
 * main render target, uploads one four-vertex strip and draws it. The GL program, vertex array,
 * buffer and glyph texture are static and built once, on the first draw, so a GL context must be
 * current by then. A Minecraft instance with a window must exist when the object is constructed.
 */
public class GuiGraphics {
    private static final int GLYPH_W = 8;
    private static final int GLYPH_H = 9;

    private static int program = -1;
    private static int vertexArray;
    private static int buffer;
    private static int uScreen;
    private static int uColor;
    private static int uMode;
    /** The glyphs of characters 32 to 126, in one row, as an alpha mask. */
    private static int glyphs;

    private final Minecraft mc = Minecraft.m_91087_();
    private final float scale;

    /**
     * Takes no arguments, unlike the game's constructor, which takes the Minecraft and a buffer
     * source. The GUI scale is read once here, so a later change of scale is not seen by this
     * object.
     */
    public GuiGraphics() {
        this.scale = (float) mc.m_91268_().m_85449_();
    }

    /** fill: a rectangle of one ARGB colour. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        draw(0, 0, x1, y1, x2, y2, 0, 0, 1, 1, color);
    }

    /** blit: a region of a texture scaled into a rectangle. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, int u, int v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        int id = mc.m_91097_().m_118506_(texture).m_117963_();
        draw(1, id, x, y, x + width, y + height, (float) u / textureWidth, (float) v / textureHeight,
                (float) (u + regionWidth) / textureWidth, (float) (v + regionHeight) / textureHeight, 0xFFFFFFFF);
    }

    /** drawString: returns the x after the text; a drop shadow is the text a pixel down-right, a quarter as bright. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        if (dropShadow) {
            int shadow = color & 0xFF000000 | (color & 0xFCFCFC) >> 2;
            drawText(text, x + 1, y + 1, shadow);
        }
        drawText(text, x, y, color);
        // The advance is a fixed 8 pixels per character, skipped ones included, unlike the game's
        // font, which adds up each glyph's own width.
        return x + text.length() * GLYPH_W;
    }

    private void drawText(String text, int x, int y, int color) {
        ensureProgram();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Characters outside 33 to 126 draw nothing here, while the game's font has glyphs for
            // Unicode text.
            if (c > ' ' && c < 127) {
                float u0 = (c - 32) / 95.0F, u1 = (c - 31) / 95.0F;
                draw(2, glyphs, x + i * GLYPH_W, y, x + (i + 1) * GLYPH_W, y + GLYPH_H, u0, 0, u1, 1, color);
            }
        }
    }

    /** One rectangle: mode 0 a colour, 1 a texture, 2 a glyph mask in the colour. */
    private void draw(int mode, int texture, float x1, float y1, float x2, float y2, float u1, float v1, float u2,
                      float v2, int color) {
        ensureProgram();
        RenderTarget target = mc.m_91385_();
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, target.f_83920_);
        GlStateManager._viewport(0, 0, target.f_83915_, target.f_83916_);
        GlStateManager._disableDepthTest();
        GlStateManager._disableScissorTest();
        GL11C.glDisable(GL11C.GL_STENCIL_TEST);
        GlStateManager._colorMask(true, true, true, true);
        GlStateManager._disableCull();
        GlStateManager._enableBlend();
        GlStateManager._blendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE,
                GL11C.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager._glUseProgram(program);
        GL20C.glUniform2f(uScreen, target.f_83915_ / scale, target.f_83916_ / scale);
        GL20C.glUniform4f(uColor, (color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F,
                (color >>> 24) / 255.0F);
        GL20C.glUniform1i(uMode, mode);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        GlStateManager._bindTexture(texture);
        FloatBuffer quad = MemoryUtil.memAllocFloat(16);
        quad.put(x1).put(y1).put(u1).put(v1).put(x1).put(y2).put(u1).put(v2)
                .put(x2).put(y1).put(u2).put(v1).put(x2).put(y2).put(u2).put(v2).flip();
        GlStateManager._glBindVertexArray(vertexArray);
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, buffer);
        GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, quad, GL15C.GL_STREAM_DRAW);
        MemoryUtil.memFree(quad);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLE_STRIP, 0, 4);
        GlStateManager._glBindVertexArray(0);
        GlStateManager._glUseProgram(0);
        GlStateManager._disableBlend();
        GlStateManager._enableDepthTest();
    }

    private static void ensureProgram() {
        if (program != -1) {
            return;
        }
        String vertex = "#version 330 core\n"
                + "layout(location = 0) in vec2 a_Pos; layout(location = 1) in vec2 a_Uv;\n"
                + "uniform vec2 u_Screen; out vec2 v_Uv;\n"
                + "void main() { v_Uv = a_Uv; gl_Position = vec4(a_Pos / u_Screen * vec2(2, -2) + vec2(-1, 1), 0, 1); }\n";
        String fragment = "#version 330 core\n"
                + "uniform sampler2D u_Texture; uniform vec4 u_Color; uniform int u_Mode; in vec2 v_Uv; out vec4 o_Color;\n"
                + "void main() {\n"
                + "  vec4 t = texture(u_Texture, v_Uv);\n"
                + "  o_Color = u_Mode == 0 ? u_Color : u_Mode == 1 ? vec4(t.rgb, 1) * u_Color : vec4(u_Color.rgb, u_Color.a * t.a);\n"
                + "  if (o_Color.a == 0.0) discard;\n"
                + "}\n";
        int p = GL20C.glCreateProgram();
        GL20C.glAttachShader(p, shader(GL20C.GL_VERTEX_SHADER, vertex));
        GL20C.glAttachShader(p, shader(GL20C.GL_FRAGMENT_SHADER, fragment));
        GL20C.glLinkProgram(p);
        if (GL20C.glGetProgrami(p, GL20C.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("GUI program: " + GL20C.glGetProgramInfoLog(p));
        }
        uScreen = GL20C.glGetUniformLocation(p, "u_Screen");
        uColor = GL20C.glGetUniformLocation(p, "u_Color");
        uMode = GL20C.glGetUniformLocation(p, "u_Mode");
        vertexArray = GL30C.glGenVertexArrays();
        buffer = GL15C.glGenBuffers();
        GlStateManager._glBindVertexArray(vertexArray);
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, buffer);
        GL20C.glVertexAttribPointer(0, 2, GL11C.GL_FLOAT, false, 16, 0L);
        GL20C.glVertexAttribPointer(1, 2, GL11C.GL_FLOAT, false, 16, 8L);
        GL20C.glEnableVertexAttribArray(0);
        GL20C.glEnableVertexAttribArray(1);
        GlStateManager._glBindVertexArray(0);
        glyphs = glyphTexture();
        program = p;
    }

    private static int shader(int type, String source) {
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("GUI shader: " + GL20C.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** Characters 32 to 126 drawn once into a texture (white, alpha = coverage). */
    private static int glyphTexture() {
        int width = 95 * GLYPH_W;
        BufferedImage image = new BufferedImage(width, GLYPH_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // The largest size whose glyphs fit the cell's height.
        int size = 12;
        do {
            g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, size--));
        } while (size > 4 && g.getFontMetrics().getAscent() + g.getFontMetrics().getDescent() > GLYPH_H + 1);
        g.setColor(Color.WHITE);
        for (char c = 32; c < 127; c++) {
            g.drawString(String.valueOf(c), (c - 32) * GLYPH_W, g.getFontMetrics().getAscent());
        }
        g.dispose();
        ByteBuffer pixels = MemoryUtil.memAlloc(width * GLYPH_H * 4);
        for (int y = 0; y < GLYPH_H; y++) {
            for (int x = 0; x < width; x++) {
                pixels.putInt((y * width + x) * 4, image.getRGB(x, y) >>> 24 << 24 | 0xFFFFFF);
            }
        }
        int id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, GLYPH_H, 0, GL11C.GL_RGBA,
                GL11C.GL_UNSIGNED_BYTE, pixels);
        MemoryUtil.memFree(pixels);
        return id;
    }
}
