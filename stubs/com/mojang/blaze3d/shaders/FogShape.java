/* Stand-in for Minecraft 1.20.1's FogShape (stubs/): only the constant the mod names. */
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE
}
