/*
 * Builds the farShare section of the server settings once, in the static initializer, and exposes
 * each setting as a static handle that FarShare reads through get() where it needs it. SPEC is the
 * finished spec built from the same builder.
 */
package com.dorvovo.shaderscompanion.server;

import com.dorvovo.shaderscompanion.config.ConfigSpec;

import java.util.List;

/** Server-side settings of far terrain sharing. */
public final class ShareConfig {

    /**
     * Built last, after every setting is defined and the farShare section is closed again.
     */
    public static final ConfigSpec SPEC;
    public static final ConfigSpec.BooleanValue SHARE;
    public static final ConfigSpec.IntValue RADIUS;
    public static final ConfigSpec.IntValue KBPS_PER_PLAYER;
    public static final ConfigSpec.IntValue KBPS_TOTAL;
    public static final ConfigSpec.BooleanValue UPDATES;
    public static final ConfigSpec.BooleanValue HIDE_ENCLOSED;
    public static final ConfigSpec.BooleanValue LAN;
    public static final ConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_DIMENSIONS;
    public static final ConfigSpec.IntValue CACHE_MB;

    static {
        ConfigSpec.Builder builder = new ConfigSpec.Builder();
        // Every setting defined from here until pop belongs to the farShare section.
        builder.comment(
                        "Far terrain sharing: a server with Shaders Companion sends its players who have the mod (and the far store on) the world's saved",
                        "chunks around them for their far terrain, so they see what has been explored without going there. Nothing is sent from player to",
                        "player, no chunk is generated for it, and a player can turn it down (/shaderscompanion far server deny).")
                .push("farShare");

        SHARE = builder.comment("Share the world's saved chunks with players who have Shaders Companion.")
                .define("enabled", true);
        // From 8 to 512, default 64; FarShare also caps each player's radius at the smaller of
        // this and the client's request, never below 1.
        RADIUS = builder.comment(
                        "Most chunks around a player that are sent (each player asks for at most their own farRange). 64 chunks = 1,024 blocks.")
                .defineInRange("radius", 64, 8, 512);
        // At least 16, the same floor FarShare applies to a client's requested rate; FarShare
        // multiplies the value by 1024 to get bytes.
        KBPS_PER_PLAYER = builder.comment("Most KB a second sent to one player.")
                .defineInRange("kbpsPerPlayer", 512, 16, 1 << 20);
        // Zero turns off the shared token pool in FarShare.serverTick; otherwise every column sent
        // draws on it.
        KBPS_TOTAL = builder.comment(
                        "Most KB a second sent to all players together (0: no limit beyond each player's).")
                .defineInRange("kbpsTotal", 4096, 0, 1 << 20);
        UPDATES = builder.comment(
                        "Send new and changed chunks as the server saves them (about 10 seconds after a change) to players for whom they are far terrain.")
                .define("updates", true);
        // Read once per tick in FarShare.serverTick and passed to the worker with every pack
        // request.
        HIDE_ENCLOSED = builder.comment(
                        "Before sending, replace every block that can't be seen from open air (enclosed on all six sides by full blocks) with the",
                        "rock around it, so far terrain never carries ores or hidden rooms deep in the ground (anti x-ray). Ores on cave walls still show.")
                .define("hideEnclosed", true);
        LAN = builder.comment("Also share when a singleplayer world is opened to LAN (with the players who join it).")
                .define("lan", true);
        // Empty by default; entries must be strings, and FarShare trims each one before comparing
        // it with the dimension id.
        EXCLUDED_DIMENSIONS = builder.comment(
                        "Dimensions never shared, by id (minecraft:the_nether).")
                .defineListAllowEmpty(List.of("excludedDimensions"), List::of,
                        entry -> entry instanceof String);
        CACHE_MB = builder.comment(
                        "Memory for columns already packed for sending, in MB (players near each other get the same columns).")
                .defineInRange("cacheMb", 32, 0, 1024);

        builder.pop();
        SPEC = builder.build();
    }

    private ShareConfig() {
    }
}
