/* Stand-in for Minecraft 1.20.1's LayerLightEventListener (stubs/): one light layer's stored levels. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** getDataLayerData: the section's stored layer, or null when none is stored */
    DataLayer m_8079_(SectionPos pos);

    /** getLightValue */
    int m_7768_(BlockPos pos);

    /** A layer that holds nothing (sky light in a level without sky). */
    LayerLightEventListener NONE = new LayerLightEventListener() {
        @Override
        public DataLayer m_8079_(SectionPos pos) {
            return null;
        }

        @Override
        public int m_7768_(BlockPos pos) {
            return 0;
        }
    };
}
