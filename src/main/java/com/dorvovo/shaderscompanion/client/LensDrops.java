/*
 * Simulates water drops on the camera lens and packs them into a float texture each frame. spawn
 * resets the field and seeds drops through add. frame, called once per rendered frame, turns the
 * camera's turn and travel since the last sample into smoothed air and a jolt. It then advances
 * the field in up to four sub-steps of step, which moves, beads and removes drops, lays and ages
 * trail segments in a ring buffer, and ends with merge. upload then writes every live drop and
 * trail, with per-tile culling lists, into data and sends it in one texture upload. All state is
 * static and shared by these methods.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

/**
 * Lens drops: water that sticks to the lens. Each drop is held in place until the air force from the
 * camera's motion plus gravity beats its hold; then it slides, rubs against the glass, leaves a
 * fading trail, sheds small beads behind it and merges with the drops it runs into. A hard jolt
 * tears a drop off the glass.
 *
 * The whole field is packed as rows of one RGBA32F texture, starting at {@link #FIRST_ROW}: the drops,
 * the trail segments and a culling grid binning them per screen tile.
 *
 * Positions are on an aspect-correct plane (x in [0, aspect], y in [0, 1]), radii and velocities in
 * the same screen-height units. All on the render thread: stepped in frame(), uploaded in upload().
 */
final class LensDrops {

    /**
     * Also sets the texture row width: each data row is MAX_DROPS texels of four floats, so one
     * drop fits per texel in each of the two drop rows.
     */
    static final int MAX_DROPS = 256;
    /**
     * Trails need MAX_TRAILS / MAX_DROPS rows for endpoints and as many again for widths; with 512
     * and 256 that is 2 + 2 rows.
     */
    static final int MAX_TRAILS = 512;
    /** Screen tiles binning the drops and trails for culling; each tile holds up to PER_TILE entries. */
    static final int GRID_W = 48;
    static final int GRID_H = 27;
    /**
     * 48 × 27 tiles × 16 entries = 20736 floats, which at 1024 floats per row needs 21 rows, the
     * last only a quarter full.
     */
    static final int PER_TILE = 16;
    /** First texel row of the drop data in the target texture. */
    static final int FIRST_ROW = 5;
    static final int ROWS = 27;      // 2 drop rows, 4 trail rows, 21 culling-grid rows
    private static final int TRAIL_ROW = FIRST_ROW + 2;
    /**
     * Works out to row 11: drops in rows 5–6, trail endpoints in 7–8, trail widths in 9–10, grid
     * from 11 on.
     */
    private static final int GRID_ROW = TRAIL_ROW + 2 * (MAX_TRAILS / MAX_DROPS);

    /** Reference drop radius, in screen heights. */
    private static final float UNIT = 0.03f;
    /**
     * In screen heights per second squared, before it is projected onto the screen's vertical in
     * step.
     */
    private static final float GRAVITY = 1.0f;
    /** Base cohesion of a drop. */
    private static final float HOLD = 0.9f;
    /** Jolt above which a drop tears off the glass. */
    private static final float TEAR = 14.0f;
    /** Drag of the air moving past the lens relative to a drop. */
    private static final float AIR = 0.08f;
    /** How strongly camera translation moves the air across the screen. */
    private static final float AIR_MOVE = 0.12f;
    /** Spread of forward motion outward from the screen center. */
    private static final float AIR_FORWARD = 0.15f;
    /** How much a change of the air force kicks the drops. */
    private static final float JOLT = 0.08f;
    /** Time constant of the air-force smoothing, in seconds. */
    private static final float AIR_SMOOTHING = 0.06f;
    /** Radius lost per unit of travel. */
    private static final float LOSS = 0.6f;

    private static final Random random = new Random();

    // Drops: center, radius, velocity, hold factor, seed, moving flag, distance travelled,
    // start of the current trail segment and the distance left until the next bead.
    private static int count;
    /**
     * Parallel arrays indexed by drop slot; only slots below count are live, and remove keeps them
     * packed by moving the last drop into the gap.
     */
    private static final float[] x = new float[MAX_DROPS], y = new float[MAX_DROPS],
            r = new float[MAX_DROPS], vx = new float[MAX_DROPS], vy = new float[MAX_DROPS],
            hold = new float[MAX_DROPS], seed = new float[MAX_DROPS];
    private static final boolean[] moving = new boolean[MAX_DROPS];
    private static final float[] path = new float[MAX_DROPS], trailX = new float[MAX_DROPS],
            trailY = new float[MAX_DROPS], toBead = new float[MAX_DROPS];
    // age: seconds on the lens, dryAt: the age at which it is gone, torn: -1 while attached, else seconds torn.
    private static final float[] age = new float[MAX_DROPS], dryAt = new float[MAX_DROPS],
            torn = new float[MAX_DROPS];

