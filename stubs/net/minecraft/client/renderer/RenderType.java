/* Stand-in for Minecraft 1.20.1's RenderType (stubs/): a named vertex format and mode with its composite state. The
   mod compares types by identity, reads format and mode, and reflects on CompositeRenderType.f_110511_ and
   CompositeState.f_110576_. Drawing with a type's GL state is not rebuilt. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final RenderType SOLID = new CompositeRenderType("solid", DefaultVertexFormat.f_85811_,
            VertexFormat.Mode.QUADS, new CompositeState(new TextureStateShard(TextureAtlas.f_118259_)));
    private static final RenderType TRANSLUCENT = new CompositeRenderType("translucent", DefaultVertexFormat.f_85811_,
            VertexFormat.Mode.QUADS, new CompositeState(new TextureStateShard(TextureAtlas.f_118259_)));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        super(name);
        this.format = format;
        this.mode = mode;
    }

    /** solid: the opaque block layer. */
    public static RenderType solid() {
        return SOLID;
    }

    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT = new HashMap<>();

    /** entityCutout(texture): an entity's cut-out layer, one type per texture. */
    public static RenderType m_110452_(ResourceLocation texture) {
        return ENTITY_CUTOUT.computeIfAbsent(texture, t -> new CompositeRenderType("entity_cutout",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, new CompositeState(new TextureStateShard(t))));
    }

    /** translucent: the translucent block layer. */
    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    /** format. */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode. */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** The state shards a composite type is drawn with. */
    public static final class CompositeState {
        /** textureState. */
        final EmptyTextureStateShard f_110576_;

        public CompositeState(EmptyTextureStateShard textureState) {
            this.f_110576_ = textureState;
        }
    }

    /** A render type made of a composite state. */
    public static final class CompositeRenderType extends RenderType {
        /** state. */
        private final CompositeState f_110511_;

        public CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, CompositeState state) {
            super(name, format, mode);
            this.f_110511_ = state;
        }
    }
}
