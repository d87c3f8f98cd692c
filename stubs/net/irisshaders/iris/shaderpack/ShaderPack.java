/* Stand-in for Iris/Oculus's ShaderPack (stubs/): only the members the mod calls. */
package net.irisshaders.iris.shaderpack;

import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;

public class ShaderPack {
    private final ShaderPackOptions shaderPackOptions;

    public ShaderPack(ShaderPackOptions shaderPackOptions) {
        this.shaderPackOptions = shaderPackOptions;
    }

    public ShaderPackOptions getShaderPackOptions() {
        return shaderPackOptions;
    }
}
