/*
 * Owns the far-terrain GL textures and their sizes, and fills the one-row info texture that
 * shaders read each frame. register creates every texture at its smallest size. After that,
 * ensureSize and release resize the five layers as a group, ensureShadowSize resizes the shadow
 * texture, and frame polls which info and shadow textures are wanted. Every info header is a
 * 48-float array, written by writeDrawn or writeNotDrawn and uploaded through one shared off-heap
 * buffer. infoState records which header was written last, so a not-drawn header is written once
 * rather than on every frame.
 */
package com.dorvovo.shaderscompanion.client;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/**
 * The far-terrain textures: albedo, data and depth layers for opaque surfaces, albedo and data layers
 * for translucent surfaces, the per-frame info header and a shadow texture.
 */
public final class FarTextures {
    /** Version written into the info header. */
    public static final int PROTOCOL = 1;

    /** Width of the info row in texels; a single row. */
    public static final int INFO_WIDTH = 12;

    /** Floats of shadow data carried after the header. */
    public static final int SHADOW_INFO_FLOATS = 32;

    /** No shader wants the info texture this frame. */
    public static final int NOT_BOUND = 0;

    /** The jittered info texture is wanted. */
    public static final int BOUND_JITTERED = 1;

    /** Only the still info texture is wanted. */
    public static final int BOUND_STILL = 2;

    /**
     * All ids share the shaderscompanion namespace through id(). register binds each id to its
     * texture, except the still id, which is bound to an alias of INFO rather than to a texture of
     * its own.
     */
    public static final ResourceLocation ALBEDO_ID = id("far_albedo");
    public static final ResourceLocation DATA_ID = id("far_data");
    public static final ResourceLocation DEPTH_ID = id("far_depth");
    public static final ResourceLocation TRANSLUCENT_ALBEDO_ID = id("far_translucent_albedo");
    public static final ResourceLocation TRANSLUCENT_DATA_ID = id("far_translucent_data");
    public static final ResourceLocation INFO_ID = id("far_info");
    public static final ResourceLocation INFO_STILL_ID = id("far_info_still");
    public static final ResourceLocation SHADOW_ID = id("far_shadow");

    /**
     * Bytes per texel are 4 for RGBA8, 8 for RGBA16 and 8 for RG32F. That is where the 32 bytes
     * per texel in layerBytes come from: 4 + 8 + 8 + 4 + 8.
     */
    static final CompanionTexture ALBEDO = layer(GL11C.GL_RGBA8, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE);
    static final CompanionTexture DATA = layer(GL11C.GL_RGBA16, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_SHORT);
    static final CompanionTexture DEPTH = layer(GL30C.GL_RG32F, GL30C.GL_RG, GL11C.GL_FLOAT);
    static final CompanionTexture TRANSLUCENT_ALBEDO = layer(GL11C.GL_RGBA8, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE);
    static final CompanionTexture TRANSLUCENT_DATA = layer(GL11C.GL_RGBA16, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_SHORT);
    /**
     * INFO is a float RGBA texture, so each of its 12 texels carries 4 floats. That makes 48 in
     * all, the same as the SHADOW_INFO_FLOATS + 16 used for every header array and for the
     * read-back.
     */
    static final CompanionTexture INFO = new CompanionTexture(
            CompanionTexture.FAR_INFO, GL30C.GL_RGBA32F, GL11C.GL_RGBA, GL11C.GL_FLOAT, GL11C.GL_NEAREST);

    /**
     * The five layers that ensureSize, release and layerBytes treat as one group; INFO and SHADOW
     * are sized separately.
     */
    private static final CompanionTexture[] LAYERS = {
        ALBEDO, DATA, DEPTH, TRANSLUCENT_ALBEDO, TRANSLUCENT_DATA,
    };

    static final CompanionTexture SHADOW = new CompanionTexture(
            CompanionTexture.FAR_SHADOW, GL30C.GL_DEPTH_COMPONENT32F, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT,
            GL11C.GL_LINEAR, true);

    /**
     * frame() polls these once per frame; the results land in demand and shadowWanted, which stay
     * fixed until the next call.
     */
    private static final TextureDemand jittered = new TextureDemand(CompanionTexture.FAR_INFO, true);
    private static final TextureDemand still = new TextureDemand(CompanionTexture.FAR_INFO_STILL, true);
    private static final TextureDemand shadowDemand = new TextureDemand(CompanionTexture.FAR_SHADOW, true);
    private static int demand;
    private static boolean shadowWanted;

