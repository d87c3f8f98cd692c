/* Stand-in for Embeddium's (Sodium 0.5 API) GlVertexFormat (stubs/): only the members the mod calls.
   A vertex layout: the attributes by key and the stride of one vertex. */
package me.jellysquid.mods.sodium.client.gl.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

public class GlVertexFormat<T> {
    private final Map<T, GlVertexAttribute> attributes;
    private final int stride;

    public GlVertexFormat(Map<T, GlVertexAttribute> attributes, int stride) {
        this.attributes = new LinkedHashMap<>(attributes);
        this.stride = stride;
    }

    /** The attribute for the key, or null when the format has none. */
    public GlVertexAttribute getAttribute(T key) {
        return attributes.get(key);
    }

    public int getStride() {
        return stride;
    }
}
