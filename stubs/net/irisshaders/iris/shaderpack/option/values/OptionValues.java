/* Stand-in for Iris/Oculus's OptionValues (stubs/): only the members the mod calls. The values the user
   chose for a pack's options; options not chosen keep the pack's default. */
package net.irisshaders.iris.shaderpack.option.values;

import java.util.HashMap;
import java.util.Map;

import net.irisshaders.iris.shaderpack.option.OptionSet;

public class OptionValues {
    private final OptionSet optionSet;
    private final Map<String, Boolean> booleanValues;
    private final Map<String, String> stringValues;

    public OptionValues(OptionSet optionSet, Map<String, Boolean> booleanValues, Map<String, String> stringValues) {
        this.optionSet = optionSet;
        this.booleanValues = new HashMap<>(booleanValues);
        this.stringValues = new HashMap<>(stringValues);
    }

    public OptionSet getOptionSet() {
        return optionSet;
    }

    /** The chosen value, else the default; false for a name that is not a boolean option. */
    public boolean getBooleanValueOrDefault(String name) {
        Boolean value = booleanValues.get(name);
        if (value == null) {
            value = optionSet.getBooleanOptions().get(name);
        }
        return value != null && value;
    }

    /** The chosen value, else the default; null for a name that is not a string option. */
    public String getStringValueOrDefault(String name) {
        String value = stringValues.get(name);
        return value != null ? value : optionSet.getStringOptions().get(name);
    }
}
