/*
 * Builds and feeds a float texture that describes every installed liquid to a shader pack, and
 * reports each frame which liquid the camera is in. When a pack names the texture,
 * noteCustomTexture arms the next mergeInto, which measures water, lava and every modded fluid
 * type into Entry objects, applies the player's fluids.txt on top, gives block ids to the modded
 * liquids' block states, and packs the entries into a float array. update then runs each frame: it
 * uploads that array once, tracks the camera's liquid and how long it has been there, drives
 * LensDrops, and rewrites the four camera texels. The static state (slots, entries, tableRows,
 * uploadPending, cameraSlot and the timings) links the build to the per-frame upload, and
 * clearTable and forgetWorld each reset part of it.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.dorvovo.shaderscompanion.ShadersCompanion;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

/**
 * The fluid table for shader packs that read it (ABZA Shader's "Modded liquids"): a custom
 * texture named {@code fluid_table}, 256x32 RGBA floats. Texels 0..3 of row 0 are the camera
 * row; rows 1..4 hold one liquid per column (slot 1 water, 2 lava, then the modded liquids by
 * id): surface colour and opacity, fog colour and sight, glow/heat/viscosity/waves, and look,
 * drops and density. {@link LensDrops} uploads its drops into the same texture.
 *
 * <p>Modded liquid blocks are given block ids {@link #ID_BASE} plus their slot. The numbers
 * come from each fluid type and its client hooks, overridden by the player's
 * {@code shaderscompanion/fluids.txt} in the config folder.
 */
public final class Fluids {

    /** The fluid table's protocol version, written into the camera row. */
    static final int PROTOCOL = 1;

    /** The custom texture's name. */
    static final String TABLE = "fluid_table";

    /** Slots across (slot 0 is the camera row, 1/2 are the specials, 3+ the other liquids) and rows deep. */
    static final int SLOTS = 256, ROWS = 32, SLOT_ROWS = 4;

    /** The first block id for modded liquids: a liquid's blocks get this plus its slot. */
    public static final int ID_BASE = 9472;

    /** The special slots for water and lava. */
    static final int WATER = 1, LAVA = 2;

    /** The pack's look values. */
    static final int LOOK_WATER = 0, LOOK_MOLTEN = 1, LOOK_THICK = 2;
    /**
     * Indexed by the LOOK_ constants, so the order must match them: line() prints LOOKS[look] and
     * set() turns a name back into its index with indexOf.
     */
    private static final String[] LOOKS = {"water", "molten", "thick"};
    /**
     * Kelvin at and above which a liquid counts as molten: it picks the molten look in
     * resolvedLook, a 1.5-block default sight and an undimmed fallback fog in add.
     */
    private static final float MOLTEN_HEAT = 900.0f;

    /** The optional user editor, in the config folder: a commented list of every liquid. */
    private static final String FILE = "fluids.txt", DROPS_OPTION = "LENS_DROPS";
    /**
     * Written only when fluids.txt is missing or empty; every line starts with '#' and no first
     * word is a liquid id, so readUserFile skips these lines when it reads them back.
     */
    private static final String HEADER =
        "# Shaders Companion: how liquids look in a shader pack that reads the mod's fluid table (ABZA Shader's \"Modded liquids\").\n" +
        "# One liquid per line: its id, then any of these settings. Settings left out keep the values the mod reads from the liquid itself.\n" +
        "#   tint=#rrggbb    colour of its surface and of its drops on the screen\n" +
        "#   fog=#rrggbb     colour you see while inside it\n" +
        "#   sight=8         how far you see while inside it, in blocks\n" +
        "#   glow=0.0        how much it glows, 0 to 1\n" +
        "#   heat=300        temperature in kelvin; from 900 it looks molten, and its drops glow and cool\n" +
        "#   viscosity=1.0   how thick it is, times water: thicker liquids have slower, smaller waves, and drops that slide slower and stay longer\n" +
        "#   waves=1.0       wave height, 0 (still) to 2\n" +
        "#   drops=on        drops on the screen after you leave it (on or off)\n" +
        "#   look=auto       water (clear, reflects like water), molten (a glowing crust), thick (opaque and glossy), or auto (by its heat and whether you can see through it)\n" +
        "# Water and lava are set in the shader pack's own menu. Changes take effect when the shader pack is next loaded (Apply in its menu).\n" +
        "# Each liquid the mod finds is added below once, commented out, with the values it read: remove the # to change them.\n";

    /** Tracks whether the shader pack still wants the table. */
    private static final TextureDemand demand = new TextureDemand(CompanionTexture.FLUIDS);

    /** Whether the loading pack names the table; whether writing it stopped after an error. */
    private static boolean tableWanted, failed;

    /** The rows (linear, index*4+component) not yet uploaded, pending a GL thread upload. */
    private static float[] tableRows;
    /**
     * Set by build and cleared by the first frame that uploads tableRows, so each build reaches
     * the texture once.
     */
    private static boolean uploadPending;

    /**
     * Keyed by the fluid type's identity; the value is its slot, and entries.get(slot - 1) is that
     * slot's Entry because add numbers slots as entries.size() + 1.
     */
    private static final Map<FluidType, Integer> slots = new IdentityHashMap<>();
    /**
     * In slot order: index 0 is water (slot 1), index 1 lava (slot 2), then the modded types in id
     * order.
     */
    private static final List<Entry> entries = new ArrayList<>();

