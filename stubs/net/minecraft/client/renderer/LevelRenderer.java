/* Stand-in for Minecraft 1.20.1's LevelRenderer (stubs/): only the two rebuild requests the mod makes. The vanilla
   section renderer is not rebuilt, so a request is only recorded for whoever draws the terrain. */
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.SectionPos;

public class LevelRenderer {
    /** Sections asked to be rebuilt, as SectionPos longs. */
    public final LongSet dirtySections = new LongOpenHashSet();
    /** Times every loaded section was asked to be rebuilt. */
    public int allChangedCount;

    /** allChanged: rebuild every loaded section. */
    public void m_109818_() {
        allChangedCount++;
    }

    /** setSectionDirty. */
    public void m_109770_(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.m_123209_(sectionX, sectionY, sectionZ));
    }
}
