/* Stand-in for Minecraft 1.20.1's ChunkStatus (stubs/): the generation steps a chunk goes through, by name. */
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ChunkStatus {
    private static final Map<String, ChunkStatus> BY_NAME = new LinkedHashMap<>();

    public static final ChunkStatus EMPTY = register("empty");
    public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = register("structure_references");
    public static final ChunkStatus BIOMES = register("biomes");
    public static final ChunkStatus NOISE = register("noise");
    public static final ChunkStatus SURFACE = register("surface");
    public static final ChunkStatus CARVERS = register("carvers");
    public static final ChunkStatus FEATURES = register("features");
    public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light");
    public static final ChunkStatus LIGHT = register("light");
    public static final ChunkStatus SPAWN = register("spawn");
    /** FULL */
    public static final ChunkStatus f_62326_ = register("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    private static ChunkStatus register(String name) {
        ChunkStatus status = new ChunkStatus(name);
        BY_NAME.put(name, status);
        return status;
    }

    /** byName: "full" or "minecraft:full"; EMPTY for a name that is not a status. */
    public static ChunkStatus m_62397_(String name) {
        String plain = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        return BY_NAME.getOrDefault(plain, EMPTY);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
