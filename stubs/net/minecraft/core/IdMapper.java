/* Stand-in for Minecraft 1.20.1's IdMapper (stubs/): values numbered in the order they are added. */
package net.minecraft.core;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IdMapper<T> implements IdMap<T> {
    private final List<T> byId = new ArrayList<>();
    private final Reference2IntOpenHashMap<T> ids = new Reference2IntOpenHashMap<>();
    private final Runnable bootstrap;

    /** bootstrap, when set, fills the mapper on the first lookup (the class whose values it numbers). */
    public IdMapper(Runnable bootstrap) {
        this.bootstrap = bootstrap;
        this.ids.defaultReturnValue(-1);
    }

    // Run on every lookup: once the class is initialised, touching it again costs nothing.
    private void boot() {
        if (bootstrap != null) {
            bootstrap.run();
        }
    }

    /** Gives the value the next id. */
    public synchronized void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    @Override
    public int m_7447_(T value) {
        boot();
        return ids.getInt(value);
    }

    @Override
    public T m_7942_(int id) {
        boot();
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    @Override
    public int m_13562_() {
        boot();
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        boot();
        return byId.iterator();
    }
}