    /** The camera row of the next upload; null until first needed. */
    private static FloatBuffer cameraRow;
    /**
     * True once a camera row has been written, so unlink zeroes the row once after the feed stops
     * rather than on every frame.
     */
    private static boolean linked;

    /** The frame counter and the timings the camera row reports. */
    private static int frame, cameraSlot;
    /**
     * enteredNanos marks when the camera entered its current slot, leftNanos when it last left
     * one; both are System.nanoTime readings.
     */
    private static long enteredNanos, leftNanos;
    /**
     * Seconds the camera spent in lastSlot before leaving it, passed to LensDrops.spawn and into
     * the camera row.
     */
    private static float lastSeconds;
    /**
     * The slot the camera was in before its current one; 0 until it has left a liquid.
     */
    private static int lastSlot;

    /**
     * Read by statusLine; mergeInto, build and update overwrite it with the outcome of their last
     * run.
     */
    static String status = "no shader pack has asked for it";

    private Fluids() {}

    /** One liquid: its slot, its colours (linear, 0..1) and its properties. */
    static final class Entry {
        /**
         * Fixed at creation; water is 1, lava 2, and entries.get(slot - 1) returns this entry.
         */
        final int slot;
        final ResourceLocation id;
        final float[] tint = new float[3];   //surface colour, linear
        /**
         * opacity is 1 for liquids that don't render translucent and at most 0.94 otherwise;
         * viscosity and density are multiples of water's, heat is kelvin, sight is blocks.
         */
        float opacity, sight, glow, heat, viscosity, density;
        final float[] fog = new float[3];
        /**
         * waves is never read from the fluid type, so only fluids.txt changes it; drops is
         * overwritten by add from the density.
         */
        float waves = 1.0f;
        boolean drops = true;
        /**
         * Otherwise one of the LOOK_ constants, set only from fluids.txt.
         */
        int look = -1;          //-1 = by its heat and whether you can see through it

        Entry(int slot, ResourceLocation id) {
            this.slot = slot;
            this.id = id;
        }

        /**
         * An explicit look wins; otherwise heat decides first, then opacity. Heat 1300 gives
         * molten even for a clear liquid, while heat 300 with opacity 0.94 (the translucent cap)
         * gives water and with opacity 1.0 gives thick.
         */
        int resolvedLook() {
            if (look >= 0) return look;
            return heat >= MOLTEN_HEAT ? LOOK_MOLTEN : opacity < 0.95f ? LOOK_WATER : LOOK_THICK;
        }

        /** The fluids.txt template line: how the mod set it up, ready to be edited. */
        String line() {
            // Colours print as sRGB #rrggbb through hex, numbers with at most two decimals through
            // number, heat rounded to whole kelvin; the first word is the type's id so
            // readUserFile can match the line back to this entry.
            return String.format(Locale.ROOT, "%s tint=%s fog=%s sight=%s glow=%s heat=%d viscosity=%s waves=%s drops=%s look=%s",
                id, hex(tint), hex(fog), number(sight), number(glow), Math.round(heat), number(viscosity),
                number(waves), drops ? "on" : "off", look < 0 ? "auto" : LOOKS[look]);
        }
    }

    // ------------------------------------------------------------------ the block map

    /** A preset has a texture named "fluid_table": the next block map build builds the fluid table too. */
    public static void noteCustomTexture(String location) {
        // Other texture names are ignored, and the flag stays set until mergeInto consumes it.
        if (TABLE.equals(location)) tableWanted = true;
    }

    /**
     * Builds the fluid table when the pack asked for it, and gives ids to the states of
     * modded liquid blocks that don't have one yet.
     */
    public static void mergeInto(Object2IntMap<BlockState> ids) {
        // The flag is consumed here, so each build needs a fresh noteCustomTexture; a pack that no
        // longer names the table leaves the previous table in place and only the status changes.
        boolean wanted = tableWanted;
        tableWanted = false;
        if (!wanted) {
            status = "the shader pack doesn't read it";
            return;
        }
        // Turning the feature off also drops the old table, so updateUnguarded stops feeding once
        // tableRows is null.
        if (!Config.ENABLED.get() || !Config.FLUIDS.get()) {
            clearTable();
            status = "turned off in the config";
            return;
        }
        try {
            build(ids);
        } catch (Throwable t) {
            //leave nothing half-built
            clearTable();
            // The throwable's toString puts its class and message in the status line.
            status = "stopped after an error: " + t;
            ShadersCompanion.LOGGER.error("Shaders Companion couldn't build the fluid table", t);
        }
    }

    /**
     * cameraSlot and lastSlot are reset too, since those slot numbers would no longer name any
     * entry.
     */
    private static void clearTable() {
        slots.clear();
        entries.clear();
        tableRows = null;
        uploadPending = false;
        cameraSlot = lastSlot = 0;
    }

