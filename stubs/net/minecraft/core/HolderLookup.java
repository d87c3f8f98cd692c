/* Stand-in for Minecraft 1.20.1's HolderLookup (stubs/): finds registered holders by key. */
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /** A registry's own lookup. */
    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
