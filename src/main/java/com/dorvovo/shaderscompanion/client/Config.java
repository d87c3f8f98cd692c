/*
 * Declares every client setting as a typed value in one ConfigSpec. The static block creates one
 * builder and defines each key with its help text, its default, and either an allowed range or a
 * list of allowed values. It then builds SPEC once every value is defined. Each public field is
 * assigned exactly once in that block, and callers read settings through these fields.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.config.ConfigSpec;

import java.util.List;

/** User-facing settings. */
public final class Config {
	/**
	 * Built last in the static block, from the same builder every value below is defined on.
	 */
	public static final ConfigSpec SPEC;

	public static final ConfigSpec.BooleanValue ENABLED;
	public static final ConfigSpec.IntValue FACE_SIZE;
	public static final ConfigSpec.IntValue FACES_PER_FRAME;
	public static final ConfigSpec.IntValue MAX_DISTANCE;

	public static final ConfigSpec.BooleanValue ENTITIES;
	public static final ConfigSpec.IntValue ENTITY_DISTANCE;
	public static final ConfigSpec.IntValue MAX_ENTITIES;
	/** Redraw far mobs and block entities into the views less often. */
	public static final ConfigSpec.BooleanValue ENTITY_LOD;

	public static final ConfigSpec.BooleanValue BLOCK_ENTITIES;
	public static final ConfigSpec.IntValue BLOCK_ENTITY_DISTANCE;
	public static final ConfigSpec.IntValue MAX_BLOCK_ENTITIES;

	public static final ConfigSpec.BooleanValue MIRROR;
	public static final ConfigSpec.IntValue MIRROR_SCALE;
	/** Draw a mirror's view at a lower resolution while it covers little of the screen. */
	public static final ConfigSpec.BooleanValue MIRROR_LOD;
	/** Keep the shadows of what the mirror view shows. */
	public static final ConfigSpec.BooleanValue MIRROR_SHADOWS;
	public static final ConfigSpec.BooleanValue INSTALL_BUNDLED_PACK;

	/** Keep the voxel lattice around you while a pack reads it. */
	public static final ConfigSpec.BooleanValue LATTICE;
	/** Width of the lattice, in blocks. */
	public static final ConfigSpec.ConfigValue<Integer> LATTICE_SIZE;
	/** Microseconds per frame the lattice build may use. */
	public static final ConfigSpec.IntValue LATTICE_BUDGET;

	/** Vanilla smooth lighting leaks through partial blocks; this option prevents that. */
	public static final ConfigSpec.BooleanValue LIGHT_LEAK_FIX;
	/** Give blocks material values for packs that make use of them. */
	public static final ConfigSpec.BooleanValue MATERIALS;
	/** Tell the pack about liquids. */
	public static final ConfigSpec.BooleanValue FLUIDS;

	/** Far terrain past the chunk terrain, kept by the mod's own store. */
	public static final ConfigSpec.BooleanValue FAR_STORE;
	/** Microseconds per frame spent copying the world for far terrain. */
	public static final ConfigSpec.IntValue FAR_STORE_BUDGET;
	/** Memory for the far terrain kept ready near you, in MB. */
	public static final ConfigSpec.IntValue FAR_STORE_CACHE_MB;
	/** The most disk the far stores keep, every world and server together. */
	public static final ConfigSpec.IntValue FAR_STORE_DISK_MB;
	/** How far the far terrain reaches, in blocks. */
	public static final ConfigSpec.IntValue FAR_RANGE;
	/** Pixels a voxel may cover before a finer detail level is used. */
	public static final ConfigSpec.IntValue FAR_PIXELS_PER_VOXEL;
	/** Show the far terrain in the mod's debug view where no pack draws it. */
	public static final ConfigSpec.BooleanValue FAR_TERRAIN_DEBUG;
	/** MB of video memory the far terrain's geometry may take. */
	public static final ConfigSpec.IntValue FAR_GPU_MB;
	/** Whose far terrain gets drawn: auto, companion or off. */
	public static final ConfigSpec.ConfigValue<String> FAR_TERRAIN;
	/** Fade the far terrain out at the end of its range. */
	public static final ConfigSpec.BooleanValue FAR_EDGE_FADE;
	/** Pixels along a side of the far terrain's two shadow maps. */
	public static final ConfigSpec.IntValue FAR_SHADOW_SIZE;
	/** Draw the far terrain into the Shaders Companion views. */
	public static final ConfigSpec.BooleanValue FAR_TERRAIN_IN_VIEWS;
	/** In singleplayer, add generated chunks that are new or changed to the far terrain. */
	public static final ConfigSpec.BooleanValue FAR_AUTO_IMPORT;
	/** Blocks the far terrain leaves out, by id, mod (modid:*) or tag (#namespace:path). */
	public static final ConfigSpec.ConfigValue<List<? extends String>> FAR_HIDDEN_BLOCKS;
	/** Take the far terrain a server with our mod shares. */
	public static final ConfigSpec.BooleanValue FAR_SERVER_TERRAIN;
	/** The most disk one server's far terrain may take, in MB. */
	public static final ConfigSpec.IntValue FAR_SERVER_DISK_MB;
	/** The most KB a second a server may send far terrain at. */
	public static final ConfigSpec.IntValue FAR_SERVER_KBPS;

