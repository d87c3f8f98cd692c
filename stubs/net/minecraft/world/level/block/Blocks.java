/* Stand-in for Minecraft 1.20.1's Blocks (stubs/): the blocks the mod names, and the few a generated world and the mod's block classes need. */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new Block(Block.Properties.of().air().noCollission()
            .sound(SoundType.EMPTY).shape(Shapes.empty())));
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(Block.Properties.of().mapColor(MapColor.STONE)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of()
            .mapColor(MapColor.GRASS).sound(SoundType.f_56740_)));
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of().mapColor(MapColor.DIRT)
            .sound(SoundType.GRAVEL)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Block.Properties.of().mapColor(MapColor.WOOD)
            .sound(SoundType.WOOD)));
    public static final Block SAND = register("sand", new Block(Block.Properties.of().mapColor(MapColor.SAND)
            .sound(SoundType.SAND)));
    /** WATER */
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.WATER, Block.Properties.of()
            .mapColor(MapColor.WATER).sound(SoundType.EMPTY)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Block.Properties.of()
            .mapColor(MapColor.FIRE).sound(SoundType.EMPTY).lightLevel(15)));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Block.Properties.of().mapColor(MapColor.PLANT)
            .sound(SoundType.f_56740_).noOcclusion()));
    public static final Block GLASS = register("glass", new Block(Block.Properties.of().sound(SoundType.f_56744_)
            .noOcclusion().skylightThrough()));
    public static final Block GRASS = register("grass", new BushBlock(Block.Properties.of().mapColor(MapColor.PLANT)
            .sound(SoundType.f_56740_).offset().shape(Shapes.box(2 / 16.0, 0, 2 / 16.0, 14 / 16.0, 13 / 16.0, 14 / 16.0))));
    public static final Block TORCH = register("torch", new Block(Block.Properties.of().noCollission().lightLevel(14)
            .sound(SoundType.WOOD).shape(Shapes.box(6 / 16.0, 0, 6 / 16.0, 10 / 16.0, 10 / 16.0, 10 / 16.0))));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Block.Properties.of().mapColor(MapColor.SNOW)
            .sound(SoundType.SNOW)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Block.Properties.of().mapColor(MapColor.WOOD)
            .sound(SoundType.WOOD)));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(Block.Properties.of()
            .mapColor(MapColor.WOOD).sound(SoundType.WOOD)));
    /** VOID_AIR */
    public static final Block f_50626_ = register("void_air", new Block(Block.Properties.of().air().noCollission()
            .sound(SoundType.EMPTY).shape(Shapes.empty())));
    /** CAVE_AIR */
    public static final Block f_50627_ = register("cave_air", new Block(Block.Properties.of().air().noCollission()
            .sound(SoundType.EMPTY).shape(Shapes.empty())));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        BuiltInRegistries.f_256975_.register(ResourceKey.m_135785_(Registries.f_256747_, new ResourceLocation("minecraft", name)), block);
        for (BlockState state : block.m_49965_().m_61056_()) {
            Block.f_49791_.add(state);
        }
        return block;
    }

    /** Touching the class fills the block registry and the state ids. */
    public static void bootstrap() {
    }
}
