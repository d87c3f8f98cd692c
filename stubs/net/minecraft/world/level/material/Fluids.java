/* Stand-in for Minecraft 1.20.1's Fluids (stubs/): the vanilla fluids, registered with their tags. */
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    /** EMPTY */
    public static final Fluid f_76191_ = register("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new WaterFluid(false));
    public static final FlowingFluid WATER = register("water", new WaterFluid(true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new LavaFluid(false));
    public static final FlowingFluid LAVA = register("lava", new LavaFluid(true));

    static {
        // Binds the water and lava tags directly when the class loads; in Minecraft these fluid
        // tags are filled from data packs as they load.
        BuiltInRegistries.f_257020_.bindTag(FluidTags.f_13131_, List.of(WATER, FLOWING_WATER));
        BuiltInRegistries.f_257020_.bindTag(FluidTags.f_13132_, List.of(LAVA, FLOWING_LAVA));
    }

    private Fluids() {
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        BuiltInRegistries.f_257020_.register(ResourceKey.m_135785_(Registries.f_256808_, new ResourceLocation("minecraft", name)), fluid);
        return fluid;
    }

    /** Touching the class fills the fluid registry. */
    public static void bootstrap() {
    }
}