    // The trails: a ring buffer of segments, each aging out on its own.
    private static int trails, trailHead;
    /**
     * Per segment: both endpoints, the width at each end, age, lifetime and the patch seed passed
     * through to the texture.
     */
    private static final float[] tx0 = new float[MAX_TRAILS], ty0 = new float[MAX_TRAILS],
            tx1 = new float[MAX_TRAILS], ty1 = new float[MAX_TRAILS],
            tw0 = new float[MAX_TRAILS], tw1 = new float[MAX_TRAILS],
            tage = new float[MAX_TRAILS], tlife = new float[MAX_TRAILS], tseed = new float[MAX_TRAILS];

    /**
     * Square root of the spawn viscosity; scales cohesion, damping and lifetime of every drop,
     * beads included, until the next spawn.
     */
    private static float thick = 1.0f;
    /**
     * Set per spawn; makes add use the shorter, size-independent lifetime.
     */
    private static boolean molten;
    /**
     * lastYaw starts as NaN so the first frame counts as stale.
     */
    private static float aspect = 16f / 9f, lastYaw = Float.NaN, lastPitch;
    private static Vec3 lastPosition;
    private static long lastNanos;
    private static float airX;
    private static float airY;
    private static float airForward;
    /**
     * Starts true, so nothing is uploaded before the first drop appears.
     */
    private static boolean uploadedEmpty = true;
    private static FloatBuffer rows;
    /**
     * CPU copy of all ROWS rows, zeroed on each upload so unused drop and trail slots and grid
     * entries read as zero.
     */
    private static final float[] data = new float[ROWS * MAX_DROPS * 4];
    /**
     * Fill count per tile for the current upload.
     */
    private static final int[] perTile = new int[GRID_W * GRID_H];

    private LensDrops() {
    }

    /**
     * A fresh spray: mostly small drops, a few bigger ones; the bigger ones may start sliding down a
     * little. Thicker liquids make bigger, longer-lasting drops.
     */
    static void spawn(float viscosity, float heat, float stayed, float amount, float size) {
        clear();
        // The floor of 0.05 keeps thick at about 0.22 or more, so the later divisions by thick
        // never see zero.
        thick = (float) Math.sqrt(Math.max(viscosity, 0.05f));
        molten = heat >= 900.0f;
        final float sizeScale = Mth.m_14036_(0.85f + 0.2f * (float) (Math.log(thick * thick + 1.0) / Math.log(2.0)), 0.6f, 1.6f) * size;
        // Never more than 128 drops per spray, half of MAX_DROPS, which leaves slots for beads.
        final int wanted = Math.min(128, Math.round(70.0f * amount * Mth.m_14036_(stayed / 0.8f, 0.3f, 1.0f)));
        for (int i = 0; i < wanted; i++) {
            final float u = random.nextFloat();
            // Raising u to 2.2 crowds the values toward zero, so most drops come out small and
            // only u near 1 gives big ones.
            final float radius = Mth.m_14179_((float) Math.pow(u, 2.2), 0.006f, 0.042f) * sizeScale;
            final int index = add(random.nextFloat() * aspect, random.nextFloat(), radius);
            if (index >= 0) {
                // Only large u gives a real downward start; step zeroes it on the first step
                // unless the drop's push already beats its hold.
                vy[index] = -0.25f * u * u * random.nextFloat() / thick;
            }
        }
    }

    /**
     * Only the counts are reset; stale array values are overwritten by add and addTrail before
     * they are read.
     */
    static void clear() {
        count = 0;
        trails = 0;
        trailHead = 0;
    }

    static int drops() {
        return count;
    }

    static int trails() {
        return trails;
    }

