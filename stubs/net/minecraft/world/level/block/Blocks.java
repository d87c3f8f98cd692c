/* Stand-in for Minecraft 1.20.1's Blocks (stubs/): the blocks the mod names, the few a generated world and the mod's block classes need, and those the material tables name, with their tags. */
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Registers only a small set of vanilla blocks, in this file's order, so block and state ids
 * differ from Minecraft's. Many blocks that have several states in Minecraft are a plain Block
 * here, with a single state and their default shape.
 */
public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new Block(Block.Properties.of().air().noCollission()
            .sound(SoundType.EMPTY).shape(Shapes.empty())));
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(Block.Properties.of().mapColor(MapColor.STONE)));
    /**
     * A plain one-state block here, without the snowy property Minecraft's grass block has.
     */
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

    // The blocks the material tables name (one or two of each class), and the tags they read.
    static {
        Block stainedGlass = block("white_stained_glass", SoundType.f_56744_);
        Block pane = register("glass_pane", new Block(Block.Properties.of().sound(SoundType.f_56744_).noOcclusion()
                .skylightThrough().shape(Shapes.box(7 / 16.0, 0, 7 / 16.0, 9 / 16.0, 1, 9 / 16.0))));
        // Ice occludes like stone here, though Minecraft's ice does not occlude and can be seen
        // through.
        Block ice = block("ice", SoundType.f_56744_);
        Block packedIce = block("packed_ice", SoundType.f_56744_);
        // Slime and honey get stone sounds and full cubes here. Minecraft gives each its own
        // sound, and gives honey a collision box slightly inside its space.
        block("slime_block", SoundType.STONE);
        block("honey_block", SoundType.STONE);
        block("polished_andesite", SoundType.STONE);
        block("smooth_stone", SoundType.STONE);
        block("quartz_block", SoundType.STONE);
        block("white_glazed_terracotta", SoundType.STONE);
        block("white_concrete", SoundType.STONE);
        block("obsidian", SoundType.STONE);
        // Gives no light here, though Minecraft's crying obsidian glows at level 10.
        block("crying_obsidian", SoundType.STONE);
        Block diamond = block("diamond_block", SoundType.f_56743_);
        block("amethyst_block", SoundType.f_154654_);
        Block iron = block("iron_block", SoundType.f_56743_);
        register("iron_bars", new Block(Block.Properties.of().sound(SoundType.f_56743_).noOcclusion()
                .shape(Shapes.box(7 / 16.0, 0, 7 / 16.0, 9 / 16.0, 1, 9 / 16.0))));
        // The anvil and cauldron are full cubes here. Minecraft builds the anvil from a base,
        // waist and top, and hollows out the cauldron.
        Block anvil = block("anvil", SoundType.f_56749_);
        Block cauldron = block("cauldron", SoundType.f_56743_);
        Block gold = block("gold_block", SoundType.f_56743_);
        Block copper = block("copper_block", SoundType.f_154663_);
        block("exposed_copper", SoundType.f_154663_);
        Block netherite = block("netherite_block", SoundType.f_56725_);
        // These tags hold only blocks registered here, so Minecraft's ice tag and Forge's glass
        // tag lose members such as blue ice and the other stained glass colours.
        tag("minecraft", "ice", ice, packedIce);
        tag("minecraft", "anvil", anvil);
        tag("minecraft", "cauldrons", cauldron);
        tag("forge", "glass", GLASS, stainedGlass);
        tag("forge", "glass_panes", pane);
        tag("forge", "storage_blocks/iron", iron);
        tag("forge", "storage_blocks/gold", gold);
        tag("forge", "storage_blocks/copper", copper);
        tag("forge", "storage_blocks/netherite", netherite);
        tag("forge", "storage_blocks/diamond", diamond);
    }

    /** CHEST: registered after the blocks above, so their state ids stay as they were. */
    public static final Block f_50087_ = register("chest", new ChestBlock(Block.Properties.of().mapColor(MapColor.WOOD)
            .sound(SoundType.WOOD).noOcclusion().shape(Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 14 / 16.0, 15 / 16.0))));

    // The rest of the vanilla blocks the tables name, registered after the chest so earlier state ids stay;
    // each in its default state's shape (stairs facing north, the button on a wall, the bell on the floor).
    static {
        Block tinted = register("tinted_glass", new Block(Block.Properties.of().mapColor(MapColor.COLOR_GRAY)
                .sound(SoundType.f_56744_).noOcclusion()));
        block("polished_basalt", MapColor.COLOR_BLACK, SoundType.BASALT);
        block("polished_blackstone", MapColor.COLOR_BLACK, SoundType.STONE);
        register("polished_blackstone_stairs", new Block(Block.Properties.of().mapColor(MapColor.COLOR_BLACK)
                .lightOccludedByShape().shape(Shapes.or(Shapes.box(0, 0, 0, 1, 0.5, 1), Shapes.box(0, 0.5, 0, 1, 1, 0.5)))));
        register("polished_blackstone_slab", slab(MapColor.COLOR_BLACK));
        // Collision equals this outline here, while Minecraft gives walls a collision box taller
        // than one block.
        register("polished_blackstone_wall", new Block(Block.Properties.of().mapColor(MapColor.COLOR_BLACK)
                .shape(Shapes.box(4 / 16.0, 0, 4 / 16.0, 12 / 16.0, 1, 12 / 16.0))));
        register("polished_blackstone_pressure_plate", plate(MapColor.COLOR_BLACK, SoundType.STONE));
        register("polished_blackstone_button", new Block(Block.Properties.of().noCollission()
                .shape(Shapes.box(5 / 16.0, 6 / 16.0, 14 / 16.0, 11 / 16.0, 10 / 16.0, 1))));
        register("smooth_stone_slab", slab(MapColor.STONE));
        block("smooth_basalt", MapColor.COLOR_BLACK, SoundType.BASALT);
        block("chiseled_quartz_block", MapColor.QUARTZ, SoundType.STONE);
        Block emerald = block("emerald_block", MapColor.EMERALD, SoundType.f_56743_);
        block("budding_amethyst", MapColor.COLOR_PURPLE, SoundType.f_154654_);
        register("amethyst_cluster", new Block(Block.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                .sound(SoundType.AMETHYST_CLUSTER).noOcclusion().lightLevel(5)
                .shape(Shapes.box(3 / 16.0, 0, 3 / 16.0, 13 / 16.0, 7 / 16.0, 13 / 16.0))));
        register("iron_door", new DoorBlock(Block.Properties.of().mapColor(MapColor.METAL).sound(SoundType.f_56743_)));
        register("iron_trapdoor", new TrapDoorBlock(Block.Properties.of().mapColor(MapColor.METAL)
                .sound(SoundType.f_56743_)));
        register("heavy_weighted_pressure_plate", plate(MapColor.METAL, SoundType.f_56743_));
        register("chain", new Block(Block.Properties.of().sound(SoundType.f_56728_).noOcclusion()
                .shape(Shapes.box(6.5 / 16, 0, 6.5 / 16, 9.5 / 16, 1, 9.5 / 16))));
        // A bowl (a floor and four walls) over a narrower middle and the spout.
        VoxelShape bowl = Shapes.or(Shapes.or(Shapes.box(0, 10 / 16.0, 0, 1, 11 / 16.0, 1),
                Shapes.box(0, 11 / 16.0, 0, 2 / 16.0, 1, 1)), Shapes.or(Shapes.box(14 / 16.0, 11 / 16.0, 0, 1, 1, 1),
                Shapes.or(Shapes.box(2 / 16.0, 11 / 16.0, 0, 14 / 16.0, 1, 2 / 16.0),
                        Shapes.box(2 / 16.0, 11 / 16.0, 14 / 16.0, 14 / 16.0, 1, 1))));
        register("hopper", new Block(Block.Properties.of().mapColor(MapColor.STONE).sound(SoundType.f_56743_).noOcclusion()
                .shape(Shapes.or(bowl, Shapes.or(Shapes.box(4 / 16.0, 4 / 16.0, 4 / 16.0, 12 / 16.0, 10 / 16.0, 12 / 16.0),
                        Shapes.box(6 / 16.0, 0, 6 / 16.0, 10 / 16.0, 4 / 16.0, 10 / 16.0))))));
        register("light_weighted_pressure_plate", plate(MapColor.GOLD, SoundType.f_56743_));
        register("bell", new Block(Block.Properties.of().mapColor(MapColor.GOLD).sound(SoundType.f_56749_)
                .shape(Shapes.box(0, 0, 4 / 16.0, 1, 1, 12 / 16.0))));
        block("waxed_copper_block", MapColor.COLOR_ORANGE, SoundType.f_154663_);
        register("lightning_rod", new Block(Block.Properties.of().mapColor(MapColor.COLOR_ORANGE).sound(SoundType.f_154663_)
                .noOcclusion().shape(Shapes.box(6 / 16.0, 0, 6 / 16.0, 10 / 16.0, 1, 10 / 16.0))));
        tag("forge", "glass", tinted);
        tag("forge", "storage_blocks/emerald", emerald);
    }

    private Blocks() {
    }

    private static Block block(String name, SoundType sound) {
        return register(name, new Block(Block.Properties.of().sound(sound)));
    }

    private static Block block(String name, MapColor color, SoundType sound) {
        return register(name, new Block(Block.Properties.of().mapColor(color).sound(sound)));
    }

    /** A bottom slab. */
    private static Block slab(MapColor color) {
        return new Block(Block.Properties.of().mapColor(color).lightOccludedByShape().shape(Shapes.box(0, 0, 0, 1, 0.5, 1)));
    }

    /** A pressure plate, not pressed. */
    private static Block plate(MapColor color, SoundType sound) {
        return new Block(Block.Properties.of().mapColor(color).sound(sound).noCollission()
                .shape(Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 1 / 16.0, 15 / 16.0)));
    }

    private static void tag(String namespace, String path, Block... blocks) {
        BuiltInRegistries.f_256975_.bindTag(TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(namespace, path)),
                List.of(blocks));
    }

    private static Block register(String name, Block block) {
        // The registry gives the block's states their ids.
        BuiltInRegistries.f_256975_.register(ResourceKey.m_135785_(Registries.f_256747_, new ResourceLocation("minecraft", name)), block);
        return block;
    }

    /** Touching the class fills the block registry and the state ids. */
    public static void bootstrap() {
    }
}
