/* Stand-in for Forge 1.20.1's ModList (stubs/): the loaded mods; null from get() until the launcher has loaded them. */
package net.minecraftforge.fml;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static volatile ModList current;

    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    /** The launcher's call once the mods in the loading list are loaded. */
    public static void setLoaded(LoadingModList loading) {
        current = new ModList(loading.getModFiles().stream()
                .flatMap(file -> file.getMods().stream())
                .map(IModInfo::getModId)
                .collect(Collectors.toUnmodifiableSet()));
    }

    public static ModList get() {
        return current;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
