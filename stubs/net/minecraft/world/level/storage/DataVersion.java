/* Stand-in for Minecraft 1.20.1's DataVersion (stubs/): the number stamped on saved data. */
package net.minecraft.world.level.storage;

public final class DataVersion {
    private final int version;

    public DataVersion(int version) {
        this.version = version;
    }

    /** getVersion */
    public int m_193006_() {
        return version;
    }
}
