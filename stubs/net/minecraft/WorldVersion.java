/* Stand-in for Minecraft 1.20.1's WorldVersion (stubs/): the running game's version. */
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    /** getDataVersion */
    DataVersion m_183476_();

    String getName();
}
