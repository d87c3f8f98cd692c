/* Stand-in for Embeddium's (Sodium 0.5 API) GlVertexAttribute (stubs/): only the members the mod calls.
   One attribute of a vertex format, as glVertexAttrib(I)Pointer takes it. */
package me.jellysquid.mods.sodium.client.gl.attribute;

public class GlVertexAttribute {
    private final int format;
    private final int count;
    private final boolean normalized;
    private final int pointer;
    private final int stride;
    private final boolean intType;

    /** format is a GL type (GL_UNSIGNED_SHORT ...); pointer is the byte offset inside one vertex. */
    public GlVertexAttribute(int format, int count, boolean normalized, int pointer, int stride, boolean intType) {
        this.format = format;
        this.count = count;
        this.normalized = normalized;
        this.pointer = pointer;
        this.stride = stride;
        this.intType = intType;
    }

    public int getFormat() {
        return format;
    }

    public int getCount() {
        return count;
    }

    public boolean isNormalized() {
        return normalized;
    }

    public int getPointer() {
        return pointer;
    }

    public int getStride() {
        return stride;
    }

    /** True when the shader reads the attribute as integers (glVertexAttribIPointer). */
    public boolean isIntType() {
        return intType;
    }
}
