/*
 * Draws one capture view into the currently bound framebuffer from static shared state, with raw
 * GL and Sodium's region data. checkVertexType checks the chunk vertex format once per type and
 * resolves the terrain attribute layouts. ensureResources then builds the two programs, the vertex
 * arrays, a shared quad index buffer and native draw lists. beginFrame resets counters and fixed
 * GL state, and setEntities and setPlayer upload entity geometry. drawView draws terrain, entities
 * and far LOD in an opaque pass, then a translucent pass, using the stencil so the far LOD only
 * fills texels that nothing near covered. A current GL context, an accepted vertex format and
 * ensureResources must all come before any upload or draw.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.far.FarViews;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexAttribute;
import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexFormat;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.render.chunk.LocalSectionIndex;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshAttribute;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

import net.irisshaders.iris.compat.sodium.impl.vertex_format.IrisChunkMeshAttributes;
import net.irisshaders.iris.compat.sodium.impl.vertex_format.terrain_xhfp.XHFPModelVertexType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws the capture views into the currently bound framebuffer: Sodium's loaded terrain
 * regions, the captured entities and the far LOD.
 */
final class ViewRenderer {
    /** No clipping: the origin always passes {@code dot(origin, clip) >= 0}. */
    static final float[] NO_CLIP = {0f, 0f, 0f, 1f};
    /** No camera offset. */
    static final float[] NO_OFFSET = {0f, 0f, 0f};

    /** The terrain attributes the view program reads, in shader-attribute order. */
    private static final String[] ATTRIBUTE_NAMES = {
            "a_PosId", "a_Color", "a_TexCoord", "a_LightCoord", "a_Normal", "a_BlockId", "a_MidBlock"
    };
    /**
     * Parallel to ATTRIBUTE_NAMES and to the keys array in checkVertexType: index i in all three
     * must name the same attribute, because bindVertexBuffer pairs vertexAttributes[i] with
     * ATTRIBUTE_LOCATIONS[i].
     */
    private static final int[] ATTRIBUTE_LOCATIONS = {1, 2, 3, 4, 10, 11, 14};

    /**
     * These bind to locations 0 to 5 in order, matching the six pointers createEntityVertexArray
     * sets up inside a 36-byte vertex.
     */
    private static final String[] ENTITY_ATTRIBUTES = {
            "a_Position", "a_Color", "a_TexCoord", "a_Light", "a_Normal", "a_Meta"
    };

    /** One draw per section facing of a region. */
    private static final int MAX_DRAWS = RenderRegion.REGION_SIZE * ModelQuadFacing.COUNT;

    /** Per-frame draw statistics. */
    static int sectionsDrawn;
    /**
     * Counts each terrain multi-draw per region, each entity batch and each far LOD draw as one
     * call.
     */
    static int drawCalls;
    static long quadsDrawn;

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private ViewRenderer() {
    }

    /**
     * Holds the current view-projection that use() hands to every program bind; it is allocated in
     * ensureResources, which must therefore run before drawView.
     */
    private static FloatBuffer matrixBuffer;
    /**
     * Set by drawView and reset in its finally block, so program binds outside a view get no
     * clipping.
     */
    private static float[] viewClipPlane = NO_CLIP;
    /**
     * Set by drawView and reset in its finally block, so program binds outside a view get no
     * camera offset.
     */
    private static float[] viewCamera = NO_OFFSET;
    /**
     * Computed in beginFrame and passed unchanged to both programs and to FarViews.draw.
     */
    private static float logDepth;

    /** Batches of the last entity and player uploads. */
    private static List<EntityCapture.Batch> entityBatches = List.of();
    /**
     * Drawn only in views where drawView gets mirror set to true.
     */
    private static List<EntityCapture.Batch> playerBatches = List.of();

    /**
     * A non-null value doubles as the flag that ensureResources has already run.
     */
    private static ViewProgram program;
    private static int uRegionOffset;
    private static int uTranslucent;

    /**
     * The terrain vertex array; bindVertexBuffer re-points its attributes each time a different
     * region vertex buffer is used.
     */
    private static int vertexArray;
    /**
     * Holds the shared quad index pattern. It is used by the unsorted terrain passes and both
     * entity vertex arrays, always drawn from offset 0 with a base vertex.
     */
    private static int indexBuffer;
    /**
     * The number of quads the shared index buffer covers; it is zero until the first growth.
     */
    private static int indexCapacityQuads;

