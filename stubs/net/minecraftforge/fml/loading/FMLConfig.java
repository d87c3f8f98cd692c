/* Stand-in for Forge 1.20.1's FMLConfig (stubs/): FML's own settings, read from config/fml.toml when it exists. */
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FMLConfig {
    public enum ConfigValue {
        DEFAULT_CONFIG_PATH("defaultConfigPath", "defaultconfigs");

        final String key;
        final String defaultValue;

        ConfigValue(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }
    }

    /** The setting's value from fml.toml (a line key = "value"), else its default. */
    public static String getConfigValue(ConfigValue value) {
        // Forge reads fml.toml once with a full TOML parser and writes it with default values when
        // it is missing. This stub rereads the file on every call, understands only simple key =
        // value lines, and never creates the file.
        Path file = FMLPaths.CONFIGDIR.get() == null ? null : FMLPaths.CONFIGDIR.get().resolve("fml.toml");
        if (file != null && Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file)) {
                    String[] parts = line.split("=", 2);
                    if (parts.length == 2 && parts[0].trim().equals(value.key)) {
                        String v = parts[1].trim();
                        int comment = v.indexOf('#');
                        if (!v.startsWith("\"") && comment >= 0) {
                            v = v.substring(0, comment).trim();
                        }
                        if (v.length() >= 2 && v.startsWith("\"")) {
                            v = v.substring(1, v.indexOf('"', 1) > 0 ? v.indexOf('"', 1) : v.length());
                        }
                        return v;
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return value.defaultValue;
    }
}
