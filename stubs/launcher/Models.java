/*
 * Part of the launcher stand-in (stubs/): the block atlas and block models the game would load
 * from its resource packs. There are no vanilla assets here, so each block gets one 16x16 sprite
 * ("minecraft:block/<id>") of its map colour, each fluid type's still texture one too, and each
 * state that renders as a model gets the boxes of its shape as quads (faces on the block's edge
 * culled by that side) in the solid layer, glass in the translucent one. States without a model
 * (air, liquids) get one with no quads. The atlas is uploaded to GL, registered with the texture
 * manager, and the models are installed through ModelManager.apply, whose end the mod's mixin hooks.
 */
package launcher;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

final class Models {
    private static final int SPRITE = 16;

    private Models() {
    }

    private record Model(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled, TextureAtlasSprite particle,
                         ChunkRenderTypeSet types) implements BakedModel {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                        RenderType renderType) {
            if (renderType != null && !types.contains(renderType)) {
                return List.of();
            }
            return side == null ? unculled : culled.getOrDefault(side, List.of());
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            return types;
        }

        @Override
        public TextureAtlasSprite getParticleIcon(ModelData data) {
            return particle;
        }
    }

    /** Stitches the block atlas, bakes the block models and installs them on the client. */
    static void bake(Minecraft mc) {
        List<Block> blocks = new ArrayList<>();
        for (Block block : BuiltInRegistries.f_256975_) {
            if (!block.m_49966_().m_60795_()) {
                blocks.add(block);
            }
        }
        // Each fluid type's still texture: grey where its hooks tint it (as water's is), else its block's colour.
        Map<ResourceLocation, Integer> stills = new LinkedHashMap<>();
        for (Fluid fluid : BuiltInRegistries.f_257020_) {
            IClientFluidTypeExtensions hooks = IClientFluidTypeExtensions.of(fluid.getFluidType());
            if (hooks.getStillTexture() != null) {
                stills.putIfAbsent(hooks.getStillTexture(), (hooks.getTintColor() & 0xFFFFFF) != 0xFFFFFF ? 0xB0B0B0
                        : fluid.m_76145_().m_76188_().m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).f_283871_);
            }
        }
        int count = blocks.size() + stills.size() + 1; // and the missing texture
        int columns = 16;
        int width = columns * SPRITE;
        int height = Integer.highestOneBit(Math.max(1, (count + columns - 1) / columns) * SPRITE - 1) << 1;
        TextureAtlas atlas = new TextureAtlas();
        ByteBuffer pixels = MemoryUtil.memCalloc(width * height * 4);
        TextureAtlasSprite missing = sprite(atlas, pixels, width, height, 0,
                new ResourceLocation("minecraft", "missingno"), -1);
        Map<Block, TextureAtlasSprite> sprites = new HashMap<>();
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            int rgb = block.m_49966_().m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).f_283871_;
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
            sprites.put(block, sprite(atlas, pixels, width, height, i + 1,
                    new ResourceLocation(id.m_135827_(), "block/" + id.m_135815_()), rgb));
        }
        int n = blocks.size() + 1;
        for (Map.Entry<ResourceLocation, Integer> still : stills.entrySet()) {
            sprite(atlas, pixels, width, height, n++, still.getKey(), still.getValue());
        }
        mc.m_91097_().m_118495_(TextureAtlas.f_118259_, atlas);
        GlStateManager._bindTexture(atlas.m_117963_());
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0, GL11C.GL_RGBA,
                GL11C.GL_UNSIGNED_BYTE, pixels);
        MemoryUtil.memFree(pixels);

        Map<BlockState, BakedModel> models = new HashMap<>();
        for (Block block : blocks) {
            TextureAtlasSprite sprite = sprites.get(block);
            ChunkRenderTypeSet types = ChunkRenderTypeSet.of(block == Blocks.GLASS ? RenderType.m_110466_() : RenderType.solid());
            for (BlockState state : block.m_49965_().m_61056_()) {
                models.put(state, state.m_60799_() == RenderShape.MODEL ? cubes(state, sprite, types)
                        : new Model(Map.of(), List.of(), sprite, types));
            }
        }
        ModelManager manager = new ModelManager();
        manager.apply(models, new Model(Map.of(), List.of(), missing, ChunkRenderTypeSet.of(RenderType.solid())));
        mc.blockRenderer = new BlockRenderDispatcher(manager);
        Game.LOGGER.info("Baked {} block models on a {}x{} atlas of {} sprites", models.size(), width, height, count);
    }

    /** A sprite in the atlas's n-th cell, filled with the colour (0xRRGGBB), or magenta and black squares for -1. */
    private static TextureAtlasSprite sprite(TextureAtlas atlas, ByteBuffer pixels, int width, int height, int n,
                                             ResourceLocation name, int rgb) {
        NativeImage image = new NativeImage(SPRITE, SPRITE, false);
        int x0 = n % 16 * SPRITE;
        int y0 = n / 16 * SPRITE;
        for (int y = 0; y < SPRITE; y++) {
            for (int x = 0; x < SPRITE; x++) {
                int c = rgb != -1 ? rgb : (x < 8) == (y < 8) ? 0xF800F8 : 0;
                int abgr = 0xFF000000 | (c & 0xFF) << 16 | (c & 0xFF00) | (c >> 16 & 0xFF);
                image.m_84988_(x, y, abgr);
                pixels.putInt(((y0 + y) * width + x0 + x) * 4, abgr);
            }
        }
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(SPRITE, SPRITE, image), width, height, x0, y0);
        atlas.texturesByName.put(name, sprite);
        return sprite;
    }

    /** The boxes of the state's shape, six quads each. */
    private static Model cubes(BlockState state, TextureAtlasSprite sprite, ChunkRenderTypeSet types) {
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        List<BakedQuad> unculled = new ArrayList<>();
        state.m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83286_((x0, y0, z0, x1, y1, z1) -> {
            for (Direction face : Direction.values()) {
                BakedQuad quad = new BakedQuad(vertices(face, (float) x0, (float) y0, (float) z0, (float) x1, (float) y1,
                        (float) z1, sprite), -1, face, sprite);
                boolean onEdge = switch (face) {
                    case DOWN -> y0 == 0;
                    case UP -> y1 == 1;
                    case NORTH -> z0 == 0;
                    case SOUTH -> z1 == 1;
                    case WEST -> x0 == 0;
                    case EAST -> x1 == 1;
                };
                if (onEdge) {
                    culled.computeIfAbsent(face, f -> new ArrayList<>()).add(quad);
                } else {
                    unculled.add(quad);
                }
            }
        });
        return new Model(culled, unculled, sprite, types);
    }

    /**
     * Four vertices in the block format, 8 ints each: x, y, z, colour (white), u, v, light (0) and the
     * packed normal; counter-clockwise seen from outside, starting at the face's top left.
     */
    private static int[] vertices(Direction face, float x0, float y0, float z0, float x1, float y1, float z1,
                                  TextureAtlasSprite sprite) {
        float[][] corners = switch (face) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        float[][] uv = {{sprite.m_118409_(), sprite.m_118411_()}, {sprite.m_118409_(), sprite.m_118412_()},
                {sprite.m_118410_(), sprite.m_118412_()}, {sprite.m_118410_(), sprite.m_118411_()}};
        int normal = (face.m_122429_() * 127 & 255) | (face.m_122430_() * 127 & 255) << 8 | (face.m_122431_() * 127 & 255) << 16;
        int[] out = new int[32];
        for (int v = 0; v < 4; v++) {
            out[v * 8] = Float.floatToRawIntBits(corners[v][0]);
            out[v * 8 + 1] = Float.floatToRawIntBits(corners[v][1]);
            out[v * 8 + 2] = Float.floatToRawIntBits(corners[v][2]);
            out[v * 8 + 3] = 0xFFFFFFFF;
            out[v * 8 + 4] = Float.floatToRawIntBits(uv[v][0]);
            out[v * 8 + 5] = Float.floatToRawIntBits(uv[v][1]);
            out[v * 8 + 6] = 0;
            out[v * 8 + 7] = normal;
        }
        return out;
    }
}
