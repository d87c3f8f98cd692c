/* Stand-in for Iris/Oculus's TextureWrapper (stubs/): a TextureAccess around a texture made elsewhere. */
package net.irisshaders.iris.gl.texture;

import java.util.function.IntSupplier;

public class TextureWrapper implements TextureAccess {
    private final IntSupplier textureId;
    private final TextureType type;

    public TextureWrapper(IntSupplier textureId, TextureType type) {
        this.textureId = textureId;
        this.type = type;
    }

    @Override
    public TextureType getType() {
        return type;
    }

    @Override
    public IntSupplier getTextureId() {
        return textureId;
    }
}
