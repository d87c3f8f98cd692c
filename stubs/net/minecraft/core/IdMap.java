/* Stand-in for Minecraft 1.20.1's IdMap (stubs/): only the members the mod calls. */
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    /** getId: -1 for a value that has no id. */
    int m_7447_(T value);

    /** byId: null for an id that has no value. */
    T m_7942_(int id);

    /** size */
    int m_13562_();
}
