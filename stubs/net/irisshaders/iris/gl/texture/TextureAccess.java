/* Stand-in for Iris/Oculus's TextureAccess (stubs/): a custom texture as the pipeline binds it, its kind and
   its GL texture name (read when bound, since the texture may be recreated). */
package net.irisshaders.iris.gl.texture;

import java.util.function.IntSupplier;

public interface TextureAccess {
    TextureType getType();

    IntSupplier getTextureId();
}
