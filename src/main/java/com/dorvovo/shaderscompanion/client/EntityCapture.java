/*
 * Captures the vertices of nearby entities and block entities into off-heap staging buffers, one
 * per usable render type, so they can be drawn into the cube view. begin must run first in each
 * collection: it resets vertex counts, advances the collection counter and prunes or clears LOD
 * copies. Then collect, collectLocalPlayer and collectBlockEntities pick candidates by distance
 * and a visibility test, sort them nearest first, and draw them through the game's dispatchers
 * with this object installed as the buffer source by a redirect. write finally packs the whole
 * quads into one target, grouped by kind. Each render type is resolved once to a texture and kind,
 * or to SKIP. Marks taken before each draw let a failing draw be rolled back.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dorvovo.shaderscompanion.ShadersCompanion;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Every RenderType a dispatcher asks for maps to a per-type Sink, or to the shared discard
 * consumer for skipped types.
 */
final class EntityCapture implements MultiBufferSource {

    /**
     * Null when the class can't be found; field() then returns null for STATE, and resolve()
     * returns SKIP for every type.
     */
    private static final Class<?> COMPOSITE_TYPE = compositeType();
    /**
     * The reflected fields are read only in resolve(). A null Field there throws
     * NullPointerException, which resolve() catches and turns into SKIP.
     */
    private static final Field STATE = field(COMPOSITE_TYPE, "f_110511_");
    private static final Field TEXTURE_STATE = field(RenderType.CompositeState.class, "f_110576_");
    private static final Field NAME = field(RenderStateShard.class, "f_110133_");
    // The dispatcher's shadow switch, restored after each capture.
    private static final Field SHOULD_RENDER_SHADOW = field(EntityRenderDispatcher.class, "f_114368_");
    /**
     * resolve() invokes this on the texture state and keeps the type only when the result is a
     * non-empty Optional holding a ResourceLocation.
     */
    private static final Method CUTOUT_TEXTURE = method(RenderStateShard.EmptyTextureStateShard.class, "m_142706_");
    /**
     * Compared by identity. Its kind of -1 matches none of the kinds 0 to 2 that write() loops
     * over.
     */
    private static final TypeInfo SKIP = new TypeInfo(null, -1);

    record TypeInfo(ResourceLocation texture, int kind) {
    }

    /**
     * firstVertex and vertexCount count vertices, not bytes, so the byte offset in the target is
     * firstVertex * STRIDE.
     */
    record Batch(ResourceLocation texture, int kind, int firstVertex, int vertexCount) {
    }

    /**
     * Per-vertex layout written by Sink.m_5752_: position floats at 0, 4 and 8, colour int at 12,
     * u and v floats at 16 and 20, light as two shorts at 24 and 26, normal bytes at 28 to 30, a
     * zero pad byte at 31, id short at 32 and emissive flag short at 34.
     */
    static final int STRIDE = 36;
    /**
     * The kind values also set the order of write()'s output: opaque ranges first, then
     * translucent, then emissive.
     */
    static final int KIND_OPAQUE = 0;
    static final int KIND_TRANSLUCENT = 1;
    static final int KIND_EMISSIVE = 2;
    /**
     * Set in every captured id, block entities included, whose id is just this bit. Written as a
     * short, 32768 becomes negative, but the bit pattern is kept.
     */
    static final int ENTITY_ID_BIT = 1 << 15;

    // Report a type once when it's first seen; set via -Dshaderscompanion.logTypes=true.
    private static final boolean LOG_TYPES = Boolean.getBoolean("shaderscompanion.logTypes");

    // Once a type has failed this many times it's left out of the cube from then on.
    private static final int MAX_FAILURES = 3;

    // Render types whose names contain any of these are never captured.
    private static final String[] SKIPPED_NAMES = {
            "glint", "shadow", "crumbling", "outline", "lightning", "energy_swirl", "leash",
            "water_mask",
    };

    /**
     * Caches every resolution, SKIP included, so resolve() runs once per type until
     * releaseSinks().
     */
    private final Map<RenderType, TypeInfo> types = new IdentityHashMap<>();
    /**
     * sinks and sinkList hold the same Sinks. Marks are indexed by position in sinkList, so
     * entries are only ever appended or all cleared together.
     */
    private final Map<RenderType, Sink> sinks = new IdentityHashMap<>();
    private final List<Sink> sinkList = new ArrayList<>();
    /**
     * Keyed by EntityType or BlockEntityType. Only fail() adds to it, and nothing in this class
     * clears it.
     */
    private final Map<Object, Integer> failures = new HashMap<>();
    private final List<Entity> candidates = new ArrayList<>();
    private final List<BlockEntity> blockCandidates = new ArrayList<>();
    /**
     * A Sink of SKIP has null data, so its endVertex returns at once. All skipped types share this
     * one instance.
     */
    private final VertexConsumer discard = new Sink(SKIP);

