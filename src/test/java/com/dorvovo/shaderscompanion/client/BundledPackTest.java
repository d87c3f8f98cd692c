/*
 * The bundled shader pack through client starts (ClientInit.init, which runs BundledPack.installEarly) in a
 * temporary game folder: installed with its hash recorded, left as it is once current, an older recorded copy
 * replaced, a file the mod didn't write left alone, nothing done with installBundledPack off. Then Iris loads
 * the installed pack: it asks for the textures the mod serves, and PackOptions reads the pack's options.
 */
package com.dorvovo.shaderscompanion.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.shaderpack.texture.CustomTextureData;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundledPackTest {
    @TempDir
    Path dir;

    private Dist side;

    @BeforeEach
    void clientGameFolder() {
        FMLPaths.setup(dir);
        side = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
    }

    @AfterEach
    void restoreSide() throws Exception {
        // No pack chosen: the tests after these find shaders off.
        Files.deleteIfExists(dir.resolve("config/oculus.properties"));
        Iris.reload();
        FMLEnvironment.dist = side;
    }

    /** A client start; BundledPack acts once per launch, so its flag is cleared as a new launch finds it. */
    private String start() throws Exception {
        Field done = BundledPack.class.getDeclaredField("done");
        done.setAccessible(true);
        done.setBoolean(null, false);
        ClientInit.init();
        return BundledPack.status;
    }

    private Path pack() {
        return dir.resolve("shaderpacks").resolve(BundledPack.FILE_NAME);
    }

    private Path record() {
        return dir.resolve("config/shaderscompanion/bundled-pack.properties");
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = BundledPack.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static Properties properties(byte[] bytes) throws Exception {
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(bytes));
        return properties;
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** name version, from the jar's pack.properties. */
    private static String bundledName() throws Exception {
        Properties info = properties(resource("/bundled/pack.properties"));
        return info.getProperty("name") + " " + info.getProperty("version");
    }

    @Test
    void firstStartInstallsSecondLeavesItAndIrisLoadsIt() throws Exception {
        byte[] bundled = resource("/bundled/abza-shader.zip");
        assertEquals(bundledName() + " installed", start());
        assertArrayEquals(bundled, Files.readAllBytes(pack()));
        assertEquals(sha256(bundled), properties(Files.readAllBytes(record())).getProperty("sha256"));

        Files.setLastModifiedTime(pack(), FileTime.fromMillis(1_000_000));
        assertEquals(bundledName() + " installed", start());
        assertEquals(1_000_000, Files.getLastModifiedTime(pack()).toMillis(), "a current copy isn't written again");

        // The player picks the pack in Iris's menu and changes two of its options.
        Files.writeString(dir.resolve("config/oculus.properties"), "shaderPack=" + BundledPack.FILE_NAME + "\n");
        Files.writeString(pack().resolveSibling(BundledPack.FILE_NAME + ".txt"),
                "LENS_DROPS=false\nLENS_DROPS_SIZE=1.5\n");
        Iris.reload();
        assertTrue(IrisApi.getInstance().isShaderPackInUse());
        assertTrue(PackOptions.on(DoorLight.OPTION), "the pack's default");
        assertFalse(PackOptions.on("LENS_DROPS"), "the player's value");
        assertEquals(1.0f, PackOptions.number("LENS_DROPS_AMOUNT", 0f));
        assertEquals(1.5f, PackOptions.number("LENS_DROPS_SIZE", 0f));

        // The pack asks for every texture the mod registers, and for nothing the mod doesn't serve.
        Set<String> asked = new HashSet<>();
        for (CustomTextureData data : Iris.getCurrentPack().orElseThrow().getCustomTextures().values()) {
            if (data instanceof CustomTextureData.ResourceData resource
                    && resource.getNamespace().equals("shaderscompanion")) {
                asked.add(resource.getLocation());
            }
        }
        Set<String> registered = new HashSet<>(Set.of("mirror_info_2", "mirror_info_3", "mirror_info_4"));
        for (Class<?> textures : new Class<?>[] {CubeTextures.class, FarTextures.class}) {
            for (Field field : textures.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceLocation.class) {
                    registered.add(((ResourceLocation) field.get(null)).m_135815_());
                }
            }
        }
        assertTrue(asked.containsAll(registered),
                "not asked for: " + registered.stream().filter(t -> !asked.contains(t)).toList());
        for (String location : asked) {
            assertTrue(registered.contains(location) || Lattice.textureForPack(location) != null,
                    location + " isn't served");
        }
    }

    @Test
    void anOlderRecordedCopyIsReplacedAFileTheModDidNotWriteIsLeftAlone() throws Exception {
        byte[] older = "an older copy".getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(pack().getParent());
        Files.write(pack(), older);
        Files.createDirectories(record().getParent());
        Files.writeString(record(), "pack=Old 0.9\nsha256=" + sha256(older) + "\n");
        assertEquals(bundledName() + " installed, replacing Old 0.9", start());
        assertArrayEquals(resource("/bundled/abza-shader.zip"), Files.readAllBytes(pack()));

        byte[] own = "the player's own pack".getBytes(StandardCharsets.UTF_8);
        Files.write(pack(), own);
        assertEquals("shaderpacks/" + BundledPack.FILE_NAME + " isn't this mod's copy, left alone", start());
        assertArrayEquals(own, Files.readAllBytes(pack()));
    }

    @Test
    void installBundledPackOffLeavesShaderpacksAlone() throws Exception {
        // The player turns it off in the client config as the mod writes it.
        Config.SPEC.load("shaderscompanion-client.toml");
        Path config = dir.resolve("config/shaderscompanion-client.toml");
        Files.writeString(config,
                Files.readString(config).replace("installBundledPack = true", "installBundledPack = false"));
        assertEquals("not installed (installBundledPack is off)", start());
        assertFalse(Files.exists(dir.resolve("shaderpacks")));
    }
}
