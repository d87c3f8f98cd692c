/* Stand-in for Minecraft 1.20.1's FogType (stubs/): what the camera is inside. */
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