    /**
     * The last size passed to ensureShadowSize. It stays 0 until then, even though register has
     * already made the texture 1 by 1.
     */
    private static int shadowWidth;
    private static int shadowHeight;

    /**
     * The layer size last set by ensureSize. release puts both back to 0, which marks the layers
     * as back at 1 by 1 and makes layerBytes report 0.
     */
    private static int layerWidth;
    private static int layerHeight;

    /**
     * Created on the first write and reused for every later header; it holds exactly 48 floats.
     */
    private static FloatBuffer infoBuffer;
    // -1 before any header is written, 1 after a drawn header, 0 after a not-drawn one.
    private static int infoState = -1;

    private FarTextures() {
    }

    private static CompanionTexture layer(int internalFormat, int format, int type) {
        return new CompanionTexture(
                CompanionTexture.FAR, internalFormat, format, type, GL11C.GL_NEAREST);
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("shaderscompanion", path);
    }

    /**
     * Registers every texture under its id and creates each at minimum size.
     */
    static void register() {
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        manager.m_118495_(ALBEDO_ID, ALBEDO);
        manager.m_118495_(DATA_ID, DATA);
        manager.m_118495_(DEPTH_ID, DEPTH);
        manager.m_118495_(TRANSLUCENT_ALBEDO_ID, TRANSLUCENT_ALBEDO);
        manager.m_118495_(TRANSLUCENT_DATA_ID, TRANSLUCENT_DATA);
        manager.m_118495_(INFO_ID, INFO);
        // The still header shares the info texture under its own id.
        manager.m_118495_(INFO_STILL_ID, new CompanionTexture.Alias(INFO, CompanionTexture.FAR_INFO_STILL));
        manager.m_118495_(SHADOW_ID, SHADOW);

        // INFO gets its full 12 by 1 row here, and nothing in this class resizes it later; only
        // the layers and the shadow start at 1 by 1.
        INFO.allocate(INFO_WIDTH, 1);
        for (CompanionTexture layer : LAYERS) {
            layer.allocate(1, 1);
        }
        SHADOW.allocate(1, 1);
    }

    /**
     * Polls this frame's demand for the info and shadow textures.
     */
    public static void frame() {
        // Both demands are updated before the choice, so neither poll is skipped. The jittered
        // texture wins when both are true: j = true with s = true gives BOUND_JITTERED (1), and j
        // = false with s = true gives BOUND_STILL (2).
        boolean j = jittered.update();
        boolean s = still.update();
        demand = j ? BOUND_JITTERED : (s ? BOUND_STILL : NOT_BOUND);
        shadowWanted = shadowDemand.update();
    }

    public static int demand() {
        return demand;
    }

    /**
     * Whether a shader wants the shadow texture this frame.
     */
    public static boolean shadowWanted() {
        return shadowWanted;
    }

    /**
     * Resizes the shadow texture; does nothing when the size is unchanged.
     */
    public static void ensureShadowSize(int width, int height) {
        // Compared with the stored size rather than the texture. Because the stored size starts at
        // 0, the first call always allocates, even for 1 by 1.
        if (width == shadowWidth && height == shadowHeight) {
            return;
        }
        SHADOW.allocate(width, height);
        shadowWidth = width;
        shadowHeight = height;
    }

    public static int shadow() {
        return SHADOW.glId();
    }

    public static long shadowBytes() {
        // Counts 4 bytes per texel for the 32-bit float depth format. An area of 0 or 1 reports 0,
        // so the 1 by 1 starting texture is not counted. For 2048 by 2048 the result is 16,777,216
        // bytes.
        return shadowWidth * shadowHeight > 1 ? (long) shadowWidth * shadowHeight * 4L : 0L;
    }

    /**
     * Allocates every layer to one size. A strict no-op when the size is unchanged.
     */
    public static void ensureSize(int width, int height) {
        // The first call always allocates because the stored size starts at 0; a 0 by 0 call after
        // release does nothing.
        if (width == layerWidth && height == layerHeight) {
            return;
        }
        for (CompanionTexture layer : LAYERS) {
            layer.allocate(width, height);
        }
        layerWidth = width;
        layerHeight = height;
    }

    /**
     * Shrinks every layer back to minimum size; does nothing when they are already released.
     */
    public static void release() {
        // A stored 0 by 0 means the layers are already at 1 by 1, either never sized or already
        // released.
        if (layerWidth == 0 && layerHeight == 0) {
            return;
        }
        for (CompanionTexture layer : LAYERS) {
            layer.allocate(1, 1);
        }
        layerWidth = 0;
        layerHeight = 0;
    }

