/* Stand-in for Minecraft 1.20.1's LevelResource (stubs/): a file or folder name inside a world folder. */
package net.minecraft.world.level.storage;

public final class LevelResource {
    /** ROOT: the world folder itself */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** getId: the name to resolve against the world folder */
    public String m_78187_() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