    private static void build(Object2IntMap<BlockState> ids) {
        // Used only for the time reported in the status line.
        long start = System.nanoTime();
        // Starts from empty, so slot numbers are given afresh on every build.
        slots.clear();
        entries.clear();

        //the modded fluid types, sorted by id
        Map<ResourceLocation, FluidType> types = new TreeMap<>();
        for (var entry : ForgeRegistries.FLUID_TYPES.get().getEntries()) {
            FluidType type = entry.getValue();
            // Water and lava get the fixed slots added below and the empty type gets none, so all
            // three stay out of this map.
            if (type == ForgeMod.EMPTY_TYPE.get() || type == ForgeMod.WATER_TYPE.get() || type == ForgeMod.LAVA_TYPE.get()) continue;
            // The registry key passes through m_135782_ to give the map key; the TreeMap sorts by
            // it, so modded slots keep the same order across builds while the installed set is
            // unchanged.
            types.put(entry.getKey().m_135782_(), type);
        }

        //a type's source fluid, for its blocks: the still one first, a flowing one if there is no other
        Map<FluidType, Fluid> sources = new IdentityHashMap<>();
        for (Fluid fluid : ForgeRegistries.FLUIDS.getValues()) {
            try {
                // A fluid for which m_7444_ holds on its own m_76145_ state replaces whatever was
                // stored for its type; any other fluid is stored only when its type has nothing
                // yet.
                if (fluid.m_7444_(fluid.m_76145_()) || !sources.containsKey(fluid.getFluidType())) {
                    sources.put(fluid.getFluidType(), fluid);
                }
            } catch (RuntimeException | LinkageError t) {
                ShadersCompanion.LOGGER.warn("Shaders Companion fluids: can't read the fluid {}", ForgeRegistries.FLUIDS.getKey(fluid), t);
            }
        }

        //water and lava take slots 1 and 2
        add(new ResourceLocation("minecraft", "water"), ForgeMod.WATER_TYPE.get(), sources);
        // These two must come first: add numbers slots by the current entries.size(), so water
        // gets 1 and lava 2.
        add(new ResourceLocation("minecraft", "lava"), ForgeMod.LAVA_TYPE.get(), sources);
        int skipped = 0, broken = 0;
        for (var entry : types.entrySet()) {
            // With 256 slots and slot 0 reserved, entries holds at most 255, so the last modded
            // slot is 255; every type after that is counted as skipped.
            if (entries.size() >= SLOTS - 1) { //slot 0 is the camera
                skipped++;
                continue;
            }
            try {
                // add appends to entries and slots only as its last steps, so a throw here leaves
                // no entry and the next liquid takes the same slot number.
                add(entry.getKey(), entry.getValue(), sources);
            } catch (RuntimeException | LinkageError t) {
                //one liquid left out of the table is better than no table
                broken++;
                ShadersCompanion.LOGGER.warn("Shaders Companion fluids: {} left out of the table after an error", entry.getKey(), t);
            }
        }

        //the user's adjustments over the measured numbers, after the whole set is known
        List<String> problems = new ArrayList<>();
        // Runs before the rows are packed, so fluids.txt values override the measured ones in the
        // texture; it also needs the full entries list to write template lines.
        readUserFile(problems);

        //the id map: every state of each modded liquid's block that has no id yet gets
        //ID_BASE plus the liquid's slot
        int blocks = 0, states = 0;
        Set<Block> done = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Fluid fluid : ForgeRegistries.FLUIDS.getValues()) {
            // Every fluid of a type, still or flowing, maps to that type's slot.
            Integer slot = slots.get(fluid.getFluidType());
            if (slot == null || slot == WATER || slot == LAVA) continue; //not water or lava
            Block block;
            try {
                // The block is reached through the fluid's m_76145_ state; a failure skips only
                // this fluid.
                block = fluid.m_76145_().m_76188_().m_60734_();
            } catch (RuntimeException | LinkageError t) {
                ShadersCompanion.LOGGER.warn("Shaders Companion fluids: no block for the fluid {}", ForgeRegistries.FLUIDS.getKey(fluid), t);
                continue;
            }
            // Blocks.f_50016_ is skipped, and done makes sure a block shared by several fluids of
            // the type is handled once.
            if (block == Blocks.f_50016_ || !done.add(block)) continue;
            int given = 0;
            for (BlockState state : block.m_49965_().m_61056_()) {
                // Only states missing from the map (read as -1) or holding a negative id are given
                // one; existing ids are kept. A liquid in slot 7 gets 9479.
                if (ids.getOrDefault(state, -1) < 0) {
                    ids.put(state, ID_BASE + slot);
                    given++;
                }
            }
            // blocks counts only blocks that received at least one new id.
            if (given > 0) {
                blocks++;
                states += given;
            }
        }

        //the liquids' rows, uploaded on the next frame
        float[] rows = new float[SLOTS * SLOT_ROWS * 4];
        for (Entry entry : entries) {
            put(rows, 0, entry.slot, entry.tint[0], entry.tint[1], entry.tint[2], entry.opacity);
            put(rows, 1, entry.slot, entry.fog[0], entry.fog[1], entry.fog[2], entry.sight);
            put(rows, 2, entry.slot, entry.glow, entry.heat, entry.viscosity, entry.waves);
            // The fourth row's last component is always 1, so every filled slot has a nonzero
            // value there while unused slots stay all zeros.
            put(rows, 3, entry.slot, entry.resolvedLook(), entry.drops ? 1.0f : 0.0f, entry.density, 1.0f);
        }
        // The array is replaced wholesale and only flagged for the next frame; the build itself
        // makes no GL calls.
        tableRows = rows;
        uploadPending = true;

