/* Stand-in for Minecraft 1.20.1's ResourceManager (stubs/): finds resources (assets/NAMESPACE/PATH) by id. */
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** getResource: the resource with this id, or empty when no pack has it. */
    Optional<Resource> m_213713_(ResourceLocation id);
}
