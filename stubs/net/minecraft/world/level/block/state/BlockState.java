/* Stand-in for Minecraft 1.20.1's BlockState (stubs/): only the members the mod calls, plus setValue and getValues for parsers and writers. */
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    /** CODEC: a state as {Name: "ns:id", Properties: {name: "value", ...}} in NBT. */
    public static final Codec<BlockState> f_61039_ = new Codec<>() {
        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            // Only NBT is read: input that is not a CompoundTag gives an error whatever the ops,
            // whereas the game's codec reads any format its ops handle.
            if (!(input instanceof CompoundTag tag)) {
                return DataResult.error(() -> "Not a compound: " + input);
            }
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
            Block block = id == null ? null : BuiltInRegistries.f_256975_.m_7745_(id);
            if (block == null) {
                return DataResult.error(() -> "Unknown block: " + tag.m_128461_("Name"));
            }
            BlockState state = block.m_49966_();
            CompoundTag properties = tag.m_128469_("Properties");
            for (String name : properties.m_128431_()) {
                Property<?> property = block.m_49965_().m_61081_(name);
                if (property != null) {
                    state = state.withNamed(property, properties.m_128461_(name));
                }
            }
            return DataResult.success(state);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            // Output is always an NBT CompoundTag whatever the ops, whereas the game's codec
            // builds its output through the given ops.
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Name", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.owner)));
            if (!state.values.isEmpty()) {
                CompoundTag properties = new CompoundTag();
                state.values.forEach((property, value) -> properties.m_128365_(property.m_61708_(),
                        StringTag.m_129297_(nameOf(property, value))));
                tag.m_128365_("Properties", properties);
            }
            return DataResult.success((T) (Tag) tag);
        }
    };

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    /** getBlock */
    public Block m_60734_() {
        return owner;
    }

    /** is(block) */
    public boolean m_60713_(Block block) {
        return owner == block;
    }

    /** is(tag) */
    public boolean m_204336_(TagKey<Block> tag) {
        return BuiltInRegistries.f_256975_.isInTag(tag, owner);
    }

    /** isAir */
    public boolean m_60795_() {
        return owner.properties().isAir();
    }

    /** hasProperty */
    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    /** getValue; throws for a property the state does not have. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.m_61709_().cast(value);
    }

    /** setValue: the state of the same block with one property changed. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        // A value the property does not allow is not checked here but fails in withValues with "No
        // state of ...", where the game's setValue throws its own not-an-allowed-value
        // IllegalArgumentException.
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.m_49965_().withValues(changed);
    }

    private <T extends Comparable<T>> BlockState withNamed(Property<T> property, String valueName) {
        Optional<T> value = property.m_6215_(valueName);
        return value.isPresent() ? m_61124_(property, value.get()) : this;
    }

    /** getValues */
    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return owner.getFluidState(this);
    }

    /** getSoundType */
    public SoundType m_60827_() {
        return owner.properties().sound();
    }

    /** getRenderShape */
    public RenderShape m_60799_() {
        return owner.getRenderShape(this);
    }

    /** getLightEmission() */
    public int m_60791_() {
        return owner.properties().lightEmission();
    }

    /** Forge's getLightEmission(level, pos); the stand-in's blocks do not vary it by position. */
    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return m_60791_();
    }

    /** canOcclude */
    public boolean m_60815_() {
        return owner.properties().canOcclude();
    }

    /** useShapeForLightOcclusion */
    public boolean m_60787_() {
        return owner.properties().useShapeForLightOcclusion();
    }

    /** hasOffsetFunction */
    public boolean m_271730_() {
        return owner.properties().hasOffset();
    }

    /** isSolidRender, worked out once per state as the game's state cache does (1 yes, 0 no, -1 not yet). */
    private volatile int solidRender = -1;

    /** isSolidRender: it occludes and its shape fills the block. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        if (solidRender < 0) {
            // Uses the block's shape, where the game uses its occlusion shape; the two differ only
            // for blocks that give a separate occlusion shape.
            solidRender = m_60815_() && Block.m_49916_(owner.getShape(this)) ? 1 : 0;
        }
        return solidRender == 1;
    }

    /** getLightBlock: how much light passing through loses (15 for a solid block). */
    public int m_60739_(BlockGetter level, BlockPos pos) {
        if (m_60804_(level, pos)) {
            return 15;
        }
        return owner.propagatesSkylightDown(this) ? 0 : 1;
    }

    /** getShape(level, pos) */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return owner.getShape(this);
    }

    /** getShape(level, pos, context) */
    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
        // Level, pos and context are dropped here, whereas the game passes them to the block,
        // whose shape may depend on them.
        return owner.getShape(this);
    }

    /** getCollisionShape(level, pos) */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this);
    }

    /** getCollisionShape(level, pos, context) */
    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        // As with getShape, level, pos and context never reach the block, unlike in the game.
        return owner.getCollisionShape(this);
    }

    /** The part of the occluding shape on one face; empty for a state that does not occlude. */
    public VoxelShape getFaceOcclusionShape(BlockGetter level, BlockPos pos, Direction face) {
        return m_60815_() ? owner.getShape(this).getFaceShape(face) : Shapes.empty();
    }

    /** getMapColor */
    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return owner.properties().mapColor();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(owner.toString());
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(entry.getKey().m_61708_()).append('=').append(nameOf(entry.getKey(), entry.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