    private static ViewProgram entityProgram;
    private static int uEntityTranslucent;
    private static int entityVertexArray;
    private static int entityBuffer;
    private static int playerVertexArray;
    private static int playerBuffer;
    /**
     * One native staging buffer is shared by both entity uploads; it only grows and is never
     * smaller than 1 MiB.
     */
    private static ByteBuffer entityStaging;

    /**
     * A region has 256 sections with at most ModelQuadFacing.COUNT draws each, so one region's
     * draw list always fits in MAX_DRAWS entries.
     */
    private static IntBuffer drawCounts;
    private static IntBuffer drawBaseVertices;
    private static PointerBuffer drawOffsets;

    /**
     * The last type checked and its outcome form a one-entry cache for checkVertexType.
     */
    private static ChunkVertexType checkedVertexType;
    private static GlVertexAttribute[] vertexAttributes;
    private static String formatProblem;

    /**
     * Checks that the terrain vertex format is Oculus's shader format and resolves the
     * attributes the view program reads.
     *
     * @return {@code null} when supported, otherwise a description of the problem
     */
    static String checkVertexType(ChunkVertexType type) {
        // An identity comparison, so repeated calls with the same type object return the cached
        // verdict without resolving anything again.
        if (type == checkedVertexType) {
            return formatProblem;
        }
        // Cached state is cleared before checking, so a rejected type always leaves
        // vertexAttributes null.
        checkedVertexType = type;
        vertexAttributes = null;
        formatProblem = null;
        if (!(type instanceof XHFPModelVertexType)) {
            formatProblem = "terrain isn't in Oculus's shader vertex format";
            return formatProblem;
        }
        GlVertexFormat<ChunkMeshAttribute> format = type.getVertexFormat();
        // The keys follow ATTRIBUTE_NAMES order, so a failure at index i reports
        // ATTRIBUTE_NAMES[i] as the missing attribute.
        ChunkMeshAttribute[] keys = {
                ChunkMeshAttribute.POSITION_MATERIAL_MESH,
                ChunkMeshAttribute.COLOR_SHADE,
                ChunkMeshAttribute.BLOCK_TEXTURE,
                ChunkMeshAttribute.LIGHT_TEXTURE,
                IrisChunkMeshAttributes.NORMAL,
                IrisChunkMeshAttributes.BLOCK_ID,
                IrisChunkMeshAttributes.MID_BLOCK
        };
        GlVertexAttribute[] resolved = new GlVertexAttribute[keys.length];
        for (int i = 0; i < keys.length; i++) {
            resolved[i] = null;
            try {
                // A null key, a null result or an exception from getAttribute are all treated as
                // the attribute being absent.
                resolved[i] = keys[i] == null ? null : format.getAttribute(keys[i]);
            } catch (RuntimeException ignored) {
                // The format lacks this attribute.
            }
            // The first missing attribute ends the check, and its message stays cached for this
            // type.
            if (resolved[i] == null) {
                formatProblem = "terrain vertex format lacks " + ATTRIBUTE_NAMES[i];
                return formatProblem;
            }
        }
        // Published only when all seven attributes resolved; bindVertexBuffer reads this array
        // without a null check.
        vertexAttributes = resolved;
        ShadersCompanion.LOGGER.info("Shaders Companion: terrain vertex format accepted (stride {} bytes)",
                format.getStride());
        return null;
    }

