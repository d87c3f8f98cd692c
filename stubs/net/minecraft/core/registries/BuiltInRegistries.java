/* Stand-in for Minecraft 1.20.1's BuiltInRegistries (stubs/): the game's fixed registries, filled by the classes that declare their entries. */
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Here the block entity type registry has no bootstrap and holds only what is registered into it,
 * while Minecraft's holds every vanilla type.
 */
public final class BuiltInRegistries {
    /** BLOCK */
    public static final MappedRegistry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_, Blocks::bootstrap,
            block -> block.m_49965_().m_61056_().forEach(Block.f_49791_::add));
    /** ITEM */
    public static final MappedRegistry<Item> f_257033_ = new MappedRegistry<>(Registries.f_256913_, Items::bootstrap);
    /** ENTITY_TYPE */
    public static final MappedRegistry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_, EntityType::bootstrap);
    /** FLUID */
    public static final MappedRegistry<Fluid> f_257020_ = new MappedRegistry<>(Registries.f_256808_, Fluids::bootstrap);
    /** BLOCK_ENTITY_TYPE */
    public static final MappedRegistry<BlockEntityType<?>> f_257049_ = new MappedRegistry<>(Registries.f_256922_, null);

    private BuiltInRegistries() {
    }
}
