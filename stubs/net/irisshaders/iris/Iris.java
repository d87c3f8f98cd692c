/* Stand-in for Iris/Oculus's Iris class (stubs/): only the members the mod calls. The loaded shader
   pack is a plain field that the pack loader sets. */
package net.irisshaders.iris;

import java.util.Optional;

import net.irisshaders.iris.shaderpack.ShaderPack;

public final class Iris {
    private static volatile ShaderPack currentPack;

    private Iris() {}

    /** The loaded shader pack; empty when shaders are off. */
    public static Optional<ShaderPack> getCurrentPack() {
        return Optional.ofNullable(currentPack);
    }

    /** Loads (or with null, unloads) the pack. */
    public static void setCurrentPack(ShaderPack pack) {
        currentPack = pack;
    }
}
