/* Stand-in for Minecraft 1.20.1's SharedConstants (stubs/): only the members the mod calls. */
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    // 3465 is the data version Minecraft 1.20.1 stamps on its saves.
    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(3465);

        @Override
        public DataVersion m_183476_() {
            return dataVersion;
        }

        @Override
        public String getName() {
            return "1.20.1";
        }
    };

    private SharedConstants() {
    }

    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        return CURRENT;
    }
}
