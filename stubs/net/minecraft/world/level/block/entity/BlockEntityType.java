/* Stand-in for Minecraft 1.20.1's BlockEntityType (stubs/): a kind of block entity, registered by id. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class BlockEntityType<T extends BlockEntity> {
    /** getKey(type): the type's registry id, or null when it is not registered */
    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return BuiltInRegistries.f_257049_.m_7981_(type);
    }
}
