/*
 * Declares the fixed resource ids and texture objects through which shader packs read the
 * companion's render data, and sets them all up once in register(). Each ResourceLocation constant
 * pairs with the CompanionTexture constant of the same name. register() hands every pair to the
 * client's TextureManager and adds three alias ids over the mirror info texture. It then gives
 * each texture its first storage: table textures get their real sizes, and the material table its
 * contents, while per-view textures get a 1x1 placeholder. Far terrain textures are registered
 * last, followed by a single log line.
 */
package com.dorvovo.shaderscompanion.client;

import static org.lwjgl.opengl.GL11C.GL_FLOAT;
import static org.lwjgl.opengl.GL11C.GL_INT;
import static org.lwjgl.opengl.GL11C.GL_LINEAR;
import static org.lwjgl.opengl.GL11C.GL_NEAREST;
import static org.lwjgl.opengl.GL11C.GL_RED;
import static org.lwjgl.opengl.GL11C.GL_RGBA;
import static org.lwjgl.opengl.GL11C.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11C.GL_UNSIGNED_SHORT;
import static org.lwjgl.opengl.GL30C.GL_RGBA_INTEGER;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side registration of the companion's textures.
 *
 * <p><b>Load-bearing identifiers:</b> the {@code *_ID} constants below are literal path strings.
 * Shader packs reference this mod's textures by these {@code shaderscompanion:…} ids, so do not
 * rename or remove one.
 */
public final class CubeTextures {

    /** Shader-pack-facing constants. */
    public static final int PROTOCOL = 2;
    public static final float MAGIC = 4242.0f;
    /**
     * Width of the INFO texture. register() allocates it as INFO_WIDTH x 1, giving 8 texels in a
     * single row.
     */
    public static final int INFO_WIDTH = 8;
    /** Protocol and info width of the mirror view textures. */
    public static final int MIRROR_PROTOCOL = 3;
    /**
     * Used with a height of 4 when MIRROR_INFO is allocated, giving 9 x 4 texels. The
     * mirror_info_N aliases in register() are views over this one texture.
     */
    public static final int MIRROR_INFO_WIDTH = 9;

    /** The {@code shaderscompanion:} resource ids: the public contract shader packs bind by. */
    public static final ResourceLocation ALBEDO_ID    = id("cube_albedo");
    public static final ResourceLocation DATA_ID      = id("cube_data");
    public static final ResourceLocation DISTANCE_ID  = id("cube_distance");
    public static final ResourceLocation PREVIEW_ID   = id("cube_preview");
    public static final ResourceLocation INFO_ID      = id("cube_info");
    /** Texture family for the mirror view. */
    public static final ResourceLocation MIRROR_ALBEDO_ID   = id("mirror_albedo");
    public static final ResourceLocation MIRROR_DATA_ID     = id("mirror_data");
    public static final ResourceLocation MIRROR_DISTANCE_ID = id("mirror_distance");
    public static final ResourceLocation MIRROR_INFO_ID     = id("mirror_info");
    /** Mirror view textures for what lies behind the mirror. */
    public static final ResourceLocation MIRROR_BEHIND_ALBEDO_ID   = id("mirror_behind_albedo");
    public static final ResourceLocation MIRROR_BEHIND_DATA_ID     = id("mirror_behind_data");
    public static final ResourceLocation MIRROR_BEHIND_DISTANCE_ID = id("mirror_behind_distance");
    public static final ResourceLocation RAIN_COVER_ID = id("rain_cover");
    /** Material table, 512x1 RGBA8. */
    public static final ResourceLocation MATERIAL_TABLE_ID = id("material_table");
    public static final ResourceLocation LATTICE_INFO_ID = id("lattice_info");
    /** Fluid table, 256x32 RGBA32F. */
    public static final ResourceLocation FLUID_TABLE_ID = id("fluid_table");