        // The skipped and broken parts appear only when nonzero, and the fluids.txt problem count
        // is appended after the time.
        status = String.format("%d liquids in the table, %d modded liquid blocks (%d states) given ids%s%s; %.0f ms",
            entries.size(), blocks, states,
            skipped > 0 ? ", " + skipped + " left out (the table is full)" : "",
            broken > 0 ? ", " + broken + " left out after an error (see the log)" : "",
            (System.nanoTime() - start) / 1e6) + (problems.isEmpty() ? "" : "; " + problems.size() + " problems in fluids.txt (see the log)");
        ShadersCompanion.LOGGER.info("Shaders Companion fluids: {}", status);
        // Each entry's template line is logged, so the numbers in use show even for liquids whose
        // lines are already active in fluids.txt.
        for (Entry entry : entries) {
            ShadersCompanion.LOGGER.info("Shaders Companion fluids: slot {}: {}", entry.slot, entry.line());
        }
        for (String problem : problems) ShadersCompanion.LOGGER.warn("Shaders Companion fluids: {}", problem);
    }

    private static void put(float[] rows, int row, int slot, float r, float g, float b, float a) {
        // Texel index is row * SLOTS + slot, four floats each: row 2, slot 5 starts at (2 * 256 +
        // 5) * 4 = 2068.
        int at = (row * SLOTS + slot) * 4;
        rows[at] = r;
        rows[at + 1] = g;
        rows[at + 2] = b;
        rows[at + 3] = a;
    }

    /** One slot's measured numbers: the liquid's texture, its fluid type's own hooks, the fog settings. */
    private static void add(ResourceLocation id, FluidType type, Map<FluidType, Fluid> sources) {
        // The slot is taken from the list's size before this entry is appended, so a throw before
        // the end leaves numbering unchanged.
        Entry entry = new Entry(entries.size() + 1, id);
        //viscosity and density in multiples of water's (1000)
        entry.viscosity = Math.max(0.0f, type.getViscosity() / 1000.0f);
        entry.density = type.getDensity() / 1000.0f;
        entry.heat = type.getTemperature();
        // Light level 15 gives 1.0 and 7 about 0.47; anything above 15 is capped at 1.
        entry.glow = Math.min(1.0f, type.getLightLevel() / 15.0f);
        entry.drops = type.getDensity() >= 0; //lighter-than-air liquids leave no drops

        Fluid source = sources.get(type);
        IClientFluidTypeExtensions client = IClientFluidTypeExtensions.of(type);

        //surface colour: the still texture's average linear colour times the tint, and the texture's own alpha
        float[] colour = new float[]{0.5f, 0.5f, 0.5f, 1.0f};
        try {
            colour = spriteColour(client.getStillTexture());
        } catch (Throwable t) {
            ShadersCompanion.LOGGER.debug("Shaders Companion fluids: no texture colour for {}", id, t);
        }
        int tint = client.getTintColor();
        // For c = 0, 1, 2 the shift is 16, 8, 0, picking red, green and blue from the tint, each
        // linearised before multiplying: a tint byte of 0x80 scales a channel by (128/255)^2.2,
        // about 0.22, and 0xFF leaves it unchanged.
        for (int c = 0; c < 3; c++) entry.tint[c] = Math.min(1.0f, colour[c] * linear(((tint >> (16 - 8 * c)) & 0xFF) / 255.0f));
        //whether the ground shows through it: its source renders translucent
        boolean translucent = source != null && ItemBlockRenderTypes.m_109287_(source.m_76145_())
            == RenderType.m_110466_();
        // Opaque-rendered liquids get 1.0; translucent ones get texture coverage times tint alpha,
        // capped at 0.94 so resolvedLook's 0.95 test always treats them as see-through. Coverage
        // 0.8 with tint alpha 0xFF gives 0.8.
        entry.opacity = translucent ? Math.min(colour[3] * ((tint >>> 24) / 255.0f), 0.94f) : 1.0f;

        //fog colour and distance: the fluid type's own hooks, run against the current world and camera
        float[] fog = null;
        float fogEnd = -1.0f;
        // The fog hooks need a level; with none loaded fog stays null and fogEnd -1, so the
        // fallbacks below decide both.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            Camera camera = mc.f_91063_.m_109153_();
            try {
                // The hook starts from (-1, -1, -1); only a result with all three components at or
                // above zero is taken, then linearised like the texture colour.
                Vector3f given = client.modifyFogColor(camera, 0.0f, mc.f_91073_, mc.f_91066_.m_193772_(), 0.0f, new Vector3f(-1.0f));
                if (given != null && given.x >= 0.0f && given.y >= 0.0f && given.z >= 0.0f) {
                    fog = new float[]{linear(given.x), linear(given.y), linear(given.z)};
                }
            } catch (Throwable t) {
                ShadersCompanion.LOGGER.debug("Shaders Companion fluids: no fog colour from {}", id, t);
            }
            //modifyFogRender sets RenderSystem's fog: feed it the render distance, read the
            //end back, and restore the whole fog state afterwards
            float oldStart = RenderSystem.getShaderFogStart();
            float oldEnd = RenderSystem.getShaderFogEnd();
            FogShape oldShape = RenderSystem.getShaderFogShape();
            // Copied so the four values restored afterwards are the ones from before the hook ran.
            float[] oldColour = RenderSystem.getShaderFogColor().clone();
            try {
                // Render distance in chunks times 16 blocks: 12 chunks gives 192.
                float far = mc.f_91066_.m_193772_() * 16.0f;
                // Setting the end to far first means a hook that leaves the end alone reads back
                // as far, which the test below rejects.
                RenderSystem.setShaderFogEnd(far);
                client.modifyFogRender(camera, FogRenderer.FogMode.FOG_TERRAIN, far, 0.0f, 0.0f, far, oldShape);
                float end = RenderSystem.getShaderFogEnd();
                // Only an end under half the render distance counts as the liquid's own fog: with
                // far 192, an end of 24 is kept and one of 150 ignored.
                if (end > 0.0f && end < far * 0.5f) fogEnd = end;
            } catch (Throwable t) {
                ShadersCompanion.LOGGER.debug("Shaders Companion fluids: no fog distance from {}", id, t);
            } finally {
                RenderSystem.setShaderFogStart(oldStart);
                RenderSystem.setShaderFogEnd(oldEnd);
                RenderSystem.setShaderFogShape(oldShape);
                RenderSystem.setShaderFogColor(oldColour[0], oldColour[1], oldColour[2], oldColour[3]);
            }
        }
        //without a fog colour from the hooks: the surface colour, dimmed unless it is molten or glows
        boolean molten = entry.heat >= MOLTEN_HEAT;
        if (fog == null) {
            // A non-glowing liquid at 300 K with tint (0.5, 0.4, 0.3) gets fog (0.3, 0.24, 0.18);
            // a molten or glowing one keeps the tint as its fog.
            float dim = entry.heat >= MOLTEN_HEAT || entry.glow > 0.0f ? 1.0f : 0.6f;
            fog = new float[]{entry.tint[0] * dim, entry.tint[1] * dim, entry.tint[2] * dim};
        }
        System.arraycopy(fog, 0, entry.fog, 0, 3);
        // In order: the hook's distance, 1.5 blocks if molten, 12 if see-through, otherwise 3.
        entry.sight = fogEnd > 0.0f ? fogEnd : molten ? 1.5f : translucent ? 12.0f : 3.0f;

        // Added together with its slot as the final steps, so entries.get(slot - 1) is this entry
        // for every slot in the map.
        entries.add(entry);
        slots.put(type, entry.slot);
    }

    // ------------------------------------------------------------------ sampling

    /**
     * One liquid type's surface colour: the still sprite's average (alpha-weighted, each
     * colour linear) times the client tint, the same number the table's slot holds - or null
     * for water, lava and the empty type, and when the sprite can't be read.
     */
    public static float[] liquidColour(FluidType type) {
        // These three never get a colour here, even though water and lava have slots in the table.
        if (type == ForgeMod.WATER_TYPE.get() || type == ForgeMod.LAVA_TYPE.get() || type == ForgeMod.EMPTY_TYPE.get()) return null;
        Integer slot = slots.get(type);
        // The size check keeps entries.get(slot - 1) in range.
        if (slot != null && slot <= entries.size()) {
            Entry entry = entries.get(slot - 1);
            // A new array each call, so a caller can change it without touching the entry.
            return new float[]{entry.tint[0], entry.tint[1], entry.tint[2], entry.opacity};
        }
        //a liquid the table doesn't cover: read it fresh, the same shape as the table's entry
        IClientFluidTypeExtensions client = IClientFluidTypeExtensions.of(type);
        float[] colour;
        try {
            colour = spriteColour(client.getStillTexture());
        } catch (Throwable t) {
            return null;
        }
        int tint = client.getTintColor();
        float[] out = new float[4];
        for (int c = 0; c < 3; c++) out[c] = Math.min(1.0f, colour[c] * linear(((tint >> (16 - 8 * c)) & 0xFF) / 255.0f));
        // Same opacity rule as add, except clear() searches the registry for the type's fluid
        // instead of a prepared source map.
        out[3] = clear(type) ? Math.min(colour[3] * ((tint >>> 24) / 255.0f), 0.94f) : 1.0f;
        return out;
    }

    /** Whether the liquid's source renders translucent, so the ground shows through it. */
    public static boolean clear(FluidType type) {
        // A linear scan of every registered fluid; it answers from the first fluid of the type for
        // which m_7444_ holds, and false when there is none.
        for (Fluid fluid : ForgeRegistries.FLUIDS.getValues()) {
            if (fluid.getFluidType() != type) continue;
            if (!fluid.m_7444_(fluid.m_76145_())) continue;
            return ItemBlockRenderTypes.m_109287_(fluid.m_76145_()) == RenderType.m_110466_();
        }
        return false;
    }

    /** The average linear-light colour of a block sprite's first frame, alpha-weighted (transparent texels vanish from the average). */
    private static float[] spriteColour(ResourceLocation texture) {
        // The sprite comes from the atlas named by InventoryMenu.f_39692_, and frame 0 is the one
        // sampled.
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(texture);
        int width = sprite.m_245424_().m_246492_(), height = sprite.m_245424_().m_245330_();
        double r = 0, g = 0, b = 0, a = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = sprite.getPixelRGBA(0, x, y); //0xAABBGGRR
                // Alpha weights each texel: one with alpha 0 adds nothing to the sums, so
                // transparent holes don't pull the average toward black.
                double alpha = (c >>> 24) / 255.0;
                r += linear(((c) & 0xFF) / 255.0f) * alpha;
                g += linear(((c >> 8) & 0xFF) / 255.0f) * alpha;
                b += linear(((c >> 16) & 0xFF) / 255.0f) * alpha;
                a += alpha;
            }
        }
        // With no visible texel the result is mid grey with alpha 0, which makes a translucent
        // liquid's opacity 0.
        if (a <= 0) return new float[]{0.5f, 0.5f, 0.5f, 0.0f};
        // Colour sums divide by total alpha, alpha by the texel count: a 16x16 sprite with half
        // its texels at alpha 1 and half at 0 gives coverage 0.5 and the colour of the opaque
        // half.
        return new float[]{(float) (r / a), (float) (g / a), (float) (b / a), (float) (a / (width * height))};
    }

    // ------------------------------------------------------------------ fluids.txt

    /** Reads the user's editor and writes back the commented template with every liquid (their own lines kept). */
    private static void readUserFile(List<String> problems) {
        // The file is config/shaderscompanion/fluids.txt under the game's config folder.
        Path file = FMLPaths.CONFIGDIR.get().resolve("shaderscompanion").resolve(FILE);
        Map<String, Entry> byId = new HashMap<>();
        for (Entry entry : entries) byId.put(entry.id.toString(), entry);
        //a liquid can also be named by one of its fluids' ids
        Map<String, Entry> byFluid = new HashMap<>();
        for (Fluid fluid : ForgeRegistries.FLUIDS.getValues()) {
            Integer slot = slots.get(fluid.getFluidType());
            ResourceLocation key = ForgeRegistries.FLUIDS.getKey(fluid);
            // Maps each fluid's id, still and flowing alike, to its type's entry; fluids of types
            // without a slot are left out.
            if (slot != null && key != null) byFluid.put(key.toString(), entries.get(slot - 1));
        }

        List<String> lines = new ArrayList<>();
        try {
            // A missing file reads as no lines, which later has the header written.
            if (Files.exists(file)) lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            problems.add("couldn't read " + file + ": " + e);
            // Returning here also skips the write, so a file that couldn't be read is never
            // overwritten.
            return;
        }

        //the active lines: a liquid's own editor. A commented line is a line they haven't edited yet.
        Set<Entry> named = Collections.newSetFromMap(new IdentityHashMap<>());
        int number = 0;
        for (String raw : lines) {
            number++;
            String line = raw.strip();
            // A commented line still names its liquid, so a template line written earlier keeps
            // that liquid from being added again; only uncommented lines change values.
            boolean comment = line.startsWith("#");
            String body = comment ? line.substring(1).strip() : line;
            if (body.isEmpty()) continue;
            String[] parts = body.split("\\s+");
            // A type id is tried first, then a fluid id; both must match exactly, case included.
            Entry entry = byId.containsKey(parts[0]) ? byId.get(parts[0]) : byFluid.get(parts[0]);
            if (entry == null) {
                // Unknown names in active lines are reported only when they contain ':', so other
                // stray words pass silently.
                if (!comment && parts[0].contains(":")) {
                    problems.add("fluids.txt line " + number + ": no liquid " + parts[0] + " is installed");
                }
                continue;
            }
            named.add(entry);
            if (comment) continue;
            // Settings apply left to right and lines in file order, so a later value for the same
            // setting wins.
            for (int i = 1; i < parts.length; i++) {
                String problem = set(entry, parts[i]);
                if (problem != null) problems.add("fluids.txt line " + number + ": " + problem);
            }
        }

        //whatever else the mod measures gets a commented template line, with the values it read
        StringBuilder added = new StringBuilder();
        for (Entry entry : entries) {
            // Water and lava never get template lines, and any liquid already named on a line,
            // commented or not, is left alone.
            if (entry.slot == WATER || entry.slot == LAVA || named.contains(entry)) continue;
            added.append("# ").append(entry.line()).append('\n');
        }
        // Writes only when the file is new or empty, or a liquid appeared that no line names;
        // existing lines go back unchanged, joined by newlines, before the added ones.
        if (lines.isEmpty() || added.length() > 0) {
            try {
                Files.createDirectories(file.getParent());
                String text = lines.isEmpty() ? HEADER + "\n" + added : String.join("\n", lines) + "\n" + added;
                Files.writeString(file, text, StandardCharsets.UTF_8);
            } catch (IOException e) {
                problems.add("couldn't write " + file + ": " + e);
            }
        }
    }

    /** Applies one setting to an entry; returns an error message or null. */
    private static String set(Entry entry, String setting) {
        int eq = setting.indexOf('=');
        // An eq of 0 (as in "=3") and -1 (no '=') are both rejected.
        if (eq <= 0) return "\"" + setting + "\" isn't key=value";
        // Key and value are both lowercased, so "TINT=#AABBCC" reads the same as "tint=#aabbcc".
        String key = setting.substring(0, eq).toLowerCase(Locale.ROOT), value = setting.substring(eq + 1).toLowerCase(Locale.ROOT);
        try {
            switch (key) {
                case "tint" -> System.arraycopy(colour(value), 0, entry.tint, 0, 3);
                case "fog" -> System.arraycopy(colour(value), 0, entry.fog, 0, 3);
                // Sight has a floor of 0.1 blocks, heat of 0 kelvin and viscosity of 0.01 times
                // water; glow and waves are clamped to their ranges instead.
                case "sight" -> entry.sight = Math.max(0.1f, Float.parseFloat(value));
                case "glow" -> entry.glow = clamp(Float.parseFloat(value), 0.0f, 1.0f);
                case "heat" -> entry.heat = Math.max(0.0f, Float.parseFloat(value));
                case "viscosity" -> entry.viscosity = Math.max(0.01f, Float.parseFloat(value));
                case "waves" -> entry.waves = clamp(Float.parseFloat(value), 0.0f, 2.0f);
                case "drops" -> {
                    if (!value.equals("on") && !value.equals("off")) return "drops is on or off, not " + value;
                    entry.drops = value.equals("on");
                }
                case "look" -> {
                    // indexOf gives 0, 1 or 2 for a known look and -1 otherwise; auto also maps to
                    // -1, so the test below tells them apart by the text.
                    int look = value.equals("auto") ? -1 : List.of(LOOKS).indexOf(value);
                    if (look < -1 || (look == -1 && !value.equals("auto"))) {
                        return "look is auto, water, molten or thick, not " + value;
                    }
                    entry.look = look;
                }
                default -> {
                    return "unknown setting " + key;
                }
            }
        } catch (IllegalArgumentException e) {
            return "can't read " + setting;
        }
        return null;
    }

    // ------------------------------------------------------------------ the per-frame upload

    /**
     * Called every frame: uploads a pending table and writes the camera row. Stops for good
     * after an error.
     */
    public static void update(Camera camera) {
        if (failed) return;
        try {
            updateUnguarded(Minecraft.m_91087_(), camera);
        } catch (Throwable t) {
            failed = true;
            status = "stopped after an error: " + t;
            ShadersCompanion.LOGGER.error("Shaders Companion stopped writing the fluid table after an error", t);
        }
    }

    private static void updateUnguarded(Minecraft mc, Camera camera) {
        // With no world, the mod off or no shader pack in use, the demand tracker is reset and the
        // camera row zeroed.
        if (mc.f_91073_ == null || !Config.ENABLED.get() || !IrisApi.getInstance().isShaderPackInUse()) {
            demand.reset();
            unlink();
            return;
        }
        // A table also needs a finished build: tableRows is null before the first one and after
        // clearTable.
        if (!demand.update() || tableRows == null) {
            unlink();
            return;
        }

        //the table's texture, then the liquids' rows when they changed
        CubeTextures.FLUID_TABLE.allocate(SLOTS, ROWS);
        if (uploadPending) {
            // Cleared before the upload, so a failing upload isn't repeated on later frames.
            uploadPending = false;
            // An off-heap buffer for the GL call, freed in finally even when the upload throws.
            FloatBuffer rows = MemoryUtil.memAllocFloat(tableRows.length);
            try {
                rows.put(tableRows).flip();
                try (PixelTransfer transfer = PixelTransfer.bind2D(CubeTextures.FLUID_TABLE.glId())) {
                    // Written at y offset 1 and four rows high, leaving row 0 to the camera row.
                    GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 1, SLOTS, SLOT_ROWS, GL11C.GL_RGBA, GL11C.GL_FLOAT, rows);
                }
            } finally {
                MemoryUtil.memFree(rows);
            }
        }

        long now = System.nanoTime();

        //the camera's own liquid: the block at the camera, with the level up to the top of the column when the surface is over us
        float depth = 0.0f;
        // Slot 0 and depth 0 mean the camera is in no liquid the table covers.
        int slot = 0;
        BlockPos pos = camera.m_90588_();
        FluidState fluid = mc.f_91073_.m_6425_(pos);
        // Only fluids whose type has a slot count, and only while the eye is below the fluid's
        // surface in its block.
        if (!fluid.m_76178_()) {
            Integer found = slots.get(fluid.getFluidType());
            // The surface is the block's y plus m_76155_ for that fluid state, compared against
            // the eye's y.
            double surface = pos.m_123342_() + fluid.m_76155_(mc.f_91073_, pos);
            if (found != null && camera.m_90583_().f_82480_ < surface) {
                slot = found;
                BlockPos.MutableBlockPos above = pos.m_122032_();
                // Climbs at most 16 blocks of the same fluid type, moving the surface to the top
                // of the highest one found before the column ends or changes type.
                for (int i = 0; i < 16; i++) {
                    above.m_122184_(0, 1, 0);
                    FluidState up = mc.f_91073_.m_6425_(above);
                    if (up.m_76178_() || up.getFluidType() != fluid.getFluidType()) break;
                    surface = above.m_123342_() + up.m_76155_(mc.f_91073_, above);
                }
                // With the eye at 62.3 and the same liquid in blocks 63 and 64 but not 65, depth
                // is 64 plus m_76155_ at 64, minus 62.3.
                depth = (float) (surface - camera.m_90583_().f_82480_);
            }
        }
        boolean drawsDrops = PackOptions.on(DROPS_OPTION);
        // A change of slot closes the previous stay: lastSlot and lastSeconds record where the
        // camera was and for how long, and the clock restarts for the new slot.
        if (slot != cameraSlot) {
            if (cameraSlot != 0) {
                lastSlot = cameraSlot;
                leftNanos = now;
                lastSeconds = (now - enteredNanos) / 1e9f;
            }
            cameraSlot = slot;
            enteredNanos = now;
            //drops from one liquid don't carry over into the next
            LensDrops.clear();
            // Only a move into no liquid spawns drops; going straight from one liquid into another
            // sets lastSlot but spawns nothing.
            Entry left = slot == 0 && lastSlot <= entries.size() ? entries.get(lastSlot - 1) : null;
            //leaving a liquid leaves its drops on the screen
            if (left != null && drawsDrops && left.drops) {
                // Amount and size come from the pack's LENS_DROPS_AMOUNT and LENS_DROPS_SIZE
                // options, with 1.0 passed as the fallback.
                LensDrops.spawn(left.viscosity, left.heat, lastSeconds,
                    PackOptions.number("LENS_DROPS_AMOUNT", 1.0f), PackOptions.number("LENS_DROPS_SIZE", 1.0f));
            }
        }
        //with the pack's drops off, keep none
        if (!drawsDrops) LensDrops.clear();
        // Runs every frame after any spawn or clear, so LensDrops' numbers are current before they
        // go into the camera row.
        LensDrops.frame(camera, now);

        // Allocated once and reused every frame, and shared with unlink.
        if (cameraRow == null) cameraRow = MemoryUtil.memAllocFloat(16);
        // Wraps at 4096, so the counter runs 0 to 4095, whole numbers a float holds exactly.
        frame = (frame + 1) % 4096;
        cameraRow.clear();
        //the camera row: a marker, the protocol version, the liquid count and a frame counter
        cameraRow.put(CubeTextures.MAGIC).put(PROTOCOL).put(entries.size()).put(frame);
        // Texel 1: current slot, depth in blocks and seconds inside; the seconds stay 0 outside
        // any liquid.
        cameraRow.put(cameraSlot).put(depth).put(cameraSlot == 0 ? 0 : (now - enteredNanos) / 1e9f).put(0);
        // Texel 2: previous slot, seconds since leaving it, and how long that stay lasted.
        cameraRow.put(lastSlot).put(lastSlot == 0 ? 0 : (now - leftNanos) / 1e9f).put(lastSeconds).put(0);
        //the drops' numbers and whether the pack draws them
        cameraRow.put(LensDrops.drops()).put(LensDrops.trails()).put(drawsDrops ? 1.0f : 0.0f).put(0);
        // flip limits the buffer to the 16 floats written, exactly the four RGBA texels
        // glTexSubImage2D reads.
        cameraRow.flip();
        try (PixelTransfer transfer = PixelTransfer.bind2D(CubeTextures.FLUID_TABLE.glId())) {
            GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, 4, 1, GL11C.GL_RGBA, GL11C.GL_FLOAT, cameraRow);
        }
        // Marks the row as live, so a later unlink zeroes it once.
        linked = true;
        // LensDrops writes its own data into the same texture after the camera row.
        LensDrops.upload(CubeTextures.FLUID_TABLE.glId());
    }

    /** Writes zeros into the camera row once after the table stops being fed. */
    private static void unlink() {
        // Drops are cleared on every call, even when the row was already zeroed.
        LensDrops.clear();
        if (!linked) return;
        linked = false;
        if (cameraRow == null) cameraRow = MemoryUtil.memAllocFloat(16);
        cameraRow.clear();
        // Sixteen zeros cover all four camera texels, so the 4242 marker is gone from texel 0.
        for (int i = 0; i < 16; i++) cameraRow.put(0.0f);
        cameraRow.flip();
        try (PixelTransfer transfer = PixelTransfer.bind2D(CubeTextures.FLUID_TABLE.glId())) {
            GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, 4, 1, GL11C.GL_RGBA, GL11C.GL_FLOAT, cameraRow);
        }
    }

    /** The per-world state: fluid slots survive a world change, the timings restart. */
    public static void forgetWorld() {
        // enteredNanos and leftNanos aren't reset: they are read only while a slot is nonzero, and
        // the next slot change sets them before that happens.
        cameraSlot = lastSlot = 0;
        lastSeconds = 0f;
        LensDrops.clear();
    }

    static String statusLine() {
        // The bounds check keeps entries.get in range when a rebuild left fewer liquids than
        // cameraSlot.
        String camera = cameraSlot != 0 && cameraSlot <= entries.size()
            ? "; camera in " + entries.get(cameraSlot - 1).id : "";
        return status + camera + LensDrops.status();
    }

    // ------------------------------------------------------------------ colour helpers

    /** sRGB to linear light. */
    static float linear(float encoded) {
        // A plain 2.2 power rather than the piecewise sRGB curve, with input clamped to 0..1: 0.5
        // gives about 0.218.
        return (float) Math.pow(clamp(encoded, 0.0f, 1.0f), 2.2);
    }

    private static float encoded(float linear) {
        // The inverse of linear, so hex(colour("#808080")) gives "#808080" again: 128/255 goes to
        // about 0.2195 and back.
        return (float) Math.pow(clamp(linear, 0.0f, 1.0f), 1.0 / 2.2);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** #rrggbb to linear rgb. */
    private static float[] colour(String hex) {
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        // Exactly six hex digits after an optional '#'; anything else, like "#fff", throws for set
        // to report.
        if (digits.length() != 6) throw new IllegalArgumentException(hex);
        // parseInt throws on non-hex digits; six digits never overflow an int.
        int rgb = Integer.parseInt(digits, 16);
        return new float[]{linear(((rgb >> 16) & 0xFF) / 255.0f), linear(((rgb >> 8) & 0xFF) / 255.0f), linear((rgb & 0xFF) / 255.0f)};
    }

    /** Linear rgb to #rrggbb (sRGB encoded for the file). */
    private static String hex(float[] linear) {
        // Each channel is clamped, encoded back to sRGB and rounded to 0..255 for the two hex
        // digits.
        return String.format(Locale.ROOT, "#%02x%02x%02x",
            Math.round(encoded(linear[0]) * 255), Math.round(encoded(linear[1]) * 255), Math.round(encoded(linear[2]) * 255));
    }

    private static String number(float value) {
        // Two decimals, then trailing zeros dropped while keeping one digit after the point: 1.50
        // gives "1.5", 12.00 gives "12.0" and 0.00 gives "0.0".
        String text = String.format(Locale.ROOT, "%.2f", value);
        text = text.replaceAll("0+$", "");
        return text.endsWith(".") ? text + "0" : text;
    }
}
