/* Stand-in for Minecraft 1.20.1's Block (stubs/): only the members the mod calls, plus the per-state behaviour its BlockStates answer from. */
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Each block here has one fixed shape from its properties, looked up by state alone. Minecraft's
 * blocks work out shapes from the state, the position and the collision context. Vanilla
 * behaviours such as strength, friction, drops and random ticks have no counterpart here.
 */
public class Block {
    /** BLOCK_STATE_REGISTRY: every state of every registered block, numbered in registration order. */
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>(Blocks::bootstrap);

    protected final Properties properties;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultState = stateDefinition.m_61090_();
    }

    /** Subclasses add their properties here. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /** getStateDefinition */
    public StateDefinition<Block, BlockState> m_49965_() {
        return stateDefinition;
    }

    /** isShapeFullBlock: whether the shape fills the whole block space. */
    public static boolean m_49916_(VoxelShape shape) {
        return Shapes.coversBlock(shape);
    }

    // Per-state behaviour, read through BlockState; subclasses with properties override these.

    public VoxelShape getShape(BlockState state) {
        return properties.shape;
    }

    public VoxelShape getCollisionShape(BlockState state) {
        return properties.hasCollision ? getShape(state) : Shapes.empty();
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    public RenderShape getRenderShape(BlockState state) {
        return properties.isAir ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public boolean propagatesSkylightDown(BlockState state) {
        // The skylightThrough flag stands in for the override Minecraft puts in its glass classes.
        // Without that flag this formula matches Minecraft's default.
        return properties.skylightThrough || !m_49916_(getShape(state)) && getFluidState(state).m_76178_();
    }

    public Properties properties() {
        return properties;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }

    /** How a block looks and behaves, set once when it is made. */
    public static final class Properties {
        MapColor mapColor = MapColor.f_283808_;
        SoundType sound = SoundType.STONE;
        int lightEmission;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean hasOffset;
        boolean skylightThrough;
        boolean useShapeForLightOcclusion;
        VoxelShape shape = Shapes.block();

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.sound = sound;
            return this;
        }

        /**
         * Sets one light level for every state, unlike Minecraft's lightLevel, which takes a
         * function of the state.
         */
        public Properties lightLevel(int level) {
            this.lightEmission = level;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        /** Drawn shifted by a per-position offset, like grass. */
        public Properties offset() {
            this.hasOffset = true;
            return this;
        }

        /** Lets sky light down although the block fills its space (glass). */
        public Properties skylightThrough() {
            this.skylightThrough = true;
            return this;
        }

        /** Blocks light by its shape rather than as a whole (snow layers). */
        public Properties lightOccludedByShape() {
            this.useShapeForLightOcclusion = true;
            return this;
        }

        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            return this;
        }

        public MapColor mapColor() {
            return mapColor;
        }

        public SoundType sound() {
            return sound;
        }

        public int lightEmission() {
            return lightEmission;
        }

        public boolean canOcclude() {
            return canOcclude;
        }

        public boolean isAir() {
            return isAir;
        }

        public boolean hasOffset() {
            return hasOffset;
        }

        public boolean useShapeForLightOcclusion() {
            return useShapeForLightOcclusion;
        }
    }
}