    /**
     * Each texture object is paired with the id of the same name in register(). Colour textures
     * use RGBA8 with linear filtering. Data, distance and info textures use nearest filtering, so
     * shaders read single texel values rather than blends of neighbours.
     */
    static final CompanionTexture ALBEDO = new CompanionTexture(CompanionTexture.CUBE,
            0x8058, GL_RGBA, GL_UNSIGNED_BYTE, GL_LINEAR); // GL_RGBA8
    static final CompanionTexture DATA = new CompanionTexture(CompanionTexture.CUBE,
            0x805B, GL_RGBA, GL_UNSIGNED_SHORT, GL_NEAREST); // GL_RGBA16
    static final CompanionTexture DISTANCE = new CompanionTexture(CompanionTexture.CUBE,
            0x822E, GL_RED, GL_FLOAT, GL_NEAREST); // GL_R32F
    static final CompanionTexture PREVIEW = new CompanionTexture(CompanionTexture.UNTRACKED,
            0x8058, GL_RGBA, GL_UNSIGNED_BYTE, GL_LINEAR); // GL_RGBA8
    static final CompanionTexture INFO = new CompanionTexture(CompanionTexture.CUBE,
            0x8814, GL_RGBA, GL_FLOAT, GL_NEAREST); // GL_RGBA32F, width=INFO_WIDTH

    static final CompanionTexture MIRROR_ALBEDO = new CompanionTexture(CompanionTexture.MIRROR,
            0x8058, GL_RGBA, GL_UNSIGNED_BYTE, GL_LINEAR); // GL_RGBA8
    static final CompanionTexture MIRROR_DATA = new CompanionTexture(CompanionTexture.MIRROR,
            0x805B, GL_RGBA, GL_UNSIGNED_SHORT, GL_NEAREST); // GL_RGBA16
    static final CompanionTexture MIRROR_DISTANCE = new CompanionTexture(CompanionTexture.MIRROR,
            0x822E, GL_RED, GL_FLOAT, GL_NEAREST); // GL_R32F
    static final CompanionTexture MIRROR_INFO = new CompanionTexture(CompanionTexture.MIRROR,
            0x8814, GL_RGBA, GL_FLOAT, GL_NEAREST); // GL_RGBA32F, width=MIRROR_INFO_WIDTH
    static final CompanionTexture MIRROR_BEHIND_ALBEDO = new CompanionTexture(CompanionTexture.MIRROR_BEHIND,
            0x8058, GL_RGBA, GL_UNSIGNED_BYTE, GL_LINEAR);
    static final CompanionTexture MIRROR_BEHIND_DATA = new CompanionTexture(CompanionTexture.MIRROR_BEHIND,
            0x805B, GL_RGBA, GL_UNSIGNED_SHORT, GL_NEAREST);
    static final CompanionTexture MIRROR_BEHIND_DISTANCE = new CompanionTexture(CompanionTexture.MIRROR_BEHIND,
            0x822E, GL_RED, GL_FLOAT, GL_NEAREST);
    static final CompanionTexture RAIN_COVER = new CompanionTexture(CompanionTexture.RAIN,
            0x822E, GL_RED, GL_FLOAT, GL_NEAREST); // GL_R32F
    static final CompanionTexture MATERIAL_TABLE = new CompanionTexture(CompanionTexture.UNTRACKED,
            0x8058, GL_RGBA, GL_UNSIGNED_BYTE, GL_NEAREST); // GL_RGBA8, widthx1
    /**
     * Its size comes from allocate(256, 32) in register(), matching the 256x32 noted on
     * FLUID_TABLE_ID.
     */
    static final CompanionTexture FLUID_TABLE = new CompanionTexture(CompanionTexture.FLUIDS,
            0x8814, GL_RGBA, GL_FLOAT, GL_NEAREST); // GL_RGBA32F, widthx32
    /**
     * The internal format is integer, so the upload format is GL_RGBA_INTEGER with GL_INT rather
     * than a normalized format such as GL_RGBA.
     */
    static final CompanionTexture LATTICE_INFO = new CompanionTexture(CompanionTexture.LATTICE,
            0x8D82, GL_RGBA_INTEGER, GL_INT, GL_NEAREST); // GL_RGBA32I, 8x1

    /**
     * No instances; every member is static.
     */
    private CubeTextures() {}