    /**
     * Appends a drop at slot count with fresh state and returns the slot, or -1 when all MAX_DROPS
     * slots are taken, in which case nothing is added.
     */
    private static int add(float posX, float posY, float size) {
        if (count >= MAX_DROPS) {
            return -1;
        }
        final int i = count++;
        x[i] = posX;
        y[i] = posY;
        r[i] = size;
        vx[i] = 0.0f;
        vy[i] = 0.0f;
        // Hold factor in [0.6, 1.5]; beads are later given 1.5, the top of this range.
        hold[i] = 0.6f + 0.9f * random.nextFloat();
        seed[i] = random.nextFloat();
        moving[i] = false;
        path[i] = 0.0f;
        trailX[i] = posX;
        trailY[i] = posY;
        // Distance to the first bead: 4 to 7 radii of travel.
        toBead[i] = (4.0f + 3.0f * random.nextFloat()) * size;
        age[i] = 0.0f;
        // Example for water: thick 1 and size UNIT give 3 to 7 s; a drop four times UNIT lives 1.4
        // times as long. Molten drops ignore size: about 2.4 to 4.4 s times thick.
        final float baseLife = molten
                ? (0.7f + 0.6f * random.nextFloat()) * 3.4f * thick
                : (3.0f + 4.0f * random.nextFloat()) * thick * (0.6f + 0.4f * (float) Math.sqrt(size / UNIT));
        dryAt[i] = baseLife;
        torn[i] = -1.0f;
        return i;
    }

    /**
     * Swap-with-last removal: order is not kept and the last drop takes slot i, so a forward loop
     * must revisit i (hence remove(i--)), and any held slot number may now name a different drop.
     */
    private static void remove(int i) {
        final int last = --count;
        if (i == last) {
            return;
        }
        x[i] = x[last];
        y[i] = y[last];
        r[i] = r[last];
        vx[i] = vx[last];
        vy[i] = vy[last];
        hold[i] = hold[last];
        seed[i] = seed[last];
        moving[i] = moving[last];
        path[i] = path[last];
        trailX[i] = trailX[last];
        trailY[i] = trailY[last];
        toBead[i] = toBead[last];
        age[i] = age[last];
        dryAt[i] = dryAt[last];
        torn[i] = torn[last];
    }

    /**
     * Writes at trailHead; once MAX_TRAILS segments exist the head has wrapped onto the oldest,
     * which is overwritten while trails stays at the cap.
     */
    private static void addTrail(float fromX, float fromY, float toX, float toY, float sizeFrom, float sizeTo, float patch, float life) {
        final int i = trailHead;
        trailHead = (trailHead + 1) % MAX_TRAILS;
        trails = Math.min(trails + 1, MAX_TRAILS);
        tx0[i] = fromX;
        ty0[i] = fromY;
        tx1[i] = toX;
        ty1[i] = toY;
        tw0[i] = sizeFrom;
        tw1[i] = sizeTo;
        tage[i] = 0.0f;
        tlife[i] = life;
        tseed[i] = patch;
    }

