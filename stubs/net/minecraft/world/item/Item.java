/* Stand-in for Minecraft 1.20.1's Item (stubs/): only the members the mod calls. */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item {
    private final boolean edible;

    public Item(Properties properties) {
        this.edible = properties.food;
    }

    /** isEdible */
    public boolean m_41472_() {
        return edible;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this));
    }

    public static class Properties {
        boolean food;

        /** Makes the item food. */
        public Properties food() {
            this.food = true;
            return this;
        }
    }
}
