/* Stand-in for Iris/Oculus's IrisApi (stubs/): only the members the mod calls. */
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {}

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    /** True while a shader pack is loaded. */
    public boolean isShaderPackInUse() {
        return Iris.getCurrentPack().isPresent();
    }
}
