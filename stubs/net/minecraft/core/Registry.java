/* Stand-in for Minecraft 1.20.1's Registry (stubs/): only the members the mod calls. */
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends IdMap<T> {
    /** key: the registry's own key */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** getKey(value): null for a value that is not registered */
    ResourceLocation m_7981_(T value);

    /** get(location): null when nothing has that id */
    T m_7745_(ResourceLocation location);

    /** getOptional(location) */
    Optional<T> m_6612_(ResourceLocation location);

    /** entrySet */
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    /** getTagOrEmpty */
    Iterable<Holder<T>> m_206058_(TagKey<T> tag);

    /** getHolderOrThrow */
    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    /** asHolderIdMap: the holders, numbered like their values */
    IdMap<Holder<T>> m_206115_();

    /** holderByNameCodec: a holder written as its id string */
    Codec<Holder<T>> m_206110_();

    /** asLookup */
    HolderLookup.RegistryLookup<T> m_255303_();
}
