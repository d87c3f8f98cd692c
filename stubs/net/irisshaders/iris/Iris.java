/* Stand-in for Iris/Oculus's Iris class (stubs/): the loaded shader pack, and the loading the launcher starts
   with reload(). The pack is the one named by shaderPack in config/oculus.properties (Oculus) or
   config/iris.properties (Iris), read from shaderpacks/ (a zip or a folder), with the user's option values from
   shaderpacks/<pack>.txt. Loading makes what the pack's pipeline makes first: its custom textures, then the
   block, item and entity id maps. */
package net.irisshaders.iris;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.pipeline.CustomTextureManager;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.BlockMaterialMapping;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Iris {
    private static final Logger LOGGER = LoggerFactory.getLogger("Oculus");

    private static volatile ShaderPack currentPack;
    /** The loaded pack's custom textures; null when no pack is loaded. */
    private static volatile CustomTextureManager customTextures;

    private Iris() {}

    /** The loaded shader pack; empty when shaders are off. */
    public static Optional<ShaderPack> getCurrentPack() {
        return Optional.ofNullable(currentPack);
    }

    /**
     * Reads the config and loads the pack it names, in place of the one loaded before. The launcher calls it
     * once the mod's client setup has run (the mod's textures are registered), and again when the chosen pack
     * changes.
     */
    public static void reload() {
        currentPack = null;
        customTextures = null;
        WorldRenderingSettings.INSTANCE.setBlockStateIds(null);
        WorldRenderingSettings.INSTANCE.setItemIds(null);
        WorldRenderingSettings.INSTANCE.setEntityIds(null);

        Path shaderpacks = FMLPaths.GAMEDIR.get().resolve("shaderpacks");
        String name = null;
        try {
            Properties config = properties(FMLPaths.CONFIGDIR.get().resolve("oculus.properties"));
            if (config.isEmpty()) {
                config = properties(FMLPaths.CONFIGDIR.get().resolve("iris.properties"));
            }
            name = config.getProperty("shaderPack", "").trim();
            if (name.isEmpty() || config.getProperty("enableShaders", "true").trim().equals("false")) {
                LOGGER.info("No shader pack in use");
                return;
            }
            Path pack = shaderpacks.resolve(name);
            ShaderPack loaded;
            if (Files.isDirectory(pack)) {
                loaded = read(pack, name, shaderpacks);
            } else if (Files.isRegularFile(pack)) {
                try (FileSystem zip = FileSystems.newFileSystem(pack)) {
                    loaded = read(zip.getPath("/"), name, shaderpacks);
                }
            } else {
                LOGGER.error("Shader pack {} isn't in {}", name, shaderpacks);
                return;
            }
            if (loaded == null) {
                return;
            }
            currentPack = loaded;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't load shader pack {}", name, e);
            return;
        }

        CustomTextureManager customTextureManager = new CustomTextureManager(currentPack.getCustomTextures());
        customTextures = customTextureManager;
        List<String> missing = new ArrayList<>();
        currentPack.getCustomTextures().forEach((sampler, data) -> {
            if (!customTextureManager.getCustomTextures().containsKey(sampler)) {
                missing.add(sampler);
            }
        });
        WorldRenderingSettings.INSTANCE.setBlockStateIds(
                BlockMaterialMapping.createBlockStateIdMap(currentPack.getBlockProperties()));
        WorldRenderingSettings.INSTANCE.setItemIds(currentPack.getItemIds());
        WorldRenderingSettings.INSTANCE.setEntityIds(currentPack.getEntityIds());
        LOGGER.info("Loaded shader pack {}: custom textures {}{}; ids for {} block states, {} items, {} entities",
                name, customTextureManager.getCustomTextures().keySet(),
                missing.isEmpty() ? "" : ", none found for " + missing,
                WorldRenderingSettings.INSTANCE.getBlockStateIds().size(),
                currentPack.getItemIds().size(), currentPack.getEntityIds().size());
    }

    /**
     * The pipeline's part of a frame: the pack's programs sample its custom textures, so each is bound, one
     * texture unit each from unit 1 up, its GL name read as it is bound (the texture may have been remade).
     */
    public static void bindCustomTextures() {
        CustomTextureManager manager = customTextures;
        if (manager == null) {
            return;
        }
        int unit = 1;
        for (TextureAccess texture : manager.getCustomTextures().values()) {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit++);
            GL11C.glBindTexture(texture.getType() == TextureType.TEXTURE_3D ? GL12C.GL_TEXTURE_3D : GL11C.GL_TEXTURE_2D,
                    texture.getTextureId().getAsInt());
        }
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
    }

    /** The pack under root (its shaders/ folder), or null when root has none. */
    private static ShaderPack read(Path root, String name, Path shaderpacks) throws IOException {
        Path shaders = root.resolve("shaders");
        if (!Files.isDirectory(shaders)) {
            LOGGER.error("{} has no shaders folder, so it isn't a shader pack", name);
            return null;
        }
        return new ShaderPack(shaders, properties(shaderpacks.resolve(name + ".txt")));
    }

    private static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        return properties;
    }
}
