/*
 * Declares the loader-specific calls both sides need (loader name, game and config folders, side,
 * mod presence, versions and classes) and provides load, which finds an implementation of any such
 * service interface. load tries ServiceLoader first and falls back to reading the service file
 * itself; INSTANCE here and ClientPlatform.INSTANCE both come from it.
 */
package com.dorvovo.shaderscompanion.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.ServiceLoader;

/** Loader-specific calls, found as a service; a missing implementation fails at startup. */
public interface Platform {

    Platform INSTANCE = load(Platform.class);

    /** The name of the mod loader. */
    String loaderName();

    Path gameDir();

    Path configDir();

    /** The game directory's defaultconfigs folder. */
    default Path defaultConfigDir() {
        return gameDir().resolve("defaultconfigs");
    }

    boolean isClient();

    boolean isModLoaded(String modId);

    /** A loaded mod's version. */
    String modVersion(String modId);

    /** Whether the mod has a class of the given name. */
    boolean modHasClass(String modId, String className);

    static <T> T load(Class<T> service) {
        // Searches with the service's own class loader and takes only the first implementation
        // found.
        Optional<T> found = ServiceLoader.load(service, service.getClassLoader()).findFirst();
        if (found.isPresent()) {
            return found.get();
        }

        // ServiceLoader found nothing: read the service file directly and create its first entry.
        ClassLoader loader = service.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("META-INF/services/" + service.getName())) {
            if (in != null) {
                for (String line : new String(in.readAllBytes(),
                        java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                    // Drops everything from the first # and trims, so "a.b.Impl # note" yields
                    // "a.b.Impl", blank or comment-only lines yield nothing, and a trailing \r
                    // left by the split on \n is removed.
                    String name = line.replaceFirst("#.*", "").trim();
                    if (!name.isEmpty()) {
                        // Only the first non-empty line is used: its class is initialized, built
                        // with its no-argument constructor and cast to the service type.
                        return service.cast(Class.forName(name, true, loader)
                                .getDeclaredConstructor().newInstance());
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Shaders Companion: no " + service.getSimpleName()
                    + " for this mod loader", e);
        }
        // Reached when the service file is absent or holds no class name.
        throw new IllegalStateException("Shaders Companion: no "
                + service.getSimpleName() + " for this mod loader");
    }
}
