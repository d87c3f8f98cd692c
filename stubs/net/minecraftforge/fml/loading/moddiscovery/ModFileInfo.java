/* Stand-in for Forge 1.20.1's ModFileInfo (stubs/): a mod file and the mods it declares. */
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModFileInfo {
    private final ModFile file;
    private final List<IModInfo> mods;

    public ModFileInfo(ModFile file, List<IModInfo> mods) {
        this.file = file;
        this.mods = List.copyOf(mods);
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public ModFile getFile() {
        return file;
    }
}
