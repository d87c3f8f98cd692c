/* Stand-in for Minecraft 1.20.1's BlockEntityType (stubs/): a kind of block entity, registered by id, that makes its
   block entities. */
package net.minecraft.world.level.block.entity;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    /** CHEST */
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = register("chest", ChestBlockEntity::new);

    private final BiFunction<BlockPos, BlockState, T> factory;

    private BlockEntityType(BiFunction<BlockPos, BlockState, T> factory) {
        this.factory = factory;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BiFunction<BlockPos, BlockState, T> factory) {
        BlockEntityType<T> type = new BlockEntityType<>(factory);
        BuiltInRegistries.f_257049_.register(ResourceKey.m_135785_(Registries.f_256922_, new ResourceLocation("minecraft", name)), type);
        return type;
    }

    /** create(pos, state) */
    public T m_155264_(BlockPos pos, BlockState state) {
        return factory.apply(pos, state);
    }

    /** getKey(type): the type's registry id, or null when it is not registered */
    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return BuiltInRegistries.f_257049_.m_7981_(type);
    }
}
