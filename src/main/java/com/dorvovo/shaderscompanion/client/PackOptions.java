/*
 * Reads the current shader pack's user options, answering false or the caller's fallback whenever
 * no pack is loaded or the name is not an option of the expected kind.
 */
package com.dorvovo.shaderscompanion.client;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.option.values.OptionValues;

final class PackOptions {

    private PackOptions() {}

    /**
     * True only when the name is a boolean option of the pack and its current or default value is
     * true.
     */
    static boolean on(String name) {
        ShaderPack pack = Iris.getCurrentPack().orElse(null);
        if (pack == null) {
            return false;
        }
        OptionValues values = pack.getShaderPackOptions().getOptionValues();
        return values.getOptionSet().getBooleanOptions().containsKey(name)
                && values.getBooleanValueOrDefault(name);
    }

    /**
     * String options are parsed as floats: "0.5" gives 0.5f, while a missing option or text such
     * as "high" gives the fallback.
     */
    static float number(String name, float fallback) {
        ShaderPack pack = Iris.getCurrentPack().orElse(null);
        if (pack == null) {
            return fallback;
        }
        OptionValues values = pack.getShaderPackOptions().getOptionValues();
        if (!values.getOptionSet().getStringOptions().containsKey(name)) {
            return fallback;
        }
        try {
            return Float.parseFloat(values.getStringValueOrDefault(name));
        }
        catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