    /**
     * Builds an id in the shaderscompanion namespace, e.g. id("cube_info") gives
     * shaderscompanion:cube_info.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation("shaderscompanion", path);
    }

    /** Registers all companion textures and allocates their initial storage. Main thread, GL alive. */
    static void register() {
        // Each m_118495_ call below passes an id together with its texture object to this one
        // manager.
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        textureManager.m_118495_(ALBEDO_ID, ALBEDO);
        textureManager.m_118495_(DATA_ID, DATA);
        textureManager.m_118495_(DISTANCE_ID, DISTANCE);
        textureManager.m_118495_(PREVIEW_ID, PREVIEW);
        textureManager.m_118495_(INFO_ID, INFO);
        textureManager.m_118495_(MIRROR_ALBEDO_ID, MIRROR_ALBEDO);
        textureManager.m_118495_(MIRROR_DATA_ID, MIRROR_DATA);
        textureManager.m_118495_(MIRROR_DISTANCE_ID, MIRROR_DISTANCE);
        textureManager.m_118495_(MIRROR_INFO_ID, MIRROR_INFO);
        // One alias id per plane-group count, each a view over the mirror info texture.
        for (int planes = 2; planes <= 4; planes++) {
            // planes runs 2, 3, 4, giving ids mirror_info_2, mirror_info_3 and mirror_info_4, each
            // wrapping MIRROR_INFO with the group from mirrorPlanesGroup(planes). No alias gets
            // storage of its own, and MIRROR_INFO itself is only allocated further down.
            textureManager.m_118495_(id("mirror_info_" + planes),
                    new CompanionTexture.Alias(MIRROR_INFO, CompanionTexture.mirrorPlanesGroup(planes)));
        }
        textureManager.m_118495_(MIRROR_BEHIND_ALBEDO_ID, MIRROR_BEHIND_ALBEDO);
        textureManager.m_118495_(MIRROR_BEHIND_DATA_ID, MIRROR_BEHIND_DATA);
        textureManager.m_118495_(MIRROR_BEHIND_DISTANCE_ID, MIRROR_BEHIND_DISTANCE);
        textureManager.m_118495_(RAIN_COVER_ID, RAIN_COVER);
        textureManager.m_118495_(MATERIAL_TABLE_ID, MATERIAL_TABLE);
        // Storage must exist before the upload, and 512 x 1 matches the size documented on
        // MATERIAL_TABLE_ID. The try-with-resources block keeps the table bound through
        // PixelTransfer while Materials.uploadTable() runs. It closes the PixelTransfer on exit,
        // even if the upload throws.
        MATERIAL_TABLE.allocate(512, 1);
        try (PixelTransfer table = PixelTransfer.bind2D(MATERIAL_TABLE.glId())) {
            Materials.uploadTable();
        }
        textureManager.m_118495_(FLUID_TABLE_ID, FLUID_TABLE);
        // Sized 256 x 32 but given no contents here.
        FLUID_TABLE.allocate(Fluids.SLOTS, Fluids.ROWS);
        textureManager.m_118495_(LATTICE_INFO_ID, LATTICE_INFO);
        // 8 x 1 integer texels, matching the note on the LATTICE_INFO constant.
        LATTICE_INFO.allocate(8, 1);

        // Info textures get their final sizes now, unlike the view textures in the loop below.
        INFO.allocate(INFO_WIDTH, 1);
        MIRROR_INFO.allocate(MIRROR_INFO_WIDTH, 4);

        // Placeholder 1×1 storage until the first fill.
        for (var tile : new CompanionTexture[]{ALBEDO, DATA, DISTANCE, PREVIEW,
                                               MIRROR_ALBEDO, MIRROR_DATA, MIRROR_DISTANCE,
                                               MIRROR_BEHIND_ALBEDO, MIRROR_BEHIND_DATA, MIRROR_BEHIND_DISTANCE,
                                               RAIN_COVER}) {
            // Each view texture, PREVIEW included, starts as a single texel, so it has storage
            // before its first fill.
            tile.allocate(1, 1);
        }
        // Far terrain textures are registered only after every texture above has storage.
        FarTextures.register();
        // Only the cube and mirror protocols come from constants. The rain cover, far terrain and
        // fluid table protocols are logged as the literal 1.
        ShadersCompanion.LOGGER.info(
                "Shaders Companion: cube textures registered (protocol {}), mirror view textures (protocol {}), rain cover (protocol {}), far terrain (protocol {}), fluid table (protocol {})",
                PROTOCOL, MIRROR_PROTOCOL, 1, 1, 1);
    }
}
