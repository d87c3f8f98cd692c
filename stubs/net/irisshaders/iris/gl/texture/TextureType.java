/* Stand-in for Iris/Oculus's TextureType (stubs/): only the member the mod uses. */
package net.irisshaders.iris.gl.texture;

public enum TextureType {
    TEXTURE_3D
}
