/* Stand-in for Minecraft 1.20.1's BooleanProperty (stubs/). */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Compared by identity here, whereas the game's BooleanProperty equals any other with the same
 * name.
 */
public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public List<Boolean> m_6908_() {
        return List.of(Boolean.TRUE, Boolean.FALSE);
    }

    @Override
    public String m_6940_(Boolean value) {
        return value.toString();
    }
}
