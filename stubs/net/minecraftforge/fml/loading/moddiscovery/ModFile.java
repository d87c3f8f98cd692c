/* Stand-in for Forge 1.20.1's ModFile (stubs/): a mod's jar or folder, for finding files inside it. */
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

public class ModFile {
    private final Path root;

    /** root: the mod's folder, or the root of its jar opened as a zip file system. */
    public ModFile(Path root) {
        this.root = root;
    }

    /** The path of a file inside the mod (it may not exist). */
    public Path findResource(String... path) {
        Path out = root;
        for (String part : path) {
            out = out.resolve(part);
        }
        return out;
    }
}
