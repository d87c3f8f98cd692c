/* Stand-in for Minecraft 1.20.1's EntityType (stubs/): a kind of entity with its size, registered by id. */
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class EntityType<T extends Entity> {
    /** PLAYER */
    public static final EntityType<LivingEntity> f_20532_ = register("player", new EntityType<>(0.6F, 1.8F));
    // The types the entity table names.
    static {
        register("slime", new EntityType<>(2.04F, 2.04F));
        register("iron_golem", new EntityType<>(1.4F, 2.7F));
        register("minecart", new EntityType<>(0.98F, 0.7F));
    }

    private final float width;
    private final float height;

    public EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        BuiltInRegistries.f_256780_.register(ResourceKey.m_135785_(Registries.f_256939_, new ResourceLocation("minecraft", name)), type);
        return type;
    }

    /** getKey(type): the type's registry id */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return BuiltInRegistries.f_256780_.m_7981_(type);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    /** Touching the class fills the entity type registry. */
    public static void bootstrap() {
    }

    @Override
    public String toString() {
        return "EntityType[" + m_20613_(this) + "]";
    }
}