    public static int albedo() {
        return ALBEDO.glId();
    }

    public static int data() {
        return DATA.glId();
    }

    public static int depth() {
        return DEPTH.glId();
    }

    public static int translucentAlbedo() {
        return TRANSLUCENT_ALBEDO.glId();
    }

    public static int translucentData() {
        return TRANSLUCENT_DATA.glId();
    }

    /**
     * Writes the header of a drawn frame: sixteen floats of frame and projection state, followed by
     * the shadow data when given.
     */
    public static void writeDrawn(
            int frameCounter, float near, float far, float farRange, float chunkRadius,
            float projectionX, float projectionY,
            float jitterX, float jitterY,
            int width, int height,
            float[] shadow) {
        // Both arrays are 48 floats long. texel0 fills the first 16 (four RGBA texels) and shadow
        // data fills the last 32, which stay 0 when none is given.
        float[] tables = new float[SHADOW_INFO_FLOATS + 16];
        // frameCounter % 4096 keeps a non-negative counter between 0 and 4095, which stays exact
        // as a float; for example, frame 10000 is written as 1808.
        float[] texel0 = {
            // magic, protocol, drawn flag
            CubeTextures.MAGIC, PROTOCOL, BOUND_JITTERED,
            frameCounter % 4096,
            near, far,
            farRange, chunkRadius,
            projectionX, projectionY,
            jitterX, jitterY,
            width, height,
            0.0F, 0.0F,
        };
        System.arraycopy(texel0, 0, tables, 0, texel0.length);
        // shadow must hold at least 32 floats or arraycopy throws; any floats beyond 32 are
        // ignored.
        if (shadow != null) {
            System.arraycopy(shadow, 0, tables, 16, SHADOW_INFO_FLOATS);
        }
        write(tables);
        // Marks a drawn header as current, which keeps notDrawnPending true until a not-drawn
        // header replaces it.
        infoState = BOUND_JITTERED;
    }

    /**
     * Whether the info texture still needs the not-drawn header written.
     */
    public static boolean notDrawnPending() {
        // True after a drawn header, so the next undrawn frame clears it. It is also true in the
        // starting state (-1) once any demand exists. For example, -1 with demand 2 gives true;
        // after writeNotDrawn sets 0, it gives false until writeDrawn runs again.
        return infoState == BOUND_JITTERED || (demand != NOT_BOUND && infoState != NOT_BOUND);
    }

    /**
     * Writes the not-drawn header when pending; returns whether it was written.
     */
    public static boolean writeNotDrawn() {
        if (!notDrawnPending()) {
            return false;
        }
        // Only the first two slots are set. Everything else, including the drawn flag in slot 2
        // and all shadow data, is written as 0.
        float[] texels = new float[SHADOW_INFO_FLOATS + 16];
        texels[0] = CubeTextures.MAGIC;
        texels[1] = PROTOCOL;
        write(texels);
        infoState = NOT_BOUND;
        return true;
    }

    private static void write(float[] texels) {
        if (infoBuffer == null) {
            infoBuffer = MemoryUtil.memAllocFloat(SHADOW_INFO_FLOATS + 16);
        }
        // clear resets position and limit, and putting 48 floats fills the buffer. flip then sets
        // the limit to 48 and the position to 0 for the upload; an array longer than 48 would
        // overflow the buffer.
        infoBuffer.clear();
        infoBuffer.put(texels).flip();
        INFO.writeRow(infoBuffer, INFO_WIDTH);
    }

    /**
     * Bytes held by the five layers at the stored size.
     */
    public static long layerBytes() {
        // For 1920 by 1080 this is 2,073,600 texels times 32 bytes, or 66,355,200 bytes; after
        // release it is 0.
        return (long) layerWidth * layerHeight * 32L;
    }

    /**
     * Reads the info texture back for the renderer's own checks.
     */
    public static float[] infoForChecks() {
        // Sized to 48 floats, exactly the 12 RGBA float texels of level 0 that glGetTexImage
        // writes.
        float[] out = new float[SHADOW_INFO_FLOATS + 16];
        // try-with-resources closes the transfer object as soon as the read returns.
        try (PixelTransfer transfer = PixelTransfer.bind2D(INFO.glId())) {
            GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_FLOAT, out);
        }
        return out;
    }
}
