/* Stand-in for Minecraft 1.20.1's Property (stubs/): a named block state property with a fixed set of values. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** getName */
    public String m_61708_() {
        return name;
    }

    /** getValueClass */
    public Class<T> m_61709_() {
        return valueClass;
    }

    /** getPossibleValues: the values in their fixed order */
    public abstract List<T> m_6908_();

    /** getName(value): as written in ids like oak_door[open=true] */
    public abstract String m_6940_(T value);

    /** getValue(name) */
    public Optional<T> m_6215_(String valueName) {
        for (T value : m_6908_()) {
            if (m_6940_(value).equals(valueName)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
