/*
 * Stand-in for Forge 1.20.1's ForgeRegistries (stubs/): blocks, items and fluids are views of the
 * game's own registries (BuiltInRegistries); fluid types are Forge's own registry, holding the
 * vanilla types of ForgeMod.
 */
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new Vanilla<>(BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<Item> ITEMS = new Vanilla<>(BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<Fluid> FLUIDS = new Vanilla<>(BuiltInRegistries.f_257020_);

    /**
     * Holds only the empty, water and lava types, fixed at class load. In Forge this registry is
     * filled during registration and also holds every fluid type that mods register.
     */
    private static final Own<FluidType> FLUID_TYPE_REGISTRY = new Own<>(new ResourceLocation("forge", "fluid_type"),
            List.of(ForgeMod.EMPTY_TYPE, ForgeMod.WATER_TYPE, ForgeMod.LAVA_TYPE));
    public static final Supplier<IForgeRegistry<FluidType>> FLUID_TYPES = () -> FLUID_TYPE_REGISTRY;

    /** A game registry seen through Forge's interface. */
    private record Vanilla<V>(Registry<V> registry) implements IForgeRegistry<V> {
        @Override
        public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
            return registry.m_6579_();
        }

        @Override
        public Collection<V> getValues() {
            return getEntries().stream().map(Map.Entry::getValue).toList();
        }

        @Override
        public ResourceLocation getKey(V value) {
            return registry.m_7981_(value);
        }
    }

    /** A registry Forge keeps itself: ids to values, in registration order. */
    private static final class Own<V> implements IForgeRegistry<V> {
        private final Map<ResourceKey<V>, V> entries = new LinkedHashMap<>();

        Own(ResourceLocation name, List<RegistryObject<V>> values) {
            ResourceKey<? extends Registry<V>> registryKey = ResourceKey.m_135788_(name);
            for (RegistryObject<V> value : values) {
                entries.put(ResourceKey.m_135785_(registryKey, value.getId()), value.get());
            }
        }

        @Override
        public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
            return Collections.unmodifiableSet(entries.entrySet());
        }

        @Override
        public Collection<V> getValues() {
            return Collections.unmodifiableCollection(entries.values());
        }

        @Override
        public ResourceLocation getKey(V value) {
            for (Map.Entry<ResourceKey<V>, V> entry : entries.entrySet()) {
                if (entry.getValue() == value) {
                    return entry.getKey().m_135782_();
                }
            }
            return null;
        }
    }
}
