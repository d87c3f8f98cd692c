/* Stand-in for Forge 1.20.1's FMLEnvironment (stubs/): the running side, set by the launcher before any mod loads. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist;
}