    /** Turns the camera's motion into air moving across the lens and steps the simulation.
     *  Called once per rendered frame. */
    static void frame(Camera camera, long nanos) {
        final Minecraft mc = Minecraft.m_91087_();
        // Keeps the previous aspect when the window height reads zero.
        aspect = mc.m_91268_().m_85442_() > 0
                ? (float) mc.m_91268_().m_85441_() / mc.m_91268_().m_85442_() : aspect;
        final float yaw = camera.m_90590_();
        final float pitch = camera.m_90589_();
        final Vec3 origin = camera.m_90583_();
        // lastNanos is 0 on the first call, giving a huge dt, but lastYaw is still NaN then, so
        // that sample is stale anyway.
        final float dt = (nanos - lastNanos) / 1e9f;
        // Pause, first sample, teleport or a stalled frame: no motion is derived from this sample.
        final boolean stale = mc.m_91104_()
                || Float.isNaN(lastYaw)
                || lastPosition == null
                || origin.m_82557_(lastPosition) > 4.0
                || dt <= 0.0f || dt > 0.25f;
        final Vector3f leftAxis = camera.m_252775_();
        final Vector3f topAxis = camera.m_253028_();
        final Vector3f viewAxis = camera.m_253058_();
        float targetAirX = 0.0f;
        float targetAirY = 0.0f;
        float targetForward = 0.0f;
        if (!stale) {
            // m11 of a perspective projection is the cotangent of half the vertical field of view;
            // halving it converts a small turn in radians to screen heights, since normalized
            // device y spans 2 where this plane spans 1.
            final float perRadian = RenderSystem.getProjectionMatrix().m11() * 0.5f;
            final float yawRate = (float) Math.toRadians(Mth.m_14177_(yaw - lastYaw)) / dt;
            final float pitchRate = (float) Math.toRadians(lastPitch - pitch) / dt;
            final Vec3 displacement = origin.m_82546_(lastPosition);
            // Camera displacement per second projected on the camera's own axes; the left axis is
            // negated to give rightward speed.
            final float rightVelocity = (float) -(displacement.f_82479_ * leftAxis.x()
                    + displacement.f_82480_ * leftAxis.y()
                    + displacement.f_82481_ * leftAxis.z()) / dt;
            final float upVelocity = (float) (displacement.f_82479_ * topAxis.x()
                    + displacement.f_82480_ * topAxis.y()
                    + displacement.f_82481_ * topAxis.z()) / dt;
            targetForward = (float) (displacement.f_82479_ * viewAxis.x()
                    + displacement.f_82480_ * viewAxis.y()
                    + displacement.f_82481_ * viewAxis.z()) / dt;
            // Air moves against the camera's motion: a turn or a step to the right gives negative
            // airX and sweeps the drops left.
            targetAirX = -Mth.m_14036_(yawRate, -40.0f, 40.0f) * perRadian
                    - Mth.m_14036_(rightVelocity, -60.0f, 60.0f) * AIR_MOVE;
            targetAirY = -Mth.m_14036_(pitchRate, -40.0f, 40.0f) * perRadian
                    - Mth.m_14036_(upVelocity, -60.0f, 60.0f) * AIR_MOVE;
        }
        lastYaw = yaw;
        lastPitch = pitch;
        lastPosition = origin;
        lastNanos = nanos;
        // Only a fresh sample with something on the lens steps the field; otherwise the air jumps
        // straight to the target, which is zero after a stale sample, so a teleport or unpause
        // never produces a jolt.
        if (!stale && (count != 0 || trails != 0)) {
            // Exponential smoothing of the air; the change it makes this frame is the jolt.
            final float follow = 1.0f - (float) Math.exp(-dt / AIR_SMOOTHING);
            // At 60 fps, dt ≈ 0.0167 gives follow ≈ 0.24, so the air covers about a quarter of the
            // way to its target each frame and about 63% in 0.06 s.
            final float newX = airX + (targetAirX - airX) * follow;
            final float newY = airY + (targetAirY - airY) * follow;
            // Example: air moving by 0.1 within one 0.0167 s frame gives a jolt of 0.1 / 0.0167 ×
            // 0.08 ≈ 0.48.
            final float jerkX = (newX - airX) / dt * JOLT;
            final float jerkY = (newY - airY) / dt * JOLT;
            airX = newX;
            airY = newY;
            airForward += (Mth.m_14036_(targetForward, -60.0f, 60.0f) - airForward) * follow;
            // About one sub-step per sixtieth of a second, capped at four: a 0.05 s frame runs 3
            // sub-steps, while longer frames get larger ones. The same jolt is applied in every
            // sub-step.
            final int totalSteps = Math.min(4, (int) Math.ceil(dt * 60.0f));
            for (int step = 0; step < totalSteps; step++) {
                step(dt / totalSteps, airX, airY, airForward, jerkX, jerkY, topAxis);
            }
            return;
        }
        airX = targetAirX;
        airY = targetAirY;
        airForward = targetForward;
    }

