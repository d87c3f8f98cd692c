/* Stand-in for Minecraft 1.20.1's LevelHeightAccessor (stubs/): a level's vertical extent and its section numbering. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getHeight */
    int m_141928_();

    /** getMinBuildHeight */
    int m_141937_();

    /** getMaxBuildHeight (exclusive) */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    /** getSectionsCount */
    default int m_151559_() {
        return m_151561_() - m_151560_();
    }

    /** getMinSection */
    default int m_151560_() {
        return m_141937_() >> 4;
    }

    /** getMaxSection (exclusive) */
    default int m_151561_() {
        return ((m_151558_() - 1) >> 4) + 1;
    }

    /** isOutsideBuildHeight(y) */
    default boolean m_151562_(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    /** getSectionIndexFromSectionY */
    default int m_151566_(int sectionY) {
        return sectionY - m_151560_();
    }

    /** getSectionYFromSectionIndex */
    default int m_151568_(int index) {
        return index + m_151560_();
    }

    /** getSectionIndex(blockY) */
    default int m_151564_(int blockY) {
        return m_151566_(blockY >> 4);
    }
}