	static {
		ConfigSpec.Builder b = new ConfigSpec.Builder();

		// A boolean define takes only the key and its default; there is no range to check.
		ENABLED = b
			.comment("Draw the extra views (the cube around the camera and the mirror view) while a shader pack reads them."
				+ " Off stops all of the mod's drawing; /shaderscompanion on and off change this in game.")
			.define("enabled", true);

		// Default 512, limits 64 to 1024. At 512 a face is 262,144 pixels, and the six faces make
		// 1,572,864.
		FACE_SIZE = b
			.comment("Pixels per side of each of the six cube faces. Higher is sharper and costs more.")
			.defineInRange("faceSize", 512, 64, 1024);
		// With the default of 2 faces a frame, the six faces are all redrawn over three frames; 1
		// takes six frames and 6 takes one.
		FACES_PER_FRAME = b
			.comment("Cube faces redrawn each frame. 6 refreshes the whole view every frame; 2 every third frame.")
			.defineInRange("facesPerFrame", 2, 1, 6);
		// 0 is a sentinel for the render distance, which is why the range starts at 0; any other
		// value is a block count up to 4096.
		MAX_DISTANCE = b
			.comment("Furthest terrain drawn, in blocks. 0 uses the render distance.")
			.defineInRange("maxDistance", 0, 0, 4096);

		ENTITIES = b
			.comment("Draw mobs, players and other entities into the view.")
			.define("entities", true);
		// Default 48 blocks, limits 4 to 256.
		ENTITY_DISTANCE = b
			.comment("Furthest entity drawn, in blocks.")
			.defineInRange("entityDistance", 48, 4, 256);
		// The range allows 0 here, as it does for maxBlockEntities, with an upper limit of 1024
		// for both.
		MAX_ENTITIES = b
			.comment("Most entities drawn per frame, nearest first.")
			.defineInRange("maxEntities", 48, 0, 1024);
		// The help text's bands: under 16 blocks every frame, from 16 every 2nd, from 32 every
		// 3rd, from 48 every 4th.
		ENTITY_LOD = b
			.comment("Redraw far mobs and block entities into the views less often"
				+ " (every 2nd frame from 16 blocks away, every 3rd from 32, every 4th from 48),"
				+ " moving them with their last pose in between. Saves processor time in crowded places;"
				+ " mobs and block entities near you are redrawn every frame.")
			.define("entityLod", true);
		BLOCK_ENTITIES = b
			.comment("Draw block entities (chests, signs, banners, modded machines) into the view.")
			.define("blockEntities", true);
		// Default 24 blocks, half the entity default, with a lower upper limit of 128 against 256
		// for entities.
		BLOCK_ENTITY_DISTANCE = b
			.comment("Furthest block entity drawn, in blocks.")
			.defineInRange("blockEntityDistance", 24, 4, 128);
		// Default 32 block entities a frame, against 48 for entities.
		MAX_BLOCK_ENTITIES = b
			.comment("Most block entities drawn per frame, nearest first.")
			.defineInRange("maxBlockEntities", 32, 0, 1024);

		MIRROR = b
			.comment("Render the mirror view: the world mirrored in the largest water surfaces and glass walls on screen"
				+ " (as many as the shader pack asks for), for sharp reflections that show your own player.")
			.define("mirror", true);
		// Limits 25 to 100, so the mirror view is never drawn above the screen's own resolution.
		MIRROR_SCALE = b
			.comment("Resolution of the mirror view, in percent of the screen's. Lower is faster and blurrier.")
			.defineInRange("mirrorScale", 100, 25, 100);

		MIRROR_LOD = b
			.comment("Draw a mirror's view at a lower resolution while the mirror covers little of the screen"
				+ " (three quarters below about a third of the screen's centre, half below about a sixth).")
			.define("mirrorLod", true);
		// Defaults to on. Turning it off trades missing reflected shadows for fewer shadow draws
		// while a mirror is on screen.
		MIRROR_SHADOWS = b
			.comment("Keep the shadows of what the mirror view shows. Oculus draws only the shadows that can fall"
				+ " into your own view, so without this, things behind you lose their shadows in reflections,"
				+ " and the shadows come and go as you move. Off draws fewer shadows while a mirror is on screen.")
			.define("mirrorShadows", true);
		INSTALL_BUNDLED_PACK = b
			.comment("Install the shader pack this mod comes with (ABZA Shader) as shaderpacks/ABZA Shader.zip at"
				+ " startup, and update it with the mod. A file you put there yourself is never replaced.")
			.define("installBundledPack", true);
		// Gates the lattice values below: latticeSize and latticeBudget.
		LATTICE = b
			.comment("Keep the lattice while a shader pack reads it: a copy of the blocks around you (their shapes"
				+ " in quarter blocks, their light and what kind of block they are) that the pack uses for lighting"
				+ " that doesn't depend on what is on screen. Built from the world and updated only where blocks or"
				+ " light change.")
			.define("lattice", true);

		// defineInList gives a ConfigValue<Integer> rather than an IntValue, and accepts only 64,
		// 128 and 256. At 128 wide and 128 tall the lattice is 2,097,152 cells, so 32 MB is 16
		// bytes a cell. 256 wide holds four times the cells, hence 128 MB.
		LATTICE_SIZE = b
			.comment("Width of the lattice around you, in blocks (it is 128 blocks tall)."
				+ " 128 uses 32 MB of video memory, 256 uses 128 MB.")
			.defineInList("latticeSize", 128, List.of(64, 128, 256));
		// The default of 1,000 microseconds is 1 ms of each frame; the limits run from 0.1 ms to
		// 20 ms.
		LATTICE_BUDGET = b
			.comment("Most processor time spent on the lattice per frame, in microseconds. It is used up only"
				+ " while blocks wait to be read: on joining a world, after a teleport or while flying fast.")
			.defineInRange("latticeBudget", 1000, 100, 20_000);
		LIGHT_LEAK_FIX = b
			.comment("While a shader pack is on: smooth lighting takes no light from stairs, slabs and other"
				+ " partial blocks through their closed sides, so a wall of stairs with its flat back to a dark"
				+ " room doesn't light the floor, ceiling and walls along it with the daylight outside."
				+ " Off is Minecraft's own smooth lighting. The world's terrain is rebuilt when this changes.")
			.define("lightLeakFix", true);

		MATERIALS = b
			.comment("Give blocks without their own PBR maps material values (how smooth, how reflective,"
				+ " whether metal) for a shader pack that reads them: vanilla blocks and some tech mods' machines"
				+ " from the mod's own tables, other modded blocks from their sound, tags and name, and any block"
				+ " from config/shaderscompanion-materials.json or the .rules files in config/shaderscompanion"
				+ " (see example.rules there)."
				+ " A resource pack's own PBR maps win. Takes effect when the shader pack is next loaded.")
			.define("materials", true);
		FLUIDS = b
			.comment("Tell a shader pack that reads them about liquids: which liquid each modded liquid block is,"
				+ " each liquid's look (colour, fog inside it, glow, heat, thickness, waves, drops on the screen)"
				+ " from the liquid itself and config/shaderscompanion/fluids.txt, and which liquid you are in or"
				+ " last left. Takes effect when the shader pack is next loaded.")
			.define("fluids", true);

		FAR_STORE = b
			.comment("Far terrain past the chunk terrain: keep the mod's own copy of the world for it in"
				+ " shaderscompanion/lod (the chunks you load; in singleplayer the world's saved chunks too;"
				+ " on a server with Shaders Companion what it shares), for a shader pack that draws it,"
				+ " such as ABZA Shader 3. /shaderscompanion far on and far off change this and farTerrain together.")
			.define("farStore", true);
		// Default 150 microseconds, 0.15 ms a frame, limited to 20 to 2,000. That is far below
		// latticeBudget's default of 1,000.
		FAR_STORE_BUDGET = b
			.comment("Most processor time per frame spent copying the world for far terrain, in microseconds."
				+ " It is used up only while sections wait to be copied: on joining a world, after a teleport"
				+ " or while flying fast.")
			.defineInRange("farStoreBudget", 150, 20, 2_000);
		// Default 64 MB; the upper limit of 8,192 MB is 8 GB.
		FAR_STORE_CACHE_MB = b
			.comment("Memory for the far terrain kept ready near you, in MB.")
			.defineInRange("farStoreCacheMb", 64, 16, 8192);
		// The default of 4,096 MB is 4 GB, and the upper limit of 1,048,576 MB is 1 TB. This limit
		// covers every world and server together, whereas farServerDiskMb limits a single server.
		FAR_STORE_DISK_MB = b
			.comment("Most disk space for far terrain, in MB, every world and server together. Past it, joining a"
				+ " world deletes the far stores of the worlds and servers used longest ago (they fill again when"
				+ " you go back: a singleplayer world's from its saved chunks); the world you are in keeps its own."
				+ " The far stores of deleted singleplayer worlds are deleted too.")
			.defineInRange("farStoreDiskMb", 4096, 256, 1_048_576);
		// Default 1,024 blocks, limits 64 to 32,768.
		FAR_RANGE = b
			.comment("How far the far terrain reaches, in blocks.")
			.defineInRange("farRange", 1024, 64, 32_768);
		// Default 2 pixels a voxel, limits 1 to 8.
		FAR_PIXELS_PER_VOXEL = b
			.comment("Far terrain detail: the most pixels one of its voxels may cover before a finer level is used."
				+ " Lower is sharper and costs more.")
			.defineInRange("farPixelsPerVoxel", 2, 1, 8);
		FAR_TERRAIN_DEBUG = b
			.comment("Show the far terrain in the mod's debug view where the screen shows sky, while the shader pack"
				+ " doesn't draw it itself (a pack that reads it, such as ABZA Shader 3, does; needs farStore)."
				+ " /shaderscompanion far show, far show alone and far hide change this in game.")
			.define("farTerrainDebug", false);
		// Default 256 MB, limits 32 to 4,096 MB.
		FAR_GPU_MB = b
			.comment("Most video memory for the far terrain's geometry, in MB. The buffer grows to this as"
				+ " terrain is meshed.")
			.defineInRange("farGpuMb", 256, 32, 4096);
		// defineInList accepts only the exact strings auto, companion and off, and unlike
		// latticeSize gives a ConfigValue<String>.
		FAR_TERRAIN = b
			.comment("Whose far terrain is drawn past the chunk terrain while farStore is on: auto draws the mod's"
				+ " own unless a Voxy mod is loaded, companion draws the mod's own always, off draws none."
				+ " /shaderscompanion far mode changes this in game.")
			.defineInList("farTerrain", "auto", List.of("auto", "companion", "off"));
		// With the default farRange of 1,024, the fade covers the outer 102.4 blocks, starting at
		// 921.6.
		FAR_EDGE_FADE = b
			.comment("Fade the far terrain out over the last tenth of farRange with a pattern the shader pack's TAA"
				+ " smooths into a soft edge (only while the pack jitters it for TAA).")
			.define("farEdgeFade", true);
		// Default 2,048, limits 512 to 4,096. Two maps of 2,048 by 2,048 hold 8,388,608 texels, so
		// the stated 32 MB is 4 bytes a texel; at 4,096 the same rate gives 128 MB.
		FAR_SHADOW_SIZE = b
			.comment("The far terrain's shadow map, drawn while the shader pack reads it (ABZA Shader 3's"
				+ " \"Far terrain shadows\"): pixels along a side of each of its two maps, the near one (512 blocks"
				+ " around you) and the far one (out to farRange). Larger is sharper and takes more video memory"
				+ " (2048: 32 MB).")
			.defineInRange("farShadowSize", 2048, 512, 4096);
		// Read together with farStore and farTerrain: the help text has the views draw far terrain
		// only while farStore is on and farTerrain isn't off.
		FAR_TERRAIN_IN_VIEWS = b
			.comment("Draw the far terrain into the mod's own views (the cube and the mirror view, which the"
				+ " shader pack's reflections read) while farStore is on and farTerrain isn't off. The views draw"
				+ " it also while a Voxy mod draws the far terrain on screen: nothing else draws far terrain into them.")
			.define("farTerrainInViews", true);
		// Singleplayer only, per its help text; in multiplayer only what the server sends is
		// stored.
		FAR_AUTO_IMPORT = b
			.comment("In singleplayer, add generated chunks to the far terrain without /shaderscompanion lod import:"
				+ " every chunk the world saves complete (a pre-generator's such as Chunky's, or anything"
				+ " generated away from you) as it is saved, and on joining, the world's saved chunks within"
				+ " farRange that are new or changed since the far store last read them. Runs in the background"
				+ " while little else waits. In multiplayer only what the server sends you is stored.")
			.define("farAutoImport", true);
		// The key is given as a one-element path, and a supplier provides the five default ids.
		// The validator accepts any String, so entry syntax such as modid:* or #namespace:path is
		// not checked here. An empty list is allowed.
		FAR_HIDDEN_BLOCKS = b
			.comment("Blocks the far terrain leaves out, drawn as the air around them: block ids"
				+ " (minecraft:command_block), every block of a mod (modid:*) or block tags (#minecraft:...)."
				+ " The default leaves out command blocks (Lost Cities buildings can hold command blocks that"
				+ " turn into other blocks once you come near), structure blocks and jigsaw blocks;"
				+ " barriers, light blocks and structure voids are left out anyway."
				+ " A change applies from the next world join to what is stored from then on: places stored"
				+ " before keep what they had until you visit them again or run /shaderscompanion lod import.")
			.defineListAllowEmpty(List.of("farHiddenBlocks"),
				() -> List.of("minecraft:command_block", "minecraft:chain_command_block",
					"minecraft:repeating_command_block", "minecraft:structure_block", "minecraft:jigsaw"),
				entry -> entry instanceof String);
		// Per-server refusal comes from the far server deny command; this value switches taking
		// server terrain on or off for every server.
		FAR_SERVER_TERRAIN = b
			.comment("Take the far terrain a server with Shaders Companion shares (the world's saved chunks"
				+ " within your farRange, sent in the background, so you see what has been explored without"
				+ " going there; stored like the chunks you load). /shaderscompanion far server deny turns it"
				+ " down for one server.")
			.define("farServerTerrain", true);
		// The default of 2,048 MB is 2 GB for all of one server's worlds together.
		FAR_SERVER_DISK_MB = b
			.comment("Most disk space for far terrain one server sends you, in MB, all its worlds together;"
				+ " past it nothing more is asked for. Taking from a server also pauses while the disk has less"
				+ " than 2 GB free.")
			.defineInRange("farServerDiskMb", 2048, 64, 1_048_576);
		// The default of 1,024 KB a second is 1 MB a second. At that rate, a server's default
		// 2,048 MB allowance takes 2,048 seconds, about 34 minutes.
		FAR_SERVER_KBPS = b
			.comment("Most KB a second a server may send you far terrain at (the server has its own limit too).")
			.defineInRange("farServerKbps", 1024, 16, 1_048_576);

		// Comes after the last define, so every value above is part of the spec.
		SPEC = b.build();
	}

	/**
	 * No instances; everything is static.
	 */
	private Config() {}
}