    /** Advances every drop and trail by dt: drying, tearing, sticking, sliding, beading and merging. */
    private static void step(float dt, float wind, float windUp, float windForward, float jerkX, float jerkY, Vector3f viewUp) {
        // The camera's up axis has y = 1 when looking level and near 0 looking straight up or
        // down, so drops are pulled toward negative y only as far as the screen's up points up.
        final float gravityOnScreen = -GRAVITY * viewUp.y();
        for (int i = 0; i < count; i++) {
            age[i] += dt;
            if (age[i] >= dryAt[i] || r[i] < 0.002f) {
                remove(i--);
                continue;
            }
            final float scale = r[i] / UNIT;          // size relative to the reference drop
            if (torn[i] >= 0.0f) {                    // a torn drop flies off, leaving a thin streak
                torn[i] += dt;
                final float fromX = x[i], fromY = y[i];
                x[i] += vx[i] * dt;
                y[i] += vy[i] * dt;
                // The streak tapers from a quarter to a tenth of the radius and lives 0.5–0.8 s,
                // long after the drop itself is removed at 0.1 s.
                addTrail(fromX, fromY, x[i], y[i], r[i] * 0.25f, r[i] * 0.10f, seed[i], 0.5f + 0.3f * seed[i]);
                if (torn[i] > 0.1f) {
                    remove(i--);
                }
                continue;
            }
            // Air at the drop: the smoothed screen-plane air plus forward motion spreading from the center.
            final float windX = wind + (x[i] - aspect * 0.5f) * windForward * AIR_FORWARD;
            final float windY = windUp + (y[i] - 0.5f) * windForward * AIR_FORWARD;
            final float relX = windX - vx[i];
            final float relY = windY - vy[i];
            final float rel = (float) Math.sqrt(relX * relX + relY * relY);
            // Quadratic drag on the air relative to the drop, divided by scale so smaller drops
            // are pushed harder for their size.
            float ax = AIR * rel * relX / scale + jerkX;
            float ay = AIR * rel * relY / scale + jerkY + gravityOnScreen;
            // Total push before friction; compared with resist to decide whether the drop sticks.
            final float shove = (float) Math.sqrt(ax * ax + ay * ay);
            // Hold falls with the square of size. Example with hold 1 and thick 1: a reference
            // drop has resist 0.9, below the gravity of 1.0 it feels looking level, so it slides
            // unaided, while a half-size drop has resist 3.6 and stays.
            final float resist = HOLD * hold[i] * thick / (scale * scale);
            final float jerk = (float) Math.sqrt(jerkX * jerkX + jerkY * jerkY);
            // Tearing needs a jolt above 14 × hold × thick / scale and at least half the reference
            // size; with hold 1, thick 1 and scale 1 that is a jolt over 14.
            if (jerk > TEAR * hold[i] * thick / scale && scale > 0.5f) {
                torn[i] = 0.0f;
                final float shedSpeed = 1.5f + 1.0f * seed[i];
                // A torn drop flies off along the jolt at 1.5–2.5 screen heights per second.
                vx[i] = jerkX / jerk * shedSpeed;
                vy[i] = jerkY / jerk * shedSpeed;
                continue;
            }
            if (!moving[i]) {
                // Still held: velocity is cleared, including any slide given at spawn.
                if (shove <= resist) {
                    vx[i] = 0.0f;
                    vy[i] = 0.0f;
                    continue;
                }
                moving[i] = true;
                // A fresh trail starts where the drop breaks loose, not where it stopped earlier.
                trailX[i] = x[i];
                trailY[i] = y[i];
            }
            float sp = (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i]);
            // Uneven grip along the path, so a sliding drop catches and slips.
            final float catchSlip = 0.5f + 0.6f * (0.5f
                    + 0.5f * (float) Math.sin(path[i] / Math.max(r[i], 0.0001f) * 1.7f + seed[i] * 40.0f));
            // catchSlip lies in [0.5, 1.1] and repeats about every 3.7 radii of travel; friction
            // and wander need a direction, so they act only on a drop already in motion.
            if (sp > 0.0001f) {
                // Friction against the glass, plus a sideways wander.
                final float rub = 0.5f * resist * catchSlip;
                ax -= vx[i] / sp * rub;
                ay -= vy[i] / sp * rub;
                // Wander pushes at right angles to the motion, along (−vy, vx), grows with speed
                // and changes sign every few radii, so the path weaves.
                final float wander = 1.5f * sp
                        * (float) Math.sin(path[i] / Math.max(r[i], 0.0001f) * 0.9f + seed[i] * 23.0f);
                ax += -vy[i] / sp * wander;
                ay += vx[i] / sp * wander;
            }
            // The floor at scale 0.3 caps damping at about 8.3 × thick for tiny drops.
            final float damping = 2.5f * thick / Math.max(scale, 0.3f);
            // Velocity is updated first and the position below uses the new velocity.
            vx[i] += (ax - vx[i] * damping) * dt;
            vy[i] += (ay - vy[i] * damping) * dt;
            final float vmax = 6.0f;
            sp = (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i]);
            if (sp > vmax) {
                vx[i] *= vmax / sp;
                vy[i] *= vmax / sp;
                sp = vmax;
            }
            // Reattaching needs both low speed and the push back within the hold; shove is the
            // value from before friction.
            if (sp < 0.01f && shove <= resist) {      // slowed down and held again
                moving[i] = false;
                vx[i] = 0;
                vy[i] = 0;
                continue;
            }
            final float oldX = x[i], oldY = y[i];
            x[i] += vx[i] * dt;
            y[i] += vy[i] * dt;
            final float step = sp * dt;
            path[i] += step;
            // A sliding drop loses water to its trail.
            r[i] = Math.max(0.0f, r[i] * (1.0f - LOSS * step));
            // Width across the motion: a stretched drop is narrower, r / √stretch.
            final float across = r[i] / (float) Math.sqrt(stretch(i));
            // Lay a trail segment once the drop has moved far enough from the last one.
            final float dx = x[i] - trailX[i], dy = y[i] - trailY[i];
            // A new segment once the drop is more than 0.8 radii from the segment start; it ends
            // at the previous position, so the trail stays just behind the drop.
            if (dx * dx + dy * dy > 0.8f * 0.8f * r[i] * r[i]) {
                addTrail(trailX[i], trailY[i], oldX, oldY, across * 0.55f, across * 0.55f, seed[i],
                        (2.5f + 1.5f * seed[i]) * (float) Math.sqrt(thick));
                trailX[i] = oldX;
                trailY[i] = oldY;
            }
            // The bead: left behind the motion every so often, taking its volume from the drop.
            toBead[i] -= step;
            if (toBead[i] <= 0.0f && r[i] > 0.006f) {
                final float beadSize = r[i] * (0.25f + 0.12f * random.nextFloat());
                // The bead goes 1.2 radii behind the motion; with no speed it goes toward +y.
                final float backX = sp > 0 ? -vx[i] / sp : 0;
                final float backY = sp > 0 ? -vy[i] / sp : 1;
                final int b = add(x[i] + backX * r[i] * 1.2f, y[i] + backY * r[i] * 1.2f, beadSize);
                if (b >= 0) {
                    // Beads cling at the top hold value and dry no later than half a second after
                    // their parent's scheduled end. The bead is appended past i, so this same pass
                    // steps it later.
                    hold[b] = 1.5f;
                    dryAt[b] = Math.min(dryAt[b], dryAt[i] - age[i] + 0.5f);
                }
                // Volume is kept: r³ loses the bead's b³. Example: r 0.03 and a 0.3r bead, 0.03³ −
                // 0.009³, leave r ≈ 0.0297.
                r[i] = (float) Math.cbrt(Math.max(0.0,
                        (double) r[i] * r[i] * r[i] - (double) beadSize * beadSize * beadSize));
                // The next bead distance is taken from the shrunk radius.
                toBead[i] = (4.0f + 3.0f * random.nextFloat()) * r[i];
            }
            // Left the lens entirely: gone.
            if (x[i] < -2.0f * r[i] || x[i] > aspect + 2.0f * r[i] || y[i] < -2.0f * r[i] || y[i] > 1.0f + 2.0f * r[i]) {
                remove(i--);
            }
        }
        // Merging runs after every drop has moved, so touches are judged on this sub-step's final
        // positions.
        merge();
        // Every live trail ages; expired ones leave from the oldest end.
        for (int i = 0, oldest = (trailHead - trails + MAX_TRAILS) % MAX_TRAILS; i < trails; i++, oldest = (oldest + 1) % MAX_TRAILS) {
            tage[oldest] += dt;
        }
        // Only the oldest end is trimmed: a short-lived segment behind a longer-lived older one
        // stays counted until that one expires.
        while (trails > 0 && !(tage[(trailHead - trails + MAX_TRAILS) % MAX_TRAILS] < tlife[(trailHead - trails + MAX_TRAILS) % MAX_TRAILS])) {
            trails--;
        }
    }

    /**
     * Cubic easing 3q² − 2q³ of where value falls between the edges; a value halfway gives 0.5.
     * Used for the drying and trail fades.
     */
    private static float smooth(float edge0, float edge1, float value) {
        final float q = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return q * q * (3.0f - 2.0f * q);
    }

    /** Coalescence: a moving drop that touches another merges with it, conserving volume
     *  (r^3 adds). The bigger drop survives and keeps the weaker hold and the younger age.
     */
    private static void merge() {
        // Only moving, attached drops start a merge, but they may absorb still drops.
        for (int mover = 0; mover < count; mover++) {
            if (!moving[mover] || torn[mover] >= 0.0f) {
                continue;
            }
            for (int other = 0; other < count; other++) {
                if (other == mover || torn[other] >= 0.0f) {
                    continue;
                }
                final float dx = x[other] - x[mover], dy = y[other] - y[mover];
                // Centers must come within 85% of the radius sum, so drops overlap a little before
                // merging.
                final float touch = 0.85f * (r[mover] + r[other]);
                if (!(dx * dx + dy * dy >= touch * touch)) {
                    // The bigger drop swallows the smaller; mass = r^3.
                    final int host = r[mover] >= r[other] ? mover : other;
                    final int guest = host == mover ? other : mover;
                    // r³ in doubles stands for volume; center and velocity become volume-weighted
                    // means. Example: radii 0.03 and 0.02 give 3.5e-5 and a new radius of about
                    // 0.0327.
                    final double m = (double) r[host] * r[host] * r[host]
                            + (double) r[guest] * r[guest] * r[guest];
                    final double mh = (double) r[host] * r[host] * r[host];
                    final double mg = (double) r[guest] * r[guest] * r[guest];
                    x[host] = (float) ((x[host] * mh + x[guest] * mg) / m);
                    y[host] = (float) ((y[host] * mh + y[guest] * mg) / m);
                    vx[host] = (float) ((vx[host] * mh + vx[guest] * mg) / m);
                    vy[host] = (float) ((vy[host] * mh + vy[guest] * mg) / m);
                    r[host] = (float) Math.cbrt(m);
                    // The host keeps its own seed, dryAt, bead distance and trail start; only the
                    // fields set here mix.
                    hold[host] = Math.min(hold[host], hold[guest]);
                    // A still host hit by a moving drop is set sliding.
                    moving[host] = true;
                    age[host] = Math.min(age[host], age[guest]);
                    remove(guest);
                    // remove moved the last drop into the guest's slot; stepping mover back when
                    // that slot is at or before it makes the outer loop look at slot mover again.
                    if (guest <= mover) {
                        mover--;
                    }
                    // At most one merge per inner pass; the outer loop carries on with the shrunk
                    // count.
                    break;
                }
            }
        }
    }

    /** Writes the rows and bins each drop and trail into the culling grid (bounding-box culling,
     *  capped per tile). Nothing is written on a frame with nothing alive after an empty upload.
     */
    static void upload(int id) {
        if (count == 0 && trails == 0) {
            if (uploadedEmpty) {
                return;
            }
            uploadedEmpty = true;           // one clean upload so the last drop stops drawing
        } else {
            uploadedEmpty = false;
        }
        // Off-heap buffer, allocated on the first upload and reused afterwards.
        if (rows == null) {
            rows = MemoryUtil.memAllocFloat(ROWS * MAX_DROPS * 4);
        }
        Arrays.fill(data, 0f);
        Arrays.fill(perTile, 0);
        for (int i = 0; i < count; i++) {
            final float sp = (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i]);
            // A still drop reports direction (0, −1), straight down the screen.
            final float nx = sp > 0.0001f ? vx[i] / sp : 0, ny = sp > 0.0001f ? vy[i] / sp : -1;
            final float stretch = stretch(i);
            // Fraction of life used, from 0 up to but below 1, since drops are removed at dryAt.
            final float dry = age[i] / dryAt[i];
            // Fades out as it dries and while it is torn off.
            final float opacity = (1.0f - smooth(0.85f, 1.0f, dry))
                    * (torn[i] >= 0.0f ? 1.0f - torn[i] / 0.1f : 1.0f);
            // Row 0 holds the center, the shown radius and the seed; the radius shrinks by up to
            // 65% from 40% of life on. Row 1 holds direction, stretch and opacity; a drop torn for
            // 0.05 s has opacity 0.5.
            put(0, i, x[i], y[i], r[i] * (1.0f - 0.65f * smooth(0.4f, 1.0f, dry)), seed[i]);
            put(1, i, nx, ny, stretch, opacity);
            // A still drop with stretch 1 reaches 1.15 r; at full stretch 2.5 it reaches about
            // 3.45 r. The unshrunk radius keeps the box at least as large as the drawn drop.
            final float stretchedRadius = r[i] * (float) Math.sqrt(stretch);
            final float reach = stretchedRadius * (1.0f + 0.6f * (stretch - 1.0f)) * 1.15f;   // the stretched drop's reach
            // Grid entries are slot + 1, so 0, the zeroed fill, marks an empty entry.
            bin(i + 1, x[i] - reach, y[i] - reach, x[i] + reach, y[i] + reach);
        }
        // Trails, oldest first, thinning and fading with age.
        for (int i = 0, oldest = (trailHead - trails + MAX_TRAILS) % MAX_TRAILS; i < trails; i++, oldest = (oldest + 1) % MAX_TRAILS) {
            // Trails are written in age order, so texture slot i is the upload order, not the ring
            // index; the grid refers to i.
            final float life = tage[oldest] / tlife[oldest];
            final float opacity = 1.0f - smooth(0.3f, 1.0f, life);
            // Widths shrink to 60% at the end of life.
            final float shrink = 1.0f - 0.40f * life;
            putTrail(i, tx0[oldest], ty0[oldest], tx1[oldest], ty1[oldest], tw0[oldest] * shrink, tw1[oldest] * shrink, opacity, tseed[oldest]);
            // The box is padded by the wider unshrunk end.
            final float reach = Math.max(tw0[oldest], tw1[oldest]);
            bin(MAX_DROPS + i + 1, Math.min(tx0[oldest], tx1[oldest]) - reach, Math.min(ty0[oldest], ty1[oldest]) - reach,
                    Math.max(tx0[oldest], tx1[oldest]) + reach, Math.max(ty0[oldest], ty1[oldest]) + reach);
        }
        // Rewinds the buffer, fills it with all of data and limits it to what was written before
        // the upload.
        rows.clear();
        rows.put(data).flip();
        try (PixelTransfer transfer = PixelTransfer.bind2D(id)) {
            // Covers texels from column 0, row FIRST_ROW, MAX_DROPS wide and ROWS tall.
            GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, FIRST_ROW, MAX_DROPS, ROWS, GL11C.GL_RGBA, GL11C.GL_FLOAT, rows);
        }
    }

    /**
     * Writes one texel; row is relative to FIRST_ROW and the four values are simply its RGBA
     * channels.
     */
    private static void put(int row, int slot, float width, float height, float depth, float alpha) {
        final int i = (row * MAX_DROPS + slot) * 4;
        data[i] = width;
        data[i + 1] = height;
        data[i + 2] = depth;
        data[i + 3] = alpha;
    }

    private static void putTrail(int slot, float fromX, float fromY, float toX, float toY, float widthFrom, float widthTo, float opacity, float patch) {
        final int column = slot % MAX_DROPS;
        // Trail slots 0–255 use relative row 2 and 256–511 row 3; the widths go MAX_TRAILS /
        // MAX_DROPS = 2 rows further down.
        final int row = TRAIL_ROW - FIRST_ROW + slot / MAX_DROPS;
        int i = (row * MAX_DROPS + column) * 4;
        data[i] = fromX;
        data[i + 1] = fromY;
        data[i + 2] = toX;
        data[i + 3] = toY;
        i = ((row + MAX_TRAILS / MAX_DROPS) * MAX_DROPS + column) * 4;
        data[i] = widthFrom;
        data[i + 1] = widthTo;
        data[i + 2] = opacity;
        data[i + 3] = patch;
    }

    /** Adds the entry (drop slot + 1, or MAX_DROPS + trail index + 1) to every tile its box covers. */
    private static void bin(int slot, float minX, float minY, float maxX, float maxY) {
        // Tile column from the aspect-correct x: with aspect 16/9, the center x ≈ 0.889 gives
        // column 24. A box wholly off screen gives an empty range and bins nothing.
        final int x0 = Math.max(0, (int) Math.floor(minX / aspect * GRID_W));
        final int x1 = Math.min(GRID_W - 1, (int) Math.floor(maxX / aspect * GRID_W));
        final int y0 = Math.max(0, (int) Math.floor(minY * GRID_H));
        final int y1 = Math.min(GRID_H - 1, (int) Math.floor(maxY * GRID_H));
        for (int ty = y0; ty <= y1; ty++) {
            for (int tx = x0; tx <= x1; tx++) {
                final int tile = ty * GRID_W + tx;
                // Entries past PER_TILE in one tile are not stored, so a crowded tile can omit
                // some drops or trails.
                final int k = perTile[tile];
                if (k < PER_TILE) {
                    perTile[tile] = k + 1;
                    final int index = tile * PER_TILE + k;
                    // Entries are laid flat, four per texel, starting at relative row GRID_ROW −
                    // FIRST_ROW = 6.
                    data[(GRID_ROW - FIRST_ROW) * MAX_DROPS * 4 + index] = slot;
                }
            }
        }
    }

    static float stretch(int index) {
        final float speed = (float) Math.sqrt(vx[index] * vx[index] + vy[index] * vy[index]);
        // Ranges from 1 at rest to 2.5 at 2.25 screen heights per second or faster; 1.5 per second
        // gives 2.
        return 1.0f + Math.min(speed / 1.5f, 1.5f);
    }

    static String status() {
        return count == 0 && trails == 0 ? ""
                : String.format(Locale.ROOT, "; on the lens %d drops (%d moving), %d trail parts",
                count, moving(), trails);
    }

    /**
     * Counts the set moving flags among live slots; torn drops keep whatever flag they had.
     */
    private static int moving() {
        int n = 0;
        for (int i = 0; i < count; i++) {
            n += moving[i] ? 1 : 0;
        }
        return n;
    }
}