    /**
     * Written into every vertex at endVertex, and set for each object just before it is drawn.
     */
    private int currentId;
    /**
     * After each vertex the light resets to this, so a vertex that never sets light gets the
     * object's light.
     */
    private int currentLight;

    // LOD keeps each drawn entity's output and replays it, translated, until it's due for a
    // refresh. Keyed by entity (or block entity); cleared whenever LOD is off or the level changes.
    private final Map<Object, Kept> kept = new IdentityHashMap<>();
    /**
     * Compared by identity with the level passed to begin(). A new level drops every kept copy.
     */
    private Object keptLevel;
    /**
     * Advanced once per begin(). Kept.drawnAt and Kept.usedAt are read against it.
     */
    private int collection;
    private boolean lod;
    private boolean overflowLogged;

    // Past these sizes all sinks and cached render types are freed and start over.
    private static final int MAX_SINKS = 1024;
    /**
     * For example, 1025 sinks at the next begin() free every buffer and cache, even with few types
     * in use.
     */
    private static final int MAX_TYPES = 4096;
    // Kept copies unused for more than this many collections are dropped.
    private static final int KEEP_COLLECTIONS = 40;

    int entitiesDrawn;
    int blockEntitiesDrawn;
    int reused;
    boolean mirrorPlayerDrawn;
    /**
     * -1 can't be confused with the counts 0 and 1 that reuseOrSkip() otherwise returns.
     */
    private static final int DRAW = -1;

    // Draws just the local player, for mirror views, when it's visible in them.
    void collectLocalPlayer(Minecraft mc, Camera camera, float partialTick, BoxTest mirrorSeen) {
        mirrorPlayerDrawn = false;
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        Entity self = camera.m_90592_();
        // Returns in exactly the case where collect() would include the camera entity, so the
        // player is never drawn by both.
        if (mc.f_91073_ == null || dispatcher.f_114358_ == null || self == null
                || camera.m_90594_() || self.m_20145_() || gaveUp(self.m_6095_())) {
            return;
        }
        Vec3 origin = camera.m_90583_();
        // The box is made camera-relative and grown by 0.5 on every side before the mirror test.
        AABB box = self.m_6921_().m_82386_(-origin.f_82479_, -origin.f_82480_, -origin.f_82481_)
                .m_82400_(0.5);
        if (!mirrorSeen.visible(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_,
                box.f_82292_, box.f_82293_)) {
            return;
        }
        candidates.clear();
        candidates.add(self);
        // Forces a fresh draw that is not stored as a kept copy.
        lod = false;
        // One candidate, and a budget that the elapsed-time check always passes.
        drawCandidates(dispatcher, origin, partialTick, 1, Long.MAX_VALUE);
        // drawCandidates() adds to entitiesDrawn without resetting it, so the count is read and
        // then zeroed here to keep the mirror draw out of the main count.
        mirrorPlayerDrawn = entitiesDrawn > 0;
        entitiesDrawn = 0;
    }

    // Max refresh interval, in collections.
    private static final int MAX_REFRESH_INTERVAL = 4;
    // One more collection of waiting per this many blocks of distance.
    private static final double REFRESH_STEP_BLOCKS = 16.0;

