/* Stand-in for Forge 1.20.1's FMLLoader (stubs/): the running side. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLLoader {
    public static Dist getDist() {
        return FMLEnvironment.dist;
    }
}
