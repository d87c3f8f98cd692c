/* Stand-in for Minecraft 1.20.1's MappedRegistry (stubs/): the Registry implementation, values numbered in registration order. */
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Runnable bootstrap;
    private final Consumer<T> onAdd;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Reference2IntOpenHashMap<T> ids = new Reference2IntOpenHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();

    /** bootstrap, when set, fills the registry before the first lookup (e.g. touches Blocks). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        this(key, bootstrap, value -> { });
    }

    /** onAdd runs for each value registered, as Forge's registry callbacks do (a block's states get their ids). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Runnable bootstrap, Consumer<T> onAdd) {
        this.key = key;
        this.bootstrap = bootstrap;
        this.onAdd = onAdd;
        this.ids.defaultReturnValue(-1);
    }

    // Run on every lookup: once the class is initialised, touching it again costs nothing.
    private void boot() {
        if (bootstrap != null) {
            bootstrap.run();
        }
    }

    /** Registers after the game's own entries, as a mod's registration comes after the game's. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        boot();
        return add(entryKey, value);
    }

    private synchronized Holder.Reference<T> add(ResourceKey<T> entryKey, T value) {
        // Only the key is checked for a repeat here. Minecraft's registry also refuses a value
        // that is already registered under another key, but this stub points that value's id and
        // holder at the newest entry.
        if (byLocation.containsKey(entryKey.m_135782_())) {
            throw new IllegalStateException("Duplicate registration " + entryKey);
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        ids.put(value, byId.size());
        byId.add(holder);
        byLocation.put(entryKey.m_135782_(), holder);
        byValue.put(value, holder);
        onAdd.accept(value);
        return holder;
    }

    /** Adds values to a tag. */
    public synchronized void bindTag(TagKey<T> tag, List<T> values) {
        List<Holder<T>> members = tags.computeIfAbsent(tag, t -> new ArrayList<>());
        for (T value : values) {
            Holder.Reference<T> holder = byValue.get(value);
            if (holder != null && !members.contains(holder)) {
                members.add(holder);
            }
        }
    }

    /** Whether the value's holder is in the tag. */
    public boolean isInTag(TagKey<T> tag, T value) {
        boot();
        List<Holder<T>> members = tags.get(tag);
        return members != null && members.contains(byValue.get(value));
    }

    @Override
    public T m_7745_(ResourceLocation location) {
        boot();
        Holder.Reference<T> holder = byLocation.get(location);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        boot();
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().m_135782_();
    }

    @Override
    public Optional<T> m_6612_(ResourceLocation location) {
        return Optional.ofNullable(m_7745_(location));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        boot();
        // Each call gives a new, modifiable copy of the entries, unlike Minecraft, which returns
        // an unmodifiable live view.
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(holder.key(), holder.m_203334_()));
        }
        return out;
    }

    @Override
    public Iterable<Holder<T>> m_206058_(TagKey<T> tag) {
        boot();
        return List.copyOf(tags.getOrDefault(tag, List.of()));
    }

    @Override
    public Holder.Reference<T> m_246971_(ResourceKey<T> entryKey) {
        boot();
        Holder.Reference<T> holder = byLocation.get(entryKey.m_135782_());
        if (holder == null) {
            throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
        }
        return holder;
    }

    @Override
    public int m_7447_(T value) {
        boot();
        return ids.getInt(value);
    }

    @Override
    public T m_7942_(int id) {
        boot();
        return id >= 0 && id < byId.size() ? byId.get(id).m_203334_() : null;
    }

    @Override
    public int m_13562_() {
        boot();
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        boot();
        return byId.stream().map(Holder.Reference::m_203334_).toList().iterator();
    }

    @Override
    public IdMap<Holder<T>> m_206115_() {
        return new IdMap<>() {
            @Override
            public int m_7447_(Holder<T> holder) {
                return MappedRegistry.this.m_7447_(holder.m_203334_());
            }

            @Override
            public Holder<T> m_7942_(int id) {
                boot();
                return id >= 0 && id < byId.size() ? byId.get(id) : null;
            }

            @Override
            public int m_13562_() {
                return MappedRegistry.this.m_13562_();
            }

            @Override
            public Iterator<Holder<T>> iterator() {
                boot();
                return List.<Holder<T>>copyOf(byId).iterator();
            }
        };
    }

    @Override
    public Codec<Holder<T>> m_206110_() {
        return new Codec<>() {
            @Override
            public <F> DataResult<Holder<T>> parse(DynamicOps<F> ops, F input) {
                // ops is ignored, so only a StringTag parses and input in JSON or another format
                // fails, unlike Minecraft's codec, which reads the id through the ops it is given.
                if (!(input instanceof StringTag name)) {
                    return DataResult.error(() -> "Not a string: " + input);
                }
                ResourceLocation location = ResourceLocation.m_135820_(name.m_7916_());
                boot();
                Holder.Reference<T> holder = location == null ? null : byLocation.get(location);
                return holder != null ? DataResult.success(holder)
                        : DataResult.error(() -> "Unknown registry key in " + key + ": " + name.m_7916_());
            }

            @Override
            @SuppressWarnings("unchecked")
            public <F> DataResult<F> encodeStart(DynamicOps<F> ops, Holder<T> holder) {
                Optional<ResourceKey<T>> entryKey = holder.m_203543_();
                // Always gives a StringTag whatever ops is passed, unlike Minecraft, which writes
                // the id through the given ops.
                return entryKey.isPresent() ? DataResult.success((F) StringTag.m_129297_(entryKey.get().m_135782_().toString()))
                        : DataResult.error(() -> "Unregistered holder in " + key + ": " + holder);
            }
        };
    }

    @Override
    public HolderLookup.RegistryLookup<T> m_255303_() {
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
                boot();
                return Optional.ofNullable(byLocation.get(entryKey.m_135782_()));
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