    // Draws the visible entities within maxDistance, nearest first, at their interpolated
    // positions. Each entity draw is isolated, so a failing one is rolled back and logged, and
    // left out once it has failed MAX_FAILURES times.
    void collect(Minecraft mc, Camera camera, float partialTick, BoxTest seen, double maxDistance,
                 int maxCount, long budgetNanos) {
        entitiesDrawn = 0;
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        if (mc.f_91073_ == null || maxCount <= 0 || dispatcher.f_114358_ == null) {
            return;
        }

        Vec3 origin = camera.m_90583_();
        Entity self = camera.m_90592_();
        double maxDistanceSq = maxDistance * maxDistance;
        candidates.clear();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            // The camera entity is included only when camera.m_90594_() is true.
            if (entity.m_20145_() || gaveUp(entity.m_6095_())
                    || (entity == self && !camera.m_90594_())) {
                continue;
            }
            // Interpolates between the previous and current position. With partialTick 0.25, a
            // previous x of 10 and a current x of 14, the result is 11, before the camera x is
            // subtracted.
            double dx = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) - origin.f_82479_;
            double dy = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) - origin.f_82480_;
            double dz = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) - origin.f_82481_;
            // Compares squared distances, so no square root is taken per entity.
            if (dx * dx + dy * dy + dz * dz > maxDistanceSq) {
                continue;
            }
            AABB box = entity.m_6921_().m_82386_(-origin.f_82479_, -origin.f_82480_, -origin.f_82481_)
                    .m_82400_(0.5);
            if (seen.visible(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_,
                    box.f_82292_, box.f_82293_)) {
                candidates.add(entity);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        // Nearest first, so the count and time budget go to them.
        candidates.sort((a, b) -> Double.compare(a.m_20238_(origin), b.m_20238_(origin)));
        drawCandidates(dispatcher, origin, partialTick, maxCount, budgetNanos);
    }

    private void drawCandidates(EntityRenderDispatcher dispatcher, Vec3 origin, float partialTick,
                                int maxCount, long budgetNanos) {
        // May be null; idOf() then gives every entity id 0.
        Object2IntFunction<NamespacedId> entityIds = WorldRenderingSettings.INSTANCE.getEntityIds();
        boolean shadows = readShadowSetting(dispatcher);
        // Shadows are switched off for the capture, and the saved setting is put back in the
        // finally block even if the loop throws.
        dispatcher.m_114468_(false);
        long start = System.nanoTime();
        // Closing the redirect at the end of the try block ends the capture routing.
        try (CaptureBufferSource.Redirect redirect = CaptureBufferSource.redirect(this)) {
            PoseStack poseStack = new PoseStack();
            // Candidates past maxCount are never considered, not even for replay.
            int count = Math.min(maxCount, candidates.size());
            for (int i = 0; i < count; i++) {
                Entity entity = candidates.get(i);
                double dx = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) - origin.f_82479_;
                double dy = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) - origin.f_82480_;
                double dz = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) - origin.f_82481_;
                // Over budget, an entity can still serve a stale kept copy instead of being
                // drawn fresh.
                int left = reuseOrSkip(entity, dx, dy, dz, System.nanoTime() - start < budgetNanos);
                if (left != DRAW) {
                    entitiesDrawn += left;
                    continue;
                }
                float yaw = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
                currentId = ENTITY_ID_BIT | idOf(entityIds, entity);
                // The sink sizes are taken before the draw so that fail() can cut back exactly
                // this entity's vertices.
                int[] marks = markSinks();
                try {
                    currentLight = dispatcher.m_114394_(entity, partialTick);
                    dispatcher.m_114384_(entity, dx, dy, dz, yaw, partialTick, poseStack, this, currentLight);
                    entitiesDrawn++;
                    // A copy is kept only after a draw that didn't throw.
                    keep(entity, marks, dx, dy, dz);
                } catch (Throwable t) {
                    fail(marks, entity.m_6095_(), String.valueOf(EntityType.m_20613_(entity.m_6095_())), t);
                    // A throw can leave pushed entries on the pose stack, so a new one is used for
                    // the entities after it.
                    poseStack = new PoseStack();
                }
            }
        } finally {
            dispatcher.m_114468_(shadows);
        }
    }

    void begin(Object level, boolean lod) {
        this.lod = lod;
        // Checked before anything else, so the release happens between collections and never in
        // the middle of a draw.
        if (sinkList.size() > MAX_SINKS || types.size() > MAX_TYPES) {
            // Release everything; the next draws re-create only the sinks in use.
            if (!overflowLogged) {
                overflowLogged = true;
                ShadersCompanion.LOGGER.warn("Shaders Companion: entities used {} render types ({} with vertices); their memory is freed and starts over (logged once)",
                        types.size(), sinkList.size());
            }
            releaseSinks();
        }
        // With LOD off, kept copies are dropped on every begin(), so no memory stays held by them.
        if (!lod || level != keptLevel) {
            kept.clear();
            keptLevel = level;
        }
        // Counts go back to 0, but the buffers and their sizes are kept for reuse.
        for (Sink sink : sinkList) {
            sink.vertices = 0;
        }
        entitiesDrawn = 0;
        blockEntitiesDrawn = 0;
        reused = 0;
        mirrorPlayerDrawn = false;
        collection++;
        // Runs every KEEP_COLLECTIONS collections. At collection 80, an entry last used at 30 (age
        // 50) is removed, while one used at 45 (age 35) stays.
        if (collection % KEEP_COLLECTIONS == 0) {
            kept.values().removeIf(entry -> collection - entry.usedAt > KEEP_COLLECTIONS);
        }
    }

    private void releaseSinks() {
        for (Sink sink : sinkList) {
            // Frees each off-heap buffer. kept is cleared below as well, because Kept entries hold
            // references to these Sinks.
            org.lwjgl.system.MemoryUtil.memFree(sink.data);
            sink.data = null;
        }
        sinkList.clear();
        sinks.clear();
        types.clear();
        kept.clear();
    }

    int sinkCount() {
        return sinkList.size();
    }

    long sinkBytes() {
        long bytes = 0;
        for (Sink sink : sinkList) {
            // Counts allocated capacity, not the vertices written.
            bytes += sink.data.capacity();
        }
        return bytes;
    }

    void forget() {
        releaseSinks();
        // Clearing keptLevel makes the next begin() drop kept copies even for the same level.
        keptLevel = null;
        candidates.clear();
        blockCandidates.clear();
    }

    // Collections to wait between refreshes for an object at this (camera-relative) distance.
    static int refreshInterval(double distanceSq) {
        // For a distance of 40 the result is 1 + 2 = 3. For 100 it is 1 + 6 = 7, capped to 4. At
        // the camera it is 1.
        return Math.min(MAX_REFRESH_INTERVAL, 1 + (int) (Math.sqrt(distanceSq) / REFRESH_STEP_BLOCKS));
    }

    // DRAW: draw fresh. Otherwise the count to add: 1 after replaying the kept copy, 0 when
    // over budget with nothing kept.
    private int reuseOrSkip(Object key, double dx, double dy, double dz, boolean inBudget) {
        // No lookup is made when LOD is off, so every candidate within budget draws fresh.
        Kept entry = lod ? kept.get(key) : null;
        if (entry == null) {
            return inBudget ? DRAW : 0;
        }
        // With interval 3, drawnAt 10 and collection 12, the age is 2, so the entry is due only if
        // the phase term hits 0. Math.floorMod keeps that term non-negative even when the sum
        // overflows.
        int interval = refreshInterval(dx * dx + dy * dy + dz * dz);
        // Phase-staggered: objects get out of step, so the draw collections spread out instead
        // of all landing on the same one.
        boolean due = collection - entry.drawnAt >= interval
                || Math.floorMod(collection + System.identityHashCode(key), interval) == 0;
        // A due entry that is over budget is still replayed rather than dropped, so it keeps
        // showing until there is time to redraw it.
        if (due && inBudget) {
            return DRAW;
        }
        entry.usedAt = collection;
        // Shifts by the object's movement since it was drawn. Drawn at dx 5 and now at dx 4.5,
        // every vertex moves by -0.5 in x.
        entry.copyTo((float) (dx - entry.x), (float) (dy - entry.y), (float) (dz - entry.z));
        reused++;
        return 1;
    }

    private void keep(Object key, int[] marks, double dx, double dy, double dz) {
        if (!lod) {
            return;
        }
        // An existing entry is reused, so copyFrom() can keep its arrays.
        Kept entry = kept.computeIfAbsent(key, k -> new Kept());
        entry.drawnAt = collection;
        entry.usedAt = collection;
        entry.x = dx;
        entry.y = dy;
        entry.z = dz;
        entry.copyFrom(sinkList, marks);
    }

    // Block entities from the visible sections of the given regions, with the same budget, sort
    // and LOD reuse as entities.
    void collectBlockEntities(Minecraft mc, Camera camera, float partialTick, BoxTest seen,
                              Iterable<RenderRegion> regions, double maxDistance, int maxCount,
                              long budgetNanos) {
        BlockEntityRenderDispatcher dispatcher = mc.m_167982_();
        if (mc.f_91073_ == null || maxCount <= 0 || dispatcher.f_112249_ == null) {
            return;
        }

        Vec3 origin = camera.m_90583_();
        double maxDistanceSq = maxDistance * maxDistance;
        blockCandidates.clear();
        for (RenderRegion region : regions) {
            double rx = region.getOriginX() - origin.f_82479_;
            double ry = region.getOriginY() - origin.f_82480_;
            double rz = region.getOriginZ() - origin.f_82481_;
            // Each region is tested as a box 128 by 64 by 128 blocks from its origin: first the
            // distance, then visibility.
            if (CubeView.nearestDistanceSq(rx, ry, rz, rx + 128, ry + 64, rz + 128) > maxDistanceSq
                    || !seen.visible(rx, ry, rz, rx + 128, ry + 64, rz + 128)) {
                continue;
            }
            // Sections are read by index 0 to 255, and empty slots are skipped.
            for (int index = 0; index < RenderRegion.REGION_SIZE; index++) {
                RenderSection section = region.getSection(index);
                if (section == null) {
                    continue;
                }
                // Chunk coordinates are shifted by 4 to get block coordinates. The box passed has
                // zero height at y 0, and addBlockEntities() then applies the full three-axis
                // distance.
                double sx = (section.getChunkX() << 4) - origin.f_82479_;
                double sz = (section.getChunkZ() << 4) - origin.f_82481_;
                if (CubeView.nearestDistanceSq(sx, 0, sz, sx + 16, 0, sz + 16) > maxDistanceSq) {
                    continue;
                }
                addBlockEntities(section.getCulledBlockEntities(), origin, seen, maxDistanceSq);
                addBlockEntities(section.getGlobalBlockEntities(), origin, seen, maxDistanceSq);
            }
        }
        if (blockCandidates.isEmpty()) {
            return;
        }
        // Sorted by block position against the camera origin, so the count and budget go to the
        // nearest.
        blockCandidates.sort((a, b) -> Double.compare(a.m_58899_().m_203193_(origin), b.m_58899_().m_203193_(origin)));
        long start = System.nanoTime();
        PoseStack poseStack = new PoseStack();
        int count = Math.min(maxCount, blockCandidates.size());
        try (CaptureBufferSource.Redirect redirect = CaptureBufferSource.redirect(this)) {
            for (int i = 0; i < count; i++) {
                BlockEntity blockEntity = blockCandidates.get(i);
                // Offsets go to the block's minimum corner, not its centre, and are the
                // translation applied to the pose stack.
                double dx = blockEntity.m_58899_().m_123341_() - origin.f_82479_;
                double dy = blockEntity.m_58899_().m_123342_() - origin.f_82480_;
                double dz = blockEntity.m_58899_().m_123343_() - origin.f_82481_;
                int left = reuseOrSkip(blockEntity, dx, dy, dz, System.nanoTime() - start < budgetNanos);
                if (left != DRAW) {
                    blockEntitiesDrawn += left;
                    continue;
                }
                // Block entities carry only the flag bit, with no shader-pack id.
                currentId = ENTITY_ID_BIT;
                // Full-bright packed light.
                currentLight = 15728880;
                int[] marks = markSinks();
                try {
                    // Push and pop wrap the translation so it doesn't build up across block
                    // entities.
                    poseStack.m_85836_();
                    poseStack.m_85837_(dx, dy, dz);
                    dispatcher.m_112267_(blockEntity, partialTick, poseStack, this);
                    poseStack.m_85849_();
                    blockEntitiesDrawn++;
                    keep(blockEntity, marks, dx, dy, dz);
                } catch (Throwable t) {
                    fail(marks, blockEntity.m_58903_(),
                            "block entity " + BlockEntityType.m_58954_(blockEntity.m_58903_()), t);
                    // Also recovers from the push that had no matching pop.
                    poseStack = new PoseStack();
                }
            }
        }
    }

    private void addBlockEntities(BlockEntity[] blockEntities, Vec3 origin, BoxTest seen,
                                  double maxDistanceSq) {
        if (blockEntities == null) {
            return;
        }
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity == null || blockEntity.m_58901_() || gaveUp(blockEntity.m_58903_())) {
                continue;
            }
            double dx = blockEntity.m_58899_().m_123341_() - origin.f_82479_;
            double dy = blockEntity.m_58899_().m_123342_() - origin.f_82480_;
            double dz = blockEntity.m_58899_().m_123343_() - origin.f_82481_;
            // The distance is measured to the block's centre, 0.5 in from the corner on each axis.
            double distanceSq = (dx + 0.5) * (dx + 0.5) + (dy + 0.5) * (dy + 0.5) + (dz + 0.5) * (dz + 0.5);
            // The visibility box runs from one block below the corner to two above, which pads the
            // unit block by a block on every side.
            if (distanceSq > maxDistanceSq || !seen.visible(dx - 1, dy - 1, dz - 1, dx + 2, dy + 2, dz + 2)) {
                continue;
            }
            blockCandidates.add(blockEntity);
        }
    }

    private boolean gaveUp(Object type) {
        // The isEmpty check skips the map lookup while nothing has failed yet.
        return !failures.isEmpty() && failures.getOrDefault(type, 0) >= MAX_FAILURES;
    }

    // Logged on the first failure and when the type is left out.
    private void fail(int[] marks, Object type, String name, Throwable t) {
        rollBack(marks);
        // After MAX_FAILURES failures, gaveUp() filters the type out at the candidate stage, so it
        // is not drawn again.
        int failed = failures.merge(type, 1, Integer::sum);
        if (failed == 1 || failed == MAX_FAILURES) {
            ShadersCompanion.LOGGER.warn("Shaders Companion: drawing {} into the cube failed{}",
                    name, failed == MAX_FAILURES ? "; leaving it out from now on" : "", t);
        }
    }

    private int[] markSinks() {
        // Sinks created during the coming draw lie past marks.length, and rollBack() and
        // copyFrom() treat their start as 0.
        int[] marks = new int[sinkList.size()];
        for (int i = 0; i < marks.length; i++) {
            marks[i] = sinkList.get(i).vertices;
        }
        return marks;
    }

    private void rollBack(int[] marks) {
        for (int i = 0; i < sinkList.size(); i++) {
            Sink sink = sinkList.get(i);
            // Cuts each sink back to its mark and empties sinks created since then.
            sink.vertices = i < marks.length ? marks[i] : 0;
            sink.discardPartialVertex();
        }
    }

    int vertexCount() {
        int total = 0;
        for (Sink sink : sinkList) {
            // Only whole quads count. A sink with 10 vertices contributes 8.
            total += sink.vertices - sink.vertices % 4;
        }
        return total;
    }

    // Copies every sink into one staging buffer, grouped by kind (opaque, translucent,
    // emissive) so each is a contiguous vertex range. Only whole quads are kept.
    List<Batch> write(ByteBuffer target) {
        // target must hold at least vertexCount() * STRIDE bytes. No bound is checked here.
        List<Batch> batches = new ArrayList<>();
        int vertex = 0;
        // Looping kinds on the outside makes each kind's ranges contiguous. An opaque sink with 8
        // and a translucent one with 4 give batches at vertices 0 and 8.
        for (int kind = 0; kind <= KIND_EMISSIVE; kind++) {
            for (Sink sink : sinkList) {
                // Trailing vertices from an unfinished quad are left out, the same way
                // vertexCount() does.
                int count = sink.vertices - sink.vertices % 4;
                if (count == 0 || sink.info.kind != kind) {
                    continue;
                }
                org.lwjgl.system.MemoryUtil.memCopy(
                        org.lwjgl.system.MemoryUtil.memAddress(sink.data),
                        org.lwjgl.system.MemoryUtil.memAddress(target) + vertex * (long) STRIDE,
                        count * (long) STRIDE);
                batches.add(new Batch(sink.info.texture, kind, vertex, count));
                vertex += count;
            }
        }
        return batches;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        Sink sink = sinks.get(type);
        if (sink != null) {
            return sink;
        }
        TypeInfo info = types.get(type);
        if (info == null) {
            // Resolved once and cached, so a type left out is never looked at again until the
            // caches are released.
            info = resolve(type);
            types.put(type, info);
            if (LOG_TYPES) {
                ShadersCompanion.LOGGER.info("Shaders Companion: render type {} {}",
                        type, info == SKIP ? "left out" : "kept");
            }
        }
        if (info == SKIP) {
            // Skipped types never get a Sink of their own or a place in sinkList.
            return discard;
        }
        sink = new Sink(info);
        sinks.put(type, sink);
        sinkList.add(sink);
        return sink;
    }

    // The shader pack's entity id, biased by one so 0 means none, and clamped to 14 bits.
    private static int idOf(Object2IntFunction<NamespacedId> entityIds, Entity entity) {
        if (entityIds == null) {
            return 0;
        }
        int id = entityIds.applyAsInt(Materials.namespacedId(
                BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())));
        // -1 becomes 0, 5 becomes 6, and 20000 is clamped to 16383. OR'd with ENTITY_ID_BIT, id 6
        // becomes 32774.
        return id < 0 ? 0 : Math.min(id + 1, 0x3FFF);
    }

    private static TypeInfo resolve(RenderType type) {
        try {
            // Only quad geometry in this one vertex format, from the composite render type class,
            // is considered.
            if (type.m_110508_() == DefaultVertexFormat.f_85812_
                    && type.m_173186_() == VertexFormat.Mode.QUADS
                    && COMPOSITE_TYPE != null && COMPOSITE_TYPE.isInstance(type)) {
                // Skip names are checked before the texture, so a listed name wins even when a
                // texture is present.
                String name = String.valueOf(NAME.get(type));
                for (String skipped : SKIPPED_NAMES) {
                    if (name.contains(skipped)) {
                        return SKIP;
                    }
                }
                Object textureState = TEXTURE_STATE.get(STATE.get(type));
                // With no texture state the result is null, which fails the Optional check and
                // gives SKIP.
                Object texture = textureState == null ? null : CUTOUT_TEXTURE.invoke(textureState);
                if (texture instanceof Optional<?> optional
                        && !optional.isEmpty()
                        && optional.get() instanceof ResourceLocation location) {
                    // Emissive names are checked first, so a name containing both translucent and
                    // emissive becomes KIND_EMISSIVE.
                    int kind = name.contains("eyes") || name.contains("emissive")
                            ? KIND_EMISSIVE
                            : name.contains("translucent") ? KIND_TRANSLUCENT : KIND_OPAQUE;
                    return new TypeInfo(location, kind);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return SKIP;
    }

    private static boolean readShadowSetting(EntityRenderDispatcher dispatcher) {
        try {
            // Without the field the setting reads as true, so shadows are switched back on after
            // the capture.
            return SHOULD_RENDER_SHADOW == null || SHOULD_RENDER_SHADOW.getBoolean(dispatcher);
        } catch (IllegalAccessException e) {
            return true;
        }
    }

    private static Class<?> compositeType() {
        try {
            // Loaded by name because this nested class is referenced only here.
            return Class.forName("net.minecraft.client.renderer.RenderType$CompositeRenderType");
        } catch (ClassNotFoundException e) {
            ShadersCompanion.LOGGER.warn("Shaders Companion: RenderType$CompositeRenderType not found; entities won't be drawn");
            return null;
        }
    }

    /**
     * A null owner gives a null field, so one missing class does not also log a missing field.
     */
    private static Field field(Class<?> owner, String srgName) {
        if (owner == null) {
            return null;
        }
        try {
            return ObfuscationReflectionHelper.findField(owner, srgName);
        } catch (RuntimeException e) {
            ShadersCompanion.LOGGER.warn("Shaders Companion: field {} not found in {}", srgName, owner.getName());
            return null;
        }
    }

    /**
     * Every caller passes a class literal, so the owner is never null here.
     */
    private static Method method(Class<?> owner, String srgName) {
        try {
            return ObfuscationReflectionHelper.findMethod(owner, srgName);
        } catch (RuntimeException e) {
            ShadersCompanion.LOGGER.warn("Shaders Companion: method {} not found in {}", srgName, owner.getName());
            return null;
        }
    }

    // A drawn entity's output plus where and when it was drawn, so it can be replayed
    // translated until it's due for a refresh. Its arrays are reused across refreshes.
    private static final class Kept {
        /**
         * drawnAt is the collection of the last fresh draw, used for the refresh interval. usedAt
         * is the last draw or replay, used for pruning.
         */
        int drawnAt;
        int usedAt;
        /**
         * The camera-relative position at the draw, read by copyTo() to work out the shift.
         */
        double x;
        double y;
        double z;
        private Sink[] sinks = new Sink[0];
        private int[] counts = new int[0];
        private int[] data = new int[0];
        /**
         * The number of sinks that got vertices in the last draw. Entries past it in the arrays
         * are left over and ignored.
         */
        private int parts;

        void copyFrom(List<Sink> sinkList, int[] marks) {
            int total = 0;
            int parts = 0;
            for (int i = 0; i < sinkList.size(); i++) {
                // The first pass only sizes the copy, so the arrays grow at most once and are
                // never shrunk.
                int added = sinkList.get(i).vertices - (i < marks.length ? marks[i] : 0);
                if (added > 0) {
                    total += added;
                    parts++;
                }
            }
            if (sinks.length < parts) {
                sinks = new Sink[parts];
                counts = new int[parts];
            }
            // Nine ints per vertex, so 12 vertices need 108.
            if (data.length < total * INTS_PER_VERTEX) {
                data = new int[total * INTS_PER_VERTEX];
            }
            this.parts = 0;
            int at = 0;
            for (int i = 0; i < sinkList.size(); i++) {
                Sink sink = sinkList.get(i);
                int from = i < marks.length ? marks[i] : 0;
                int added = sink.vertices - from;
                if (added <= 0) {
                    continue;
                }
                sinks[this.parts] = sink;
                counts[this.parts] = added;
                this.parts++;
                int ints = added * INTS_PER_VERTEX;
                // Copies the raw bytes of the vertices this draw added, from the mark to the
                // sink's current end.
                org.lwjgl.system.MemoryUtil.memIntBuffer(
                        org.lwjgl.system.MemoryUtil.memAddress(sink.data) + from * (long) STRIDE, ints)
                        .get(data, at, ints);
                at += ints;
            }
        }

        void copyTo(float dx, float dy, float dz) {
            int at = 0;
            for (int part = 0; part < parts; part++) {
                Sink sink = sinks[part];
                int count = counts[part];
                int ints = count * INTS_PER_VERTEX;
                // reserve() may move the buffer, so the address is taken after it.
                sink.reserve(count);
                long address = org.lwjgl.system.MemoryUtil.memAddress(sink.data) + sink.vertices * (long) STRIDE;
                // Copies the whole vertices first; the loop below then rewrites only the three
                // position floats with the shift added.
                org.lwjgl.system.MemoryUtil.memIntBuffer(address, ints).put(data, at, ints);
                for (int v = 0; v < count; v++, address += STRIDE) {
                    org.lwjgl.system.MemoryUtil.memPutFloat(address, Float.intBitsToFloat(data[at]) + dx);
                    org.lwjgl.system.MemoryUtil.memPutFloat(address + 4, Float.intBitsToFloat(data[at + 1]) + dy);
                    org.lwjgl.system.MemoryUtil.memPutFloat(address + 8, Float.intBitsToFloat(data[at + 2]) + dz);
                    at += INTS_PER_VERTEX;
                }
                // The replayed vertices go after any vertices already in the sink during this
                // collection.
                sink.vertices += count;
            }
        }
    }

    /**
     * 36 / 4 = 9 ints per vertex.
     */
    private static final int INTS_PER_VERTEX = STRIDE / 4;

    // A VertexConsumer that stages its vertices in a reused off-heap buffer already in the
    // 36-byte layout, so flushing is a straight memory copy. Per-vertex state is held in fields
    // and written out on endVertex.
    private final class Sink implements VertexConsumer {
        final TypeInfo info;
        ByteBuffer data;
        int vertices;

        private float x;
        private float y;
        private float z;
        private float u;
        private float v;
        /**
         * Stays white until a colour or default colour is set.
         */
        private int color = 0xFFFFFFFF;
        private int light;
        private float nx;
        /**
         * Stays pointing along positive y until a normal is given.
         */
        private float ny = 1f;
        private float nz;
        private boolean defaultColorSet;
        private int defaultColor = 0xFFFFFFFF;

        Sink(TypeInfo info) {
            this.info = info;
            // Skipped types ride the shared discard consumer and never allocate.
            data = info == SKIP ? null : org.lwjgl.system.MemoryUtil.memAlloc(1024 * STRIDE);
        }

        // Resets the colour a half-written vertex may have left behind.
        void discardPartialVertex() {
            // Called during rollback, so the next draw doesn't inherit a colour from a vertex that
            // was cut.
            color = defaultColorSet ? defaultColor : 0xFFFFFFFF;
        }

        // Grows the buffer by doubling until more vertices fit.
        void reserve(int more) {
            // The sum is widened to long before multiplying, so it can't overflow int.
            long needed = (long) (vertices + more) * STRIDE;
            if (needed > data.capacity()) {
                int capacity = data.capacity();
                while (capacity < needed) {
                    // From 36864 bytes with 1024 vertices stored, one more vertex needs 36900
                    // bytes, so the capacity doubles to 73728.
                    capacity *= 2;
                }
                data = org.lwjgl.system.MemoryUtil.memRealloc(data, capacity);
            }
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Red goes in the low byte and alpha in the high byte. Red 255 and alpha 128 give
            // 0x800000FF.
            color = (r & 0xFF) | (g & 0xFF) << 8 | (b & 0xFF) << 16 | (a & 0xFF) << 24;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            // These two ints are ignored, and no field in the layout stores them.
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            // The first value goes in the low 16 bits and the second in the high 16, matching the
            // two shorts written at endVertex.
            light = (u & 0xFFFF) | (v & 0xFFFF) << 16;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        @Override
        public void m_5752_() {
            // Only the discard consumer has null data, so skipped types store nothing here.
            if (data == null) {
                return;
            }
            // reserve() may move the buffer, so the address is taken after it.
            reserve(1);
            long address = org.lwjgl.system.MemoryUtil.memAddress(data) + vertices * (long) STRIDE;
            org.lwjgl.system.MemoryUtil.memPutFloat(address, x);
            org.lwjgl.system.MemoryUtil.memPutFloat(address + 4, y);
            org.lwjgl.system.MemoryUtil.memPutFloat(address + 8, z);
            org.lwjgl.system.MemoryUtil.memPutInt(address + 12, color);
            org.lwjgl.system.MemoryUtil.memPutFloat(address + 16, u);
            org.lwjgl.system.MemoryUtil.memPutFloat(address + 20, v);
            // Emissive types always store the same full-bright value used for block entities,
            // whatever light was set.
            int lightValue = info.kind == KIND_EMISSIVE ? 15728880 : light;
            org.lwjgl.system.MemoryUtil.memPutShort(address + 24, (short) (lightValue & 0xFFFF));
            org.lwjgl.system.MemoryUtil.memPutShort(address + 26, (short) (lightValue >>> 16));
            org.lwjgl.system.MemoryUtil.memPutByte(address + 28, normalByte(nx));
            org.lwjgl.system.MemoryUtil.memPutByte(address + 29, normalByte(ny));
            org.lwjgl.system.MemoryUtil.memPutByte(address + 30, normalByte(nz));
            org.lwjgl.system.MemoryUtil.memPutByte(address + 31, (byte) 0);
            // The short at offset 32 holds the low 16 bits of currentId, including ENTITY_ID_BIT.
            org.lwjgl.system.MemoryUtil.memPutShort(address + 32, (short) currentId);
            org.lwjgl.system.MemoryUtil.memPutShort(address + 34, (short) (info.kind == KIND_EMISSIVE ? 1 : 0));
            vertices++;
            // Colour and light reset after each vertex, so one vertex's values never carry into
            // the next.
            color = defaultColorSet ? defaultColor : 0xFFFFFFFF;
            light = currentLight;
        }

        private static byte normalByte(float normal) {
            // The normal is clamped to -1..1 and then scaled. 0.5 becomes round(63.5) = 64, and 1
            // becomes 127.
            return (byte) Math.round(Mth.m_14036_(normal, -1f, 1f) * 127f);
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            // While a default colour is set, it is what each vertex's colour resets to.
            defaultColorSet = true;
            defaultColor = (r & 0xFF) | (g & 0xFF) << 8 | (b & 0xFF) << 16 | (a & 0xFF) << 24;
            color = defaultColor;
        }

        @Override
        public void m_141991_() {
            // After this, vertices that set no colour go back to white.
            defaultColorSet = false;
            defaultColor = 0xFFFFFFFF;
        }
    }
}
