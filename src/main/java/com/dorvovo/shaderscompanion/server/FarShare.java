/*
 * Runs per-player far terrain sessions on the server: init installs this class as FarNet's
 * handler, and each client reply, want, ack or stop is matched to a session by player and epoch.
 * hello creates or resets a session and sends the server's terms; an accepted reply clamps them
 * and asks ShareWorker for a plan, renewed as the player moves. serverTick visits accepted
 * sessions in rotating order, taking finished plans, sending offers, handing wanted columns to the
 * worker and sending packed columns under per-player tokens, a shared token pool and a window of
 * unacknowledged bytes. chunkSaved pushes freshly saved chunks into sessions; serverStarted and
 * serverStopping reset all the static state.
 */
package com.dorvovo.shaderscompanion.server;

import com.mojang.brigadier.CommandDispatcher;
import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.far.SavedChunks;
import com.dorvovo.shaderscompanion.far.WorldIds;
import com.dorvovo.shaderscompanion.far.net.FarNet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Sends the world's saved chunks to players who have the mod, as their far terrain.
 * Reading and packing run on a worker; sending is paced per player, in total, and by
 * the bytes a player has not yet acknowledged.
 */
public final class FarShare implements FarNet.ServerSide {
    private static MinecraftServer server;
    /**
     * Read or created by the first hello after a server starts, then reused for every player.
     */
    private static String worldId;
    private static ShareWorker worker;

    /**
     * One session per player, kept across dimension changes and reset by each hello.
     */
    private static final Map<UUID, ShareSession> sessions = new HashMap<>();
    /**
     * One SavedChunks per shared dimension, created on the first hello there and used by all its
     * players' sessions.
     */
    private static final Map<ResourceKey<Level>, SavedChunks> saved = new HashMap<>();

    /**
     * Bytes all players together may still send; refilled in serverTick up to one second of
     * kbpsTotal and allowed to go negative when a column overshoots.
     */
    private static double totalTokens;
    private static long lastTotalRefill;

    // Sessions in a rotating order, so each tick starts with a different one.
    private static final List<ShareSession> order = new ArrayList<>();
    /**
     * Incremented every tick; Math.floorMod keeps the start index in range even after the counter
     * overflows.
     */
    private static int firstInOrder;

    /**
     * Set once and never cleared, so a protocol mismatch is logged only once per run.
     */
    private static boolean warnedProtocol;

    private FarShare() {
    }

    public static void init() {
        FarNet.server = new FarShare();
    }

    /**
     * Clears worldId along with the sessions and stores, so the new world's id is read again on
     * the next hello.
     */
    public static void serverStarted(MinecraftServer s) {
        server = s;
        worldId = null;
        worker = new ShareWorker();
        sessions.clear();
        saved.clear();
    }

    public static void serverStopping() {
        if (worker != null) {
            worker.stop();
        }
        worker = null;
        sessions.clear();
        saved.clear();
        server = null;
    }

    public static void playerEnteredLevel(ServerPlayer player) {
        hello(player);
    }

    public static void playerLoggedOut(ServerPlayer player) {
        sessions.remove(player.m_20148_());
    }

    /**
     * Needs a running server and the enabled setting, plus either m_6982_() or both m_6992_() and
     * the lan setting.
     */
    private static boolean sharing() {
        return server != null && ShareConfig.SHARE.get()
                && (server.m_6982_()
                || (server.m_6992_() && ShareConfig.LAN.get()));
    }

