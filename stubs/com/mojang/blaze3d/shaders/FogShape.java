/* Stand-in for Minecraft 1.20.1's FogShape (stubs/): the sphere the mod names, and the cylinder of the game's terrain fog. */
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE,
    CYLINDER
}
