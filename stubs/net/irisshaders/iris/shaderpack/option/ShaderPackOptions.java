/* Stand-in for Iris/Oculus's ShaderPackOptions (stubs/): only the members the mod calls. */
package net.irisshaders.iris.shaderpack.option;

import net.irisshaders.iris.shaderpack.option.values.OptionValues;

public class ShaderPackOptions {
    private final OptionValues optionValues;

    public ShaderPackOptions(OptionValues optionValues) {
        this.optionValues = optionValues;
    }

    public OptionValues getOptionValues() {
        return optionValues;
    }
}