    /**
     * Creates the programs, vertex arrays, buffers and draw lists once. Needs a current GL
     * context.
     */
    static void ensureResources() {
        // Idempotent: later calls return at once, so nothing is created twice.
        if (program != null) {
            return;
        }
        program = new ViewProgram("cube_terrain", ATTRIBUTE_NAMES, ATTRIBUTE_LOCATIONS);
        uRegionOffset = program.uniform("u_RegionOffset");
        uTranslucent = program.uniform("u_Translucent");
        vertexArray = GL30C.glGenVertexArrays();
        indexBuffer = GL15C.glGenBuffers();
        // The enabled locations and the element buffer binding are vertex array state, so they are
        // recorded into vertexArray while it is bound.
        GlStateManager._glBindVertexArray(vertexArray);
        for (int location : ATTRIBUTE_LOCATIONS) {
            GL20C.glEnableVertexAttribArray(location);
        }
        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        // Entity attributes use locations 0 to 5 in ENTITY_ATTRIBUTES order.
        entityProgram = new ViewProgram("cube_entity", ENTITY_ATTRIBUTES,
                new int[] {0, 1, 2, 3, 4, 5});
        uEntityTranslucent = entityProgram.uniform("u_Translucent");
        entityBuffer = GL15C.glGenBuffers();
        // createEntityVertexArray binds indexBuffer into the new array, so the index buffer must
        // already exist at this point, as it does.
        entityVertexArray = createEntityVertexArray(entityBuffer);
        playerBuffer = GL15C.glGenBuffers();
        playerVertexArray = createEntityVertexArray(playerBuffer);
        // Unbinding stops later element buffer binds from changing the arrays configured above.
        GlStateManager._glBindVertexArray(0);

        // Sampler uniforms are set once to unit 0, the unit beginFrame and drawTerrain activate
        // before binding textures.
        Gl.useProgram(program.id);
        GL20C.glUniform1i(program.uniform("u_BlockAtlas"), 0);
        Gl.useProgram(entityProgram.id);
        GL20C.glUniform1i(entityProgram.uniform("u_Texture"), 0);

        // The draw lists are native memory filled by absolute put calls in drawTerrain and handed
        // to glMultiDrawElementsBaseVertex.
        drawCounts = MemoryUtil.memAllocInt(MAX_DRAWS);
        drawBaseVertices = MemoryUtil.memAllocInt(MAX_DRAWS);
        drawOffsets = MemoryUtil.memCallocPointer(MAX_DRAWS);
        matrixBuffer = MemoryUtil.memAllocFloat(16);
    }

