/* Stand-in for Forge 1.20.1's LoadingModList (stubs/): the mod files found at launch, before mods are constructed. */
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class LoadingModList {
    private static volatile LoadingModList current;

    private final List<ModFileInfo> files;

    public LoadingModList(List<ModFileInfo> files) {
        this.files = List.copyOf(files);
    }

    /** Set by the launcher once it has found the mods. */
    public static void setCurrent(LoadingModList list) {
        current = list;
    }

    public static LoadingModList get() {
        return current;
    }

    public List<ModFileInfo> getModFiles() {
        return files;
    }

    /** The file that declares this mod id, or null. */
    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : files) {
            for (IModInfo mod : file.getMods()) {
                if (mod.getModId().equals(modId)) {
                    return file;
                }
            }
        }
        return null;
    }
}
