/*
 * Answers the Platform queries from FML: directories from FMLPaths, side from FMLLoader, and mod
 * queries from ModList or, before it exists, from LoadingModList. modFile is the shared lookup
 * into that early list and returns null whenever the list or the mod is missing.
 */
package com.dorvovo.shaderscompanion.forge;

import com.dorvovo.shaderscompanion.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLConfig;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

/** Forge: FML paths and the mod lists, behind the loader-free Platform view. */
public final class ForgePlatform implements Platform {

    @Override
    public String loaderName() {
        return "Forge";
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path defaultConfigDir() {
        // The configured default-config path is resolved against the game directory, so a relative
        // setting lands under it.
        return FMLPaths.GAMEDIR.get().resolve(
                FMLConfig.getConfigValue(FMLConfig.ConfigValue.DEFAULT_CONFIG_PATH));
    }

    @Override
    public boolean isClient() {
        return FMLLoader.getDist().isClient();
    }

    @Override
    public boolean isModLoaded(String modId) {
        ModList loaded = ModList.get();
        // while ModList is not yet in place, fall back to the loading mod list
        return loaded != null ? loaded.isLoaded(modId) : modFile(modId) != null;
    }

    @Override
    public String modVersion(String modId) {
        ModFileInfo file = modFile(modId);
        // null means no such mod file; "?" means the file holds no mod entries; otherwise the
        // first mod's version is used.
        return file == null ? null
                : file.getMods().isEmpty() ? "?" : file.getMods().get(0).getVersion().toString();
    }

    @Override
    public boolean modHasClass(String modId, String className) {
        ModFileInfo file = modFile(modId);
        // A name like a.b.C becomes a/b/C.class and is looked up inside that mod's own file; an
        // unknown mod gives false.
        return file != null && Files.exists(
                file.getFile().findResource(className.replace('.', '/') + ".class"));
    }

    private static ModFileInfo modFile(String modId) {
        LoadingModList loading = LoadingModList.get();
        return loading == null ? null : loading.getModFileById(modId);
    }
}