    /**
     * Builds a vertex array over the given buffer for 36-byte entity vertices: position is 3
     * floats at byte 0, color 4 normalized unsigned bytes at 12, and texture coordinates 2 floats
     * at 16. Light is 2 unsigned shorts at 24, normal 3 normalized bytes at 28 followed by one
     * padding byte, and meta 2 unsigned shorts at 32, ending at byte 36.
     */
    private static int createEntityVertexArray(int buffer) {
        int array = GL30C.glGenVertexArrays();
        GlStateManager._glBindVertexArray(array);
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, buffer);
        int stride = EntityCapture.STRIDE;
        GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, stride, 0L);
        GL20C.glVertexAttribPointer(1, 4, GL11C.GL_UNSIGNED_BYTE, true, stride, 12L);
        GL20C.glVertexAttribPointer(2, 2, GL11C.GL_FLOAT, false, stride, 16L);
        GL30C.glVertexAttribIPointer(3, 2, GL11C.GL_UNSIGNED_SHORT, stride, 24L);
        GL20C.glVertexAttribPointer(4, 3, GL11C.GL_BYTE, true, stride, 28L);
        GL30C.glVertexAttribIPointer(5, 2, GL11C.GL_UNSIGNED_SHORT, stride, 32L);
        for (int location = 0; location < ENTITY_ATTRIBUTES.length; location++) {
            GL20C.glEnableVertexAttribArray(location);
        }
        // The shared quad index buffer is recorded in this array, so entity batches draw with
        // glDrawElementsBaseVertex from offset 0.
        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        return array;
    }

    /**
     * Resets the frame counters and sets the GL state the views draw under.
     */
    static void beginFrame(float near, float far) {
        // Counters cover one frame, which can include several drawView calls.
        sectionsDrawn = 0;
        drawCalls = 0;
        quadsDrawn = 0L;
        // Logarithmic depth scale: 1 / log2(far / near).
        logDepth = (float) (1.0 / (Math.log(far / near) / Math.log(2.0)));
        // Each setting goes through Gl and is also issued directly through GL11C, so the driver
        // state is set either way.
        Gl.disableBlend();
        GL11C.glDisable(GL11C.GL_BLEND);
        Gl.disableCull();
        GL11C.glDisable(GL11C.GL_CULL_FACE);
        Gl.enableDepthTest();
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        Gl.depthFunc(GL11C.GL_LESS);
        GL11C.glDepthFunc(GL11C.GL_LESS);
        Gl.depthMask(true);
        GL11C.glDepthMask(true);
        Gl.colorMask(true, true, true, true);
        GL11C.glColorMask(true, true, true, true);
        Gl.stencilMask(0xFF);
        GL11C.glStencilMask(0xFF);
        Gl.enableScissorTest();
        GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        // Unit 0 is the one the sampler uniforms point at.
        Gl.activeTexture(GL13C.GL_TEXTURE0);
    }

    /** Uploads the player capture; it draws in mirror views. */
    static void setPlayer(EntityCapture capture) {
        // Replaces the previous player batches and buffer contents; an empty capture yields no
        // batches.
        playerBatches = upload(capture, playerVertexArray, playerBuffer);
    }

    /** Uploads the captured entities. */
    static void setEntities(EntityCapture capture) {
        entityBatches = upload(capture, entityVertexArray, entityBuffer);
    }

    /**
     * Only the batch list is dropped; the GL buffer keeps its data, but nothing draws it.
     */
    static void clearPlayer() {
        playerBatches = List.of();
    }

    static void clearEntities() {
        entityBatches = List.of();
    }

    /** Offset added to the view camera when drawing the entity batches. */
    private static final float[] entityOffset = {0f, 0f, 0f};

    /** Sets the offset the {@link #setEntities} geometry is expressed relative to. */
    static void setEntityOffset(float x, float y, float z) {
        // drawEntities adds this offset to the view camera for the entity batches only, not for
        // the player batches.
        entityOffset[0] = x;
        entityOffset[1] = y;
        entityOffset[2] = z;
    }

    /**
     * Writes the capture into staging memory, uploads it into the given buffer and returns its
     * batches. It then grows the shared index buffer so the largest batch can draw from offset 0,
     * and leaves the given vertex array bound.
     */
    private static List<EntityCapture.Batch> upload(EntityCapture capture, int array, int buffer) {
        int vertices = capture.vertexCount();
        // With zero vertices no GL call is made; the old buffer contents stay but the returned
        // empty list means they are never drawn.
        if (vertices == 0) {
            return List.of();
        }
        // 36 bytes per vertex matches the stride in createEntityVertexArray; 10,000 vertices need
        // 360,000 bytes and fit the 1 MiB minimum.
        int bytes = vertices * EntityCapture.STRIDE;
        if (entityStaging == null || entityStaging.capacity() < bytes) {
            if (entityStaging != null) {
                MemoryUtil.memFree(entityStaging);
            }
            entityStaging = MemoryUtil.memAlloc(Math.max(bytes, 1 << 20));
        }
        // write fills the staging buffer from its start and returns batches carrying a first
        // vertex and a vertex count.
        List<EntityCapture.Batch> batches = capture.write(entityStaging);
        // Whatever position write left behind, the upload covers exactly vertices * 36 bytes from
        // the start.
        entityStaging.position(0).limit(bytes);
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, buffer);
        // glBufferData replaces the buffer's whole storage on each upload.
        GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, entityStaging, GL15C.GL_STREAM_DRAW);
        // Restores full capacity so the next upload can write from the start again.
        entityStaging.clear();
        // Each batch starts at index 0 of the shared pattern, so only the largest batch matters: a
        // batch of 4,000 vertices needs 1,000 quads.
        int maxQuads = 0;
        for (EntityCapture.Batch batch : batches) {
            maxQuads = Math.max(maxQuads, batch.vertexCount() / 4);
        }
        // ensureIndexCapacity uploads to the bound element buffer, so indexBuffer is bound through
        // this vertex array before it is called.
        GlStateManager._glBindVertexArray(array);
        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        ensureIndexCapacity(maxQuads);
        return batches;
    }

    /**
     * Far LOD parameters for one view, passed on to {@link FarViews#select}: an optional
     * cull matrix, the cut, and the level-plane flag.
     */
    record Far(Matrix4f cull, float[] cut, boolean levelPlane) {
    }

    /**
     * Draws a view into the currently bound framebuffer in two passes, opaque then
     * translucent. In each pass near terrain and entities mark their texels in the stencil,
     * and the far LOD then draws only where nothing near was drawn.
     *
     * @param viewProjection      the view's projection
     * @param seen                view-frustum test for camera-relative boxes
     * @param far                 the far LOD parameters, or null to skip the far LOD
     * @param camera              the camera position
     * @param origin              the draw origin
     * @param clipPlane           the view's clip plane
     * @param cameraOffset        the camera offset passed to the programs
     * @param regions             the render region manager to iterate
     * @param mirror              also draw the captured player in this view
     * @param afterOpaque         run between the opaque and translucent passes, or null
     */
    static void drawView(Matrix4f viewProjection, BoxTest seen, Far far,
            Vec3 camera, Vec3 origin, float[] clipPlane, float[] cameraOffset,
            RenderRegionManager regions, boolean mirror, Runnable afterOpaque) {
        // Stored in the shared buffer that use() passes to every program bound during this view.
        viewProjection.get(matrixBuffer);
        viewClipPlane = clipPlane;
        viewCamera = cameraOffset;
        // A value of -1 means no far LOD, and drawFar returns early for any negative slice.
        int farSlice = -1;
        if (far != null) {
            // Rebase the view-projection from the origin to the camera.
            Matrix4f farMatrix = new Matrix4f(viewProjection)
                    .translate((float) (camera.f_82479_ - origin.f_82479_),
                    (float) (camera.f_82480_ - origin.f_82480_),
                    (float) (camera.f_82481_ - origin.f_82481_));
            // The cull matrix falls back to the rebased matrix. The origin-minus-camera offset is
            // the reverse of the translation applied above, and the returned slice is reused by
            // both drawFar calls.
            farSlice = FarViews.select(far.cull() != null ? far.cull() : farMatrix,
                    farMatrix,
                    (float) (origin.f_82479_ - camera.f_82479_),
                    (float) (origin.f_82480_ - camera.f_82480_),
                    (float) (origin.f_82481_ - camera.f_82481_),
                    far.cut(), far.levelPlane(), mirror);
        }
        // The far LOD tests for stencil 0, so this method relies on the stencil being zero
        // wherever nothing was drawn; it does not clear the stencil itself.
        GL11C.glEnable(GL11C.GL_STENCIL_TEST);
        // The finally block disables the stencil and resets clip and offset even if a draw throws.
        try {
            // Opaque pass: solid and cutout terrain and entities, then the far LOD.
            markTexels(true);
            // Near geometry must draw first so its texels are marked before the far LOD tests the
            // stencil.
            drawTerrain(seen, camera, origin, regions, false);
            drawEntities(false, mirror);
            markTexels(false);
            drawFar(farSlice, false);
            // It runs with the stencil test still on and set to equal 0, so anything it draws
            // lands only on texels no near geometry marked.
            if (afterOpaque != null) {
                afterOpaque.run();
            }
            // Translucent pass: translucent terrain, translucent entities, translucent far LOD.
            markTexels(true);
            // Marks from the opaque pass stay at 1, so the translucent far LOD skips texels marked
            // by either pass.
            drawTerrain(seen, camera, origin, regions, true);
            drawEntities(true, mirror);
            markTexels(false);
            drawFar(farSlice, true);
        } finally {
            GL11C.glDisable(GL11C.GL_STENCIL_TEST);
            viewClipPlane = NO_CLIP;
            viewCamera = NO_OFFSET;
        }
    }

    /**
     * In mark mode every fragment passes the stencil, and those that also pass the depth test
     * write 1. In test mode only texels still at 0 pass, and the stencil is never modified.
     */
    private static void markTexels(boolean mark) {
        if (mark) {
            GlStateManager._stencilFunc(GL11C.GL_ALWAYS, 1, 0xFF);
            GlStateManager._stencilOp(GL11C.GL_KEEP, GL11C.GL_KEEP, GL11C.GL_REPLACE);
        } else {
            GlStateManager._stencilFunc(GL11C.GL_EQUAL, 0, 0xFF);
            GlStateManager._stencilOp(GL11C.GL_KEEP, GL11C.GL_KEEP, GL11C.GL_KEEP);
        }
    }

    private static void use(ViewProgram viewProgram) {
        // The same 0.05f also goes to FarViews.draw, so near geometry and far LOD get the same
        // values alongside logDepth.
        viewProgram.use(matrixBuffer, logDepth, CubeView.NEAR, viewClipPlane, viewCamera);
    }

    private static void drawEntities(boolean translucent, boolean mirror) {
        // Returns before switching programs when nothing would draw; player batches only count in
        // mirror views.
        if (entityBatches.isEmpty() && (!mirror || playerBatches.isEmpty())) {
            return;
        }
        use(entityProgram);
        GL20C.glUniform1i(uEntityTranslucent, translucent ? 1 : 0);
        // Entity meshes can meet at equal depths; let those fragments pass.
        GlStateManager._depthFunc(GL11C.GL_LEQUAL);
        if (mirror && !playerBatches.isEmpty()) {
            // Only mirror views show the player.
            GlStateManager._glBindVertexArray(playerVertexArray);
            drawEntityBatches(playerBatches, translucent);
        }
        if (!entityBatches.isEmpty()) {
            // Entity positions are relative to the entity offset: fold it into the camera.
            entityProgram.setCamera(viewCamera[0] + entityOffset[0],
                    viewCamera[1] + entityOffset[1], viewCamera[2] + entityOffset[2]);
            GlStateManager._glBindVertexArray(entityVertexArray);
            drawEntityBatches(entityBatches, translucent);
        }
        GlStateManager._depthFunc(GL11C.GL_LESS);
    }

    private static void drawEntityBatches(List<EntityCapture.Batch> batches, boolean translucent) {
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        // bound keeps the last texture looked up, so consecutive batches sharing a texture are not
        // rebound. skip records whether that texture failed, so its following batches are dropped
        // without another lookup.
        ResourceLocation bound = null;
        boolean skip = false;
        for (EntityCapture.Batch batch : batches) {
            // Kind 1 batches draw only in the translucent pass and all other kinds only in the
            // opaque pass.
            if ((batch.kind() == EntityCapture.KIND_TRANSLUCENT) != translucent) {
                continue;
            }
            // bound starts null, so the first matching batch always triggers a lookup.
            if (!batch.texture().equals(bound)) {
                bound = batch.texture();
                skip = !bindEntityTexture(textures, batch.texture());
            }
            if (skip) {
                continue;
            }
            // Vertex count / 4 quads, times 6 indices: 40 vertices give 60 indices. Integer
            // division drops leftover vertices beyond a multiple of four, and the base vertex
            // shifts the shared pattern onto this batch.
            GL32C.glDrawElementsBaseVertex(GL11C.GL_TRIANGLES, batch.vertexCount() / 4 * 6,
                    GL11C.GL_UNSIGNED_INT, 0L, batch.firstVertex());
            drawCalls++;
            quadsDrawn += batch.vertexCount() / 4;
        }
    }

    private static boolean bindEntityTexture(TextureManager textures, ResourceLocation location) {
        // First asks with a null default; a null result means no texture is registered for this
        // location yet.
        AbstractTexture texture = textures.m_174786_(location, null);
        if (texture == null) {
            // When the resource lookup finds nothing, the texture is not loaded and the batch is
            // skipped.
            if (Minecraft.m_91087_().m_91098_().m_213713_(location).isEmpty()) {
                return false; // no such resource, so the batch is skipped
            }
            texture = textures.m_118506_(location);
        }
        // Binds to the active unit, which beginFrame set to unit 0.
        Gl.bindTexture(texture.m_117963_());
        return true;
    }

    private static void drawFar(int slice, boolean translucent) {
        if (slice < 0) {
            return;
        }
        // The far LOD gets the same logDepth and constant as the near programs and counts as one
        // draw call here.
        FarViews.draw(slice, translucent, logDepth, CubeView.NEAR);
        drawCalls++;
    }

    private static void drawTerrain(BoxTest seen, Vec3 camera, Vec3 origin, RenderRegionManager regions,
            boolean translucent) {
        // The program is bound before glUniform calls below, which apply to the current program.
        use(program);
        GlStateManager._depthFunc(GL11C.GL_LESS);

        Gl.activeTexture(GL13C.GL_TEXTURE0);
        // The block atlas is bound on unit 0 on every call, since entity batches may have left
        // another texture bound.
        Gl.bindTexture(Minecraft.m_91087_().m_91097_().m_118506_(TextureAtlas.f_118259_).m_117963_());
        GlStateManager._glBindVertexArray(vertexArray);
        // Re-binds the shared index buffer into the terrain vertex array, matching boundElements
        // below.
        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        // floor, rather than a cast, rounds negatives down: -0.5 becomes block -1, not 0.
        int originBlockX = (int) Math.floor(origin.f_82479_);
        int originBlockY = (int) Math.floor(origin.f_82480_);
        int originBlockZ = (int) Math.floor(origin.f_82481_);

        TerrainRenderPass[] passes = translucent
                ? new TerrainRenderPass[] {DefaultTerrainRenderPasses.TRANSLUCENT}
                : new TerrainRenderPass[] {DefaultTerrainRenderPasses.SOLID, DefaultTerrainRenderPasses.CUTOUT};

        // -1 forces the first region to bind its vertex buffer; boundElements starts as the index
        // buffer bound just above.
        int boundBuffer = -1;
        int boundElements = indexBuffer;
        for (TerrainRenderPass pass : passes) {
            // Sorted passes read each region's own index buffer and are not facing-culled.
            boolean sorted = pass.isSorted();
            GL20C.glUniform1i(uTranslucent, pass == DefaultTerrainRenderPasses.TRANSLUCENT ? 1 : 0);

            for (RenderRegion region : regions.getLoadedRegions()) {
                SectionRenderDataStorage storage = region.getStorage(pass);
                RenderRegion.DeviceResources resources = region.getResources();
                // Regions with no data for this pass or no device resources are skipped.
                if (storage == null || resources == null) {
                    continue;
                }
                double cx = region.getOriginX() - camera.f_82479_;
                double cy = region.getOriginY() - camera.f_82480_;
                double cz = region.getOriginZ() - camera.f_82481_;
                // A region spans 8 by 4 by 8 sections of 16 blocks, a 128 by 64 by 128 box. With
                // origin x 256 and camera x 300.5 the box runs from -44.5 to 83.5.
                if (!seen.visible(cx, cy, cz, cx + 8 * 16, cy + 4 * 16, cz + 8 * 16)) {
                    continue;
                }

                int draws = 0;
                int maxElements = 0;
                // The 256 indices cover the region's 8 by 4 by 8 sections.
                for (int index = 0; index < RenderRegion.REGION_SIZE; index++) {
                    long mesh = storage.getDataPointer(index);
                    int slices = SectionRenderDataUnsafe.getSliceMask(mesh);
                    // The slice mask has one bit per facing; 0 means the section has nothing in
                    // this pass.
                    if (slices == 0) {
                        continue;
                    }
                    int chunkX = region.getChunkX() + LocalSectionIndex.unpackX(index);
                    int chunkY = region.getChunkY() + LocalSectionIndex.unpackY(index);
                    int chunkZ = region.getChunkZ() + LocalSectionIndex.unpackZ(index);
                    // Shifting by 4 turns section coordinates into block coordinates: section -3
                    // starts at block -48.
                    double sx = (chunkX << 4) - camera.f_82479_;
                    double sy = (chunkY << 4) - camera.f_82480_;
                    double sz = (chunkZ << 4) - camera.f_82481_;
                    if (!seen.visible(sx, sy, sz, sx + 16, sy + 16, sz + 16)) {
                        continue;
                    }
                    if (!sorted) {
                        // Skip the facings that point away from the origin.
                        slices &= visibleFacings(originBlockX, originBlockY, originBlockZ,
                                chunkX, chunkY, chunkZ);
                        if (slices == 0) {
                            continue;
                        }
                    }
                    // Counts sections that passed culling, even if every remaining facing turns
                    // out to have zero elements.
                    sectionsDrawn++;
                    for (int facing = 0; facing < ModelQuadFacing.COUNT; facing++) {
                        if ((slices >> facing & 1) == 0) {
                            continue;
                        }
                        int elements = SectionRenderDataUnsafe.getElementCount(mesh, facing);
                        if (elements == 0) {
                            continue;
                        }
                        // Absolute puts fill entry draws, so the buffers' positions do not matter
                        // while filling.
                        drawCounts.put(draws, elements);
                        drawBaseVertices.put(draws, SectionRenderDataUnsafe.getVertexOffset(mesh, facing));
                        // Sorted passes read the region's own index buffer at the section's
                        // offset; the others use the shared quad pattern from its start.
                        drawOffsets.put(draws, sorted ? Integer.toUnsignedLong(
                                SectionRenderDataUnsafe.getIndexOffset(mesh, facing)) : 0L);
                        draws++;
                        // Element counts are indices, 6 per quad, so 12,000 elements are 2,000
                        // quads.
                        maxElements = Math.max(maxElements, elements);
                        quadsDrawn += elements / 6;
                    }
                }
                // A region left with no draws after culling issues no GL calls at all.
                if (draws == 0) {
                    continue;
                }

                // Re-point the vertex attributes only when the vertex buffer changes.
                int vertexBuffer = resources.getVertexBuffer().handle();
                if (vertexBuffer != boundBuffer) {
                    // Attribute pointers capture the array buffer bound when they are set, so
                    // re-pointing is needed only when the buffer changes.
                    bindVertexBuffer(vertexBuffer);
                    boundBuffer = vertexBuffer;
                }
                // The element buffer binding is vertex array state; tracking it avoids redundant
                // binds between regions.
                int elementBuffer = sorted ? resources.getIndexBuffer().handle() : indexBuffer;
                if (elementBuffer != boundElements) {
                    GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, elementBuffer);
                    boundElements = elementBuffer;
                }
                if (!sorted) {
                    // Runs only when the shared index buffer is bound, since ensureIndexCapacity
                    // uploads to whatever element buffer is bound; region index buffers are never
                    // resized here.
                    ensureIndexCapacity(maxElements / 6);
                }

                // The region's origin relative to the draw origin.
                GL20C.glUniform3f(uRegionOffset,
                        (float) (region.getOriginX() - origin.f_82479_),
                        (float) (region.getOriginY() - origin.f_82480_),
                        (float) (region.getOriginZ() - origin.f_82481_));
                // The limit sets how many draws LWJGL passes, taken from the remaining count of
                // these buffers.
                drawCounts.position(0).limit(draws);
                drawBaseVertices.position(0).limit(draws);
                drawOffsets.position(0).limit(draws);
                GL32C.glMultiDrawElementsBaseVertex(GL11C.GL_TRIANGLES, drawCounts, GL11C.GL_UNSIGNED_INT,
                        drawOffsets, drawBaseVertices);
                // Restores position 0 and full capacity for the next region.
                drawCounts.clear();
                drawBaseVertices.clear();
                drawOffsets.clear();
                drawCalls++;
            }
        }
        if (boundElements != indexBuffer) {
            GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        }
    }

    /**
     * Binds the region's vertex buffer and re-points every terrain attribute using the layouts
     * resolved by checkVertexType. vertexAttributes is null unless that check accepted the current
     * type.
     */
    private static void bindVertexBuffer(int handle) {
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, handle);
        for (int i = 0; i < ATTRIBUTE_LOCATIONS.length; i++) {
            GlVertexAttribute attribute = vertexAttributes[i];
            if (attribute.isIntType()) {
                GL30C.glVertexAttribIPointer(ATTRIBUTE_LOCATIONS[i], attribute.getCount(),
                        attribute.getFormat(), attribute.getStride(), attribute.getPointer());
            } else {
                GL20C.glVertexAttribPointer(ATTRIBUTE_LOCATIONS[i], attribute.getCount(),
                        attribute.getFormat(), attribute.isNormalized(), attribute.getStride(),
                        attribute.getPointer());
            }
        }
    }

    /** Grows the shared {@code quad0, quad1, quad2, quad2, quad3, quad0} index pattern. */
    private static void ensureIndexCapacity(int quads) {
        // The buffer never shrinks; requests within the current capacity do nothing.
        if (quads <= indexCapacityQuads) {
            return;
        }
        // Takes the largest of the request, double the current capacity and 16,384 quads. From
        // 16,384, a request for 20,000 grows to 32,768, and a first request for 100 gives 16,384.
        int capacity = Math.max(quads, Math.max(indexCapacityQuads * 2, 16384));
        // Six indices per quad: 16,384 quads need 98,304 ints.
        IntBuffer indices = MemoryUtil.memAllocInt(capacity * 6);
        try {
            for (int quad = 0; quad < capacity; quad++) {
                int v = quad * 4;
                // Quad 2 starts at vertex 8 and yields 8, 9, 10, 10, 11, 8.
                indices.put(v).put(v + 1).put(v + 2).put(v + 2).put(v + 3).put(v);
            }
            indices.flip();
            // Replaces the whole storage of the bound element buffer; callers bind indexBuffer
            // first.
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indices, GL15C.GL_STATIC_DRAW);
        } finally {
            // GL copies the data during glBufferData, so the native memory is freed right away,
            // even on failure.
            MemoryUtil.memFree(indices);
        }
        // The capacity is recorded only after the upload succeeded.
        indexCapacityQuads = capacity;
    }

    /**
     * The facings of a section that can face the given origin, with a three-block margin;
     * unassigned quads always draw.
     */
    private static int visibleFacings(int originX, int originY, int originZ,
            int chunkX, int chunkY, int chunkZ) {
        // Section corners in block coordinates are compared with the origin's block coordinates.
        int minX = chunkX << 4;
        int minY = chunkY << 4;
        int minZ = chunkZ << 4;
        // Quads without a facing are always kept.
        int planes = 1 << ModelQuadFacing.UNASSIGNED.ordinal();
        // For a section at minX 32, an origin at x 30 passes 30 > 29 and keeps POS_X, while x 29
        // drops it. NEG_X is kept for any origin below 51, so origins near or inside the section
        // keep both.
        if (originX > minX - 3) {
            planes |= 1 << ModelQuadFacing.POS_X.ordinal();
        }
        if (originY > minY - 3) {
            planes |= 1 << ModelQuadFacing.POS_Y.ordinal();
        }
        if (originZ > minZ - 3) {
            planes |= 1 << ModelQuadFacing.POS_Z.ordinal();
        }
        if (originX < minX + 16 + 3) {
            planes |= 1 << ModelQuadFacing.NEG_X.ordinal();
        }
        if (originY < minY + 16 + 3) {
            planes |= 1 << ModelQuadFacing.NEG_Y.ordinal();
        }
        if (originZ < minZ + 16 + 3) {
            planes |= 1 << ModelQuadFacing.NEG_Z.ordinal();
        }
        return planes;
    }
}
