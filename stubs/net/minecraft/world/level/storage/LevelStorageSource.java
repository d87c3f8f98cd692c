/* Stand-in for Minecraft 1.20.1's LevelStorageSource (stubs/): the saves folder the mod reads. */
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** getBaseDir: the folder holding the saved worlds. */
    public Path m_78257_() {
        return baseDir;
    }
}
