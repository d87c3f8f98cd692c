/* Stand-in for Forge 1.20.1's ModInfo (stubs/): a mod entry as the launcher read it from mods.toml. */
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModInfo implements IModInfo {
    private final String modId;
    private final String version;

    public ModInfo(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
