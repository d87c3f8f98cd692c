/* Stand-in for Iris/Oculus's TextureType (stubs/): the kinds the mod and the custom textures use. */
package net.irisshaders.iris.gl.texture;

public enum TextureType {
    TEXTURE_2D,
    TEXTURE_3D
}
