/* Stand-in for Minecraft 1.20.1's StateDefinition (stubs/): every combination of an owner's property values, one state object each. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties,
            BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        Map<String, Property<?>> named = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            named.put(property.m_61708_(), property);
        }
        this.properties = named;
        // The first property varies slowest, so the first state has every property at its first value.
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        // Properties combine in the order given to add, whereas the game's definition sorts them
        // by name first, so the order of the states after the first can differ.
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(partial);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        List<S> all = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            Map<Property<?>, Comparable<?>> fixed = java.util.Collections.unmodifiableMap(values);
            S state = factory.apply(owner, fixed);
            byValues.put(fixed, state);
            all.add(state);
        }
        this.states = List.copyOf(all);
    }

    /** getPossibleStates */
    public List<S> m_61056_() {
        return states;
    }

    /** any: the first state, every property at its first value */
    public S m_61090_() {
        return states.get(0);
    }

    /** getProperty(name): null when there is none */
    public Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    /** The state with exactly these values. */
    S withValues(Map<Property<?>, Comparable<?>> values) {
        S state = byValues.get(values);
        if (state == null) {
            throw new IllegalArgumentException("No state of " + owner + " has " + values);
        }
        return state;
    }

    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            // Names are not checked here, whereas the game's builder throws
            // IllegalArgumentException for a duplicate property name.
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
