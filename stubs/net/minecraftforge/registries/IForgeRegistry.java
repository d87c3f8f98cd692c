/* Stand-in for Forge 1.20.1's IForgeRegistry (stubs/): a registry's entries, values and keys. */
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    Set<Map.Entry<ResourceKey<V>, V>> getEntries();

    Collection<V> getValues();

    /** The value's id, or null when it is not registered. */
    ResourceLocation getKey(V value);
}
