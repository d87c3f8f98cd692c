/* Stand-in for Minecraft 1.20.1's MultiPackResourceManager (stubs/): resources from pack roots (folders, or zip file system roots), the later root winning. */
package net.minecraft.server.packs.resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> roots;

    /** roots: each pack's root, holding assets/; the launcher gives them lowest priority first. */
    public MultiPackResourceManager(List<Path> roots) {
        this.roots = List.copyOf(roots);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            Path file = roots.get(i).resolve("assets").resolve(id.m_135827_()).resolve(id.m_135815_());
            if (Files.isRegularFile(file)) {
                return Optional.of(new Resource(file));
            }
        }
        return Optional.empty();
    }
}
