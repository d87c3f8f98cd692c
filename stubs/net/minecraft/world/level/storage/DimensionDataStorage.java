/* Stand-in for Minecraft 1.20.1's DimensionDataStorage (stubs/): a dimension's saved-data folder. */
package net.minecraft.world.level.storage;

import java.io.File;

public class DimensionDataStorage {
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }
}