    private static boolean excluded(ResourceKey<Level> dimension) {
        String id = dimension.m_135782_().toString();
        for (String entry : ShareConfig.EXCLUDED_DIMENSIONS.get()) {
            if (entry.trim().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static void hello(ServerPlayer player) {
        // Nothing is sent while no server or worker runs, to players for whom FarNet.present is
        // false, or when m_7779_ holds for the player's profile.
        if (server == null || worker == null || server.m_7779_(player.m_36316_())
                || !FarNet.present(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // An excluded dimension, or sharing turned off, still yields a session and a Hello, with
        // shares false and no SavedChunks.
        boolean shares = sharing() && !excluded(level.m_46472_());
        SavedChunks levelChunks = shares
                ? saved.computeIfAbsent(level.m_46472_(), key -> new SavedChunks(level)) : null;
        if (worldId == null) {
            try {
                worldId = WorldIds.readOrCreate(
                        server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize());
            } catch (IOException e) {
                // Left empty rather than null so later hellos don't retry the file and repeat the
                // warning.
                worldId = "";
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion far share: couldn't read or write the world's id: {}",
                        e.toString());
            }
        }
        ShareSession session = sessions.computeIfAbsent(player.m_20148_(), ShareSession::new);
        session.reset(player, levelChunks, shares);
        // Protocol 1, the server's radius and its per-player rate are the terms the client's reply
        // is later clamped against.
        FarNet.send(player, new FarNet.Hello(FarNet.PROTOCOL, session.epoch, worldId, shares,
                ShareConfig.RADIUS.get(), ShareConfig.KBPS_PER_PLAYER.get()));
    }

    private static ShareSession session(ServerPlayer player, int epoch) {
        ShareSession session = sessions.get(player.m_20148_());
        // A message whose epoch is not the session's current one, or whose player object is not
        // the one the session holds, finds no session.
        return session != null && session.epoch == epoch && session.player == player
                ? session : null;
    }

    @Override
    public void reply(ServerPlayer player, FarNet.Reply message) {
        ShareSession session = session(player, message.epoch());
        long now = System.nanoTime();
        if (session == null || session.accepted || !session.shares || !message.accept()) {
            return;
        }

        // A repeated reply within five seconds in the same epoch is ignored.
        if (session.lastReplyEpoch == session.epoch
                && now - session.lastReplyAt < ShareSession.REPLY_INTERVAL) {
            return;
        }
        // Checked after the other conditions, so a mismatched client is never accepted and may
        // reply again.
        if (message.protocol() != FarNet.PROTOCOL) {
            if (!warnedProtocol) {
                warnedProtocol = true;
                ShadersCompanion.LOGGER.info("Shaders Companion far share: {} speaks far"
                                + " terrain protocol {}, this server {}: nothing is shared with"
                                + " such players",
                        player.m_36316_().getName(), message.protocol(), FarNet.PROTOCOL);
            }
            return;
        }
        session.accepted = true;
        session.lastReplyAt = now;
        session.lastReplyEpoch = session.epoch;
        // A client asking for radius 200 under the default 64 gets 64; one asking for 0 gets 1.
        session.radius = Math.max(1, Math.min(message.radius(), ShareConfig.RADIUS.get()));
        // Clamped between 16 KB and the per-player setting, then turned into bytes: asking for 8
        // KB gives 16 × 1024 = 16384 bytes a second.
        session.bytesPerSecond =
                Math.max(16, Math.min(message.kbps(), ShareConfig.KBPS_PER_PLAYER.get()))
                        * 1024L;

        // The most this server sends a player before she has answered an ack.
        session.window = Math.max(64, Math.min(message.windowKb(), 8192)) * 1024L;
        // A 10 KB window request becomes 64 KB and 10000 becomes 8192 KB. Token refill and the
        // three-second quiet period in tick both count from this moment.
        session.acceptedAt = System.nanoTime();
        session.lastRefill = session.acceptedAt;
        plan(session);
        ShadersCompanion.LOGGER.info("Shaders Companion far share: sharing {}'s far terrain with"
                        + " {} (radius {} chunks, {} KB a second)",
                session.dimension.m_135782_(), player.m_36316_().getName(), session.radius,
                session.bytesPerSecond / 1024);
    }

    @Override
    public void want(ServerPlayer player, FarNet.Want message) {
        ShareSession session = session(player, message.epoch());
        if (session != null && session.accepted) {
            session.want(message);
        }
    }

    @Override
    public void ack(ServerPlayer player, FarNet.Ack message) {
        ShareSession session = session(player, message.epoch());
        if (session != null) {
            // Clamped at zero, so acking more bytes than are outstanding can't push inFlight
            // negative and widen the window.
            session.inFlight = Math.max(0, session.inFlight - message.bytes());
        }
    }

    @Override
    public void stop(ServerPlayer player, FarNet.Stop message) {
        ShareSession session = session(player, message.epoch());
        if (session != null && session.accepted) {
            ShadersCompanion.LOGGER.info("Shaders Companion far share: {} stopped taking far"
                    + " terrain ({})", player.m_36316_().getName(), message.reason());
            session.stopSending();
        }
    }

    private static void plan(ShareSession session) {
        // While planning is set, tick starts no other plan; the centre is kept to measure how far
        // the player moves afterwards.
        session.planning = true;
        session.planCenterX = session.chunkX();
        session.planCenterZ = session.chunkZ();
        worker.plan(session, session.epoch, session.saved,
                session.planCenterX, session.planCenterZ, session.radius);
    }

    /** Pushes a saved full chunk, on the server thread, to the sessions for which it is far terrain. */
    public static void chunkSaved(ServerLevel level, ChunkAccess chunk) {
        // Nothing happens without sessions, with updates off, for chunks whose status is not
        // f_62326_, or when m_18695_() is false.
        if (server == null || sessions.isEmpty() || !ShareConfig.UPDATES.get()
                || chunk.m_6415_() != ChunkStatus.f_62326_
                || !server.m_18695_()) {
            return;
        }

        long pos = chunk.m_7697_().m_45588_();
        int now = (int) (System.currentTimeMillis() / 1000L);
        int viewDistance = server.m_6846_().m_11312_();
        for (ShareSession session : sessions.values()) {
            // Each accepted session in the chunk's dimension decides with farFor, given the
            // server's current view distance, whether it takes the push.
            if (session.accepted && session.dimension == level.m_46472_()
                    && session.farFor(pos, viewDistance)) {
                session.push(pos, now);
            }
        }
    }

    public static void serverTick() {
        if (server == null || worker == null || sessions.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        long totalRate = ShareConfig.KBPS_TOTAL.get() * 1024L;
        // With the default 4096 KB a second (4194304 bytes) and 50 ms since the last tick, about
        // 209715 bytes are added; the one-second cap also bounds the first refill, when
        // lastTotalRefill is still zero.
        if (totalRate > 0) {
            totalTokens = Math.min(totalRate,
                    totalTokens + totalRate * ((now - lastTotalRefill) / 1e9));
        } else {
            // Zero means no total limit: the pool stays empty and the send loop skips that check.
            totalTokens = 0;
        }
        lastTotalRefill = now;

        int viewDistance = server.m_6846_().m_11312_();
        int nowSeconds = (int) (System.currentTimeMillis() / 1000L);
        boolean hide = ShareConfig.HIDE_ENCLOSED.get();
        order.clear();
        order.addAll(sessions.values());
        int count = order.size();
        // With three sessions and firstInOrder 7, first is 1 and the order is 1, 2, 0, so no
        // player is always served first from the shared pool.
        int first = Math.floorMod(firstInOrder++, count);
        for (int i = 0; i < count; i++) {
            ShareSession session = order.get((first + i) % count);
            if (session.accepted && !session.player.m_213877_()) {
                tick(session, now, nowSeconds, viewDistance, hide, totalRate);
            }
        }
        order.clear();
    }

    private static void tick(ShareSession session, long now, int nowSeconds, int viewDistance,
                             boolean hide, long totalRate) {
        session.ticked++;

        // Plans the worker finished; those of an older epoch are dropped.
        ShareSession.Plan plan;
        while ((plan = session.plans.poll()) != null) {
            if (plan.epoch() == session.epoch) {
                session.newPlan(plan);
            }
        }

        // The player moved far from where the set was computed: compute another.
        if (!session.planning
                && Math.max(Math.abs(session.chunkX() - session.planCenterX),
                Math.abs(session.chunkZ() - session.planCenterZ)) > ShareSession.REPLAN_CHUNKS) {
            plan(session);
        }

        // Nothing is offered or sent in the first three seconds after acceptance.
        if (now - session.acceptedAt < ShareSession.START_DELAY) {
            return;
        }

        // An offer left unanswered for thirty seconds is given up.
        if (session.offerOut() && now - session.offerSentAt > ShareSession.OFFER_TIMEOUT) {
            session.offerTimedOut();
        }

        // A new offer once the last one is answered and few columns are still wanted.
        if (!session.offerOut() && session.wanted.size() < 256) {
            FarNet.Offer offer = session.nextOffer(viewDistance, nowSeconds);
            if (offer != null) {
                session.offerSentAt = now;
                FarNet.send(session.player, offer);
            }
        }

        // Wanted columns go to the worker, bounded per session and across all sessions.
        while (!session.wanted.isEmpty()
                && session.reads.get() < ShareSession.MAX_READS
                && worker.reads.get() < ShareWorker.MAX_READS
                && session.ready.size() < ShareSession.MAX_READY) {
            worker.pack(session, session.epoch, session.saved,
                    session.wanted.dequeueLong(), session.wantedStamps.dequeueInt(), hide);
        }

        // Bytes leave while their allowance holds: of this player, of everyone together, and
        // of what she has not answered with an ack; what waits gets met another tick.
        session.tokens = Math.min(session.bytesPerSecond,
                session.tokens + session.bytesPerSecond * ((now - session.lastRefill) / 1e9));
        session.lastRefill = now;
        ShareSession.Ready ready;
        while ((ready = session.ready.peek()) != null) {
            if (ready.epoch() != session.epoch) {
                session.ready.poll();
                continue;
            }
            // Every column counts as its data plus 16 bytes, against tokens, the window and the
            // bytes-sent total.
            int size = ready.data().length + 16;
            // The window applies only while something is in flight, so a column larger than the
            // window still goes when nothing is outstanding. Tokens may end negative: with 100
            // left, a 5000-byte column leaves -4900, which later refills repay.
            if ((session.inFlight > 0 && session.inFlight + size > session.window)
                    || session.tokens <= 0 || (totalRate > 0 && totalTokens <= 0)) {
                break;
            }
            session.ready.poll();
            FarNet.send(session.player, new FarNet.Column(session.epoch,
                    ChunkPos.m_45592_(ready.pos()), ChunkPos.m_45602_(ready.pos()),
                    ready.stamp(), ready.data()));
            session.tokens -= size;
            if (totalRate > 0) {
                totalTokens -= size;
            }
            session.inFlight += size;
            session.bytesSent += size;
            // An empty packed column is still sent, but counted as not complete rather than as a
            // column sent.
            if (ready.data().length == 0) {
                session.notComplete++;
            } else {
                session.columnsSent++;
            }
        }
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("farshare")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    for (String line : status()) {
                        context.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    }
                    return 1;
                }));
    }

    static String[] status() {
        List<String> lines = new ArrayList<>();
        if (server == null || worker == null) {
            return new String[]{"Far terrain sharing: no server running"};
        }
        lines.add(String.format("Far terrain sharing: %s; radius %d chunks, %d KB/s a player,"
                        + " %s in all; updates %s; enclosed blocks %s",
                sharing() ? "on" : "off"
                        + (server.m_6982_() ? ""
                        : " (a singleplayer world shares only while open to LAN)"),
                ShareConfig.RADIUS.get(), ShareConfig.KBPS_PER_PLAYER.get(),
                ShareConfig.KBPS_TOTAL.get() == 0 ? "no limit"
                        : ShareConfig.KBPS_TOTAL.get() + " KB/s",
                ShareConfig.UPDATES.get() ? "on" : "off",
                ShareConfig.HIDE_ENCLOSED.get() ? "hidden" : "sent"));
        // With 50 columns packed in 100,000,000 ns this shows 2.00 ms each; cache bytes shifted
        // right by 20 give whole MB.
        lines.add(String.format("Worker: %d columns packed (%.2f ms each), %d from its cache"
                        + " (%d MB), %d tasks waiting, %d reads in flight, %d failures",
                worker.packed, worker.packed == 0 ? 0
                        : worker.packNanos / 1e6 / worker.packed,
                worker.cacheHits, worker.cacheBytes() >> 20, worker.queued(),
                worker.reads.get(), worker.failures));
        for (ShareSession s : sessions.values()) {
            lines.add(String.format("%s in %s: %s; %d columns sent (%.1f MB), %d not complete;"
                            + " last plan %d columns around %d, %d%s; %d offered (%d new or"
                            + " changed; %d left out as the game's own chunks, %d as offered"
                            + " before), %d wanted, %d to offer, %d waiting to be read;"
                            + " epoch %d, %d plans queued (epochs %s), removed %s, ticked %d",
                    s.player.m_36316_().getName(), s.dimension.m_135782_(),
                    !s.shares ? "not shared here" : s.accepted ? "taking it" : "not taking it",
                    s.columnsSent, s.bytesSent / 1048576.0, s.notComplete,
                    s.lastPlan, s.planCenterX, s.planCenterZ,
                    s.planning ? " (planning)" : "",
                    s.offeredTotal, s.pushesOffered, s.skippedNotFar, s.skippedOffered,
                    s.wantedTotal, s.toOffer(), s.wanted.size(),
                    s.epoch, s.plans.size(),
                    s.plans.stream().map(pl -> Integer.toString(pl.epoch())).toList(),
                    s.player.m_213877_(), s.ticked));
        }
        return lines.toArray(String[]::new);
    }
}
