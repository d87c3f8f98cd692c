/* Stand-in for Minecraft 1.20.1's Resource (stubs/): one file of a resource pack. */
package net.minecraft.server.packs.resources;

import java.nio.file.Path;

public class Resource {
    private final Path file;

    public Resource(Path file) {
        this.file = file;
    }
}
