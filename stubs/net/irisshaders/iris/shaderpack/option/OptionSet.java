/* Stand-in for Iris/Oculus's OptionSet (stubs/): only the members the mod calls. The options a pack
   declares, by name, each with its default value. */
package net.irisshaders.iris.shaderpack.option;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class OptionSet {
    private final Map<String, Boolean> booleanOptions;
    private final Map<String, String> stringOptions;

    public OptionSet(Map<String, Boolean> booleanOptions, Map<String, String> stringOptions) {
        this.booleanOptions = Collections.unmodifiableMap(new LinkedHashMap<>(booleanOptions));
        this.stringOptions = Collections.unmodifiableMap(new LinkedHashMap<>(stringOptions));
    }

    /** Name to default value. */
    public Map<String, Boolean> getBooleanOptions() {
        return booleanOptions;
    }

    /** Name to default value. */
    public Map<String, String> getStringOptions() {
        return stringOptions;
    }
}
