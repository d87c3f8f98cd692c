/*
 * Runs the client side of the far-terrain exchange with a server. Network callbacks record the
 * hello and post offers and columns to the far worker. The worker turns offers into wants and
 * hands columns to the feed, putting its answers on the outbox. tick, on the client thread,
 * replies to the hello once the far store runs, sends the outbox entries whose epoch is still
 * current, and flushes byte acknowledgements. All connection state is static. A new hello, or a
 * change of level, resets it and bumps or clears the epoch, so anything decided under an older
 * epoch is dropped instead of sent.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.Config;
import com.dorvovo.shaderscompanion.far.ColumnWire;
import com.dorvovo.shaderscompanion.far.net.FarNet;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

/**
 * The client side of far terrain a server shares: it answers the server's hello (taking the terrain only
 * when the server shares it, the protocol matches, the config allows it and the player has not turned it
 * down for this server), turns the server's offers into wants, hands the columns that arrive to the far
 * worker and acknowledges them.
 *
 * <p>Columns arriving faster than the worker drains them are dropped at the door once the backlog is
 * full, and still acknowledged so the server keeps sending.
 */
public final class FarLink implements FarNet.ClientSide {
    /**
     * Three seconds in nanoseconds. identity reports waiting until this much time has passed since
     * the current level was first seen.
     */
    static final long HELLO_WAIT = 3_000_000_000L; // how long a new level waits for a hello

    /**
     * The payload backlog the client will hold before dropping further columns.
     */
    private static final long MAX_QUEUED = 32L << 20;

    /** The streaming window asked of the server. */
    private static final int WINDOW_KB = 2048;

    /** The level last asked about and when it was first seen, for how long a hello may still come. */
    private static ClientLevel seenLevel;
    /**
     * Set when identity first sees a new level.
     */
    private static long seenAt;

    /** The hello of the current connection and the level it was said on. */
    private static FarNet.Hello hello;
    private static ClientLevel helloLevel;

    /**
     * Read by the network callbacks and the worker-bound lambdas. Offers and columns whose epoch
     * differs are ignored.
     */
    private static volatile int epoch = -1; // -1: no hello this connection
    /**
     * Reset by each hello so tick replies once the far store runs. Cleared again by a stop or a
     * reset so the reply is repeated.
     */
    private static boolean replied;
    private static boolean accepted;
    /**
     * Chosen in reply and captured by each offer for the worker's want.
     */
    private static int radius;
    private static String declined;

    /** Where the player stands, published to the worker for choosing wants. */
    static volatile int playerChunkX;
    static volatile int playerChunkZ;

    /** Outbound (worker-thread decisions -> client tick sends them); drained only while the epoch matches. */
    static final ConcurrentLinkedQueue<Object> outbox = new ConcurrentLinkedQueue<>();

    /** Payload bytes posted to the worker and not yet handled. */
    private static final AtomicLong queuedBytes = new AtomicLong();

    /** Bytes handled or dropped since the last ack, flushed by the tick. */
    static final AtomicLong ackBytes = new AtomicLong();
    /**
     * Nanotime of the last Ack sent, for the 250 ms flush rule.
     */
    private static long lastAck;

    /**
     * Raised only in column and shown by status.
     */
    private static long dropped;

    /** Offers posted to the worker but not yet turned into wants; past the limit further offers are dropped. */
    private static final AtomicInteger offersWaiting = new AtomicInteger();
    private static final int MAX_OFFERS_WAITING = 8;

    /** The world ids the server named on the current connection, up to a limit. */
    private static final Set<String> worldIds = new HashSet<>();
    /**
     * The connection object the worldIds set belongs to, compared by reference, so a new
     * connection starts with an empty set.
     */
    private static Object worldIdsOf;
    private static final int MAX_WORLD_IDS = 8;

    /**
     * The ninth distinct non-empty world id on one connection is replaced with an empty id. Its
     * level is then stored under the server address alone. Every hello replaces the epoch, clears
     * the reply and acceptance state, empties the outbox and zeroes pending acks.
     */
    @Override
    public void hello(FarNet.Hello h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (worldIdsOf != mc.m_91403_()) {
            worldIdsOf = mc.m_91403_();
            worldIds.clear();
        }
        if (!h.worldId().isEmpty() && !worldIds.contains(h.worldId())) {
            if (worldIds.size() >= MAX_WORLD_IDS) {
                ShadersCompanion.LOGGER.warn("Shaders Companion far terrain: the server named more than {} worlds on this connection; this level's far terrain is kept under its address alone",
                        MAX_WORLD_IDS);
                h = new FarNet.Hello(h.protocol(), h.epoch(), "", h.shares(), h.maxRadius(), h.maxKbps());
            } else {
                worldIds.add(h.worldId());
            }
        }
        hello = h;
        helloLevel = mc.f_91073_;
        epoch = h.epoch();
        replied = false;
        accepted = false;
        declined = null;
        // Wants and stops decided under the previous hello must not reach the server under the new
        // epoch.
        outbox.clear();
        ackBytes.set(0);
    }

    /**
     * With 8 offers already waiting, the ninth raises the count to 9, finds it over the limit,
     * backs it out and is dropped.
     */
    @Override
    public void offer(FarNet.Offer o) {
        int e = epoch;
        FarWorker w = FarStore.worker;
        if (o.epoch() != e || w == null) return;
        if (offersWaiting.incrementAndGet() > MAX_OFFERS_WAITING) {
            // A worker that is behind: drop the offer instead of queuing without bound.
            offersWaiting.decrementAndGet();
            return;
        }
        // Read now, so the worker uses the radius that was current when the offer came.
        int r = radius;
        // The want is chosen on the worker, which holds the store.
        w.post(worker -> {
            offersWaiting.decrementAndGet();
            FarFeed feed = worker.feed;
            FarNodes store = worker.store();
            // When the feed is missing or belongs to another epoch, the server still gets an empty
            // want. tick drops it if the epoch has moved on.
            FarNet.Want want = feed != null && store != null && feed.epoch == e
                    ? feed.offer(store, o, playerChunkX, playerChunkZ, r, System.nanoTime())
                    : new FarNet.Want(e, o.id(), new long[0]);
            outbox.add(want);
        });
    }

    /**
     * The byte budget is reserved before posting and released when the worker runs the task. A
     * column that would push the backlog past MAX_QUEUED is backed out and dropped, but still
     * acknowledged.
     */
    @Override
    public void column(FarNet.Column c) {
        int e = epoch;
        FarWorker w = FarStore.worker;
        int bytes = c.data().length + 16;
        if (c.epoch() != e || w == null) return;
        if (queuedBytes.addAndGet(bytes) > MAX_QUEUED) {
            queuedBytes.addAndGet(-bytes);
            dropped++;
            ackBytes.addAndGet(bytes); // dropped still frees the wire; ack so the server keeps sending
            return;
        }
        w.post(worker -> {
            queuedBytes.addAndGet(-bytes);
            FarFeed feed = worker.feed;
            FarNodes store = worker.store();
            if (feed != null && store != null && feed.epoch == c.epoch()) {
                long now = System.nanoTime();
                feed.column(store, c, now);
                String stop = feed.stopNow(store, now);
                if (stop != null) {
                    // The stop reason sent is cut to at most 60 characters.
                    outbox.add(new FarNet.Stop(feed.epoch, stop.length() > 60 ? stop.substring(0, 60) : stop));
                }
            }
            // Acknowledged whether or not the feed took the column, so the server's window keeps
            // moving.
            ackBytes.addAndGet(bytes);
        });
    }

    /**
     * Whether a hello may still come for the current level, and the world id the hello of this level named.
     */
    static Identity identity(Minecraft mc) {
        // Resets the wait clock whenever the current level object changes.
        long now = System.nanoTime();
        if (mc.f_91073_ != seenLevel) {
            seenLevel = mc.f_91073_;
            seenAt = now;
        }
        if (hello == null || helloLevel != mc.f_91073_) {
            return new Identity(now - seenAt < HELLO_WAIT, null);
        }
        String id = hello.worldId();
        // An empty world id is reported as null, the same as no id.
        return new Identity(false, id != null && !id.isEmpty() ? id : null);
    }

    public static void tick(Minecraft mc) {
        if (mc.f_91074_ != null) {
            playerChunkX = mc.f_91074_.m_146902_().f_45578_;
            playerChunkZ = mc.f_91074_.m_146902_().f_45579_;
        }
        // Runs before anything is sent, so nothing from the old level's hello goes out.
        if (helloLevel != null && helloLevel != mc.f_91073_) {
            // The level changed: the hello belonged to the old one, and nothing is sent until the next one.
            hello = null;
            helloLevel = null;
            epoch = -1;
            accepted = false;
            declined = null;
            outbox.clear();
        }
        if (mc.m_91403_() == null) return; // no connection to send on

        // Reply once the far store runs for this world; a taken feed whose store stopped is ended.
        boolean running = hello != null
                && FarStore.runningFor(mc.f_91073_, FarFolders.serverKey(mc.m_91089_(), identity(mc).worldId()));
        // A feed that was taken while the store has stopped gets a Stop. Sending that Stop below
        // clears accepted, and replied is cleared so a later tick asks again.
        long now = System.nanoTime();
        if (accepted && !running) {
            outbox.add(new FarNet.Stop(epoch, "the far store is off"));
            replied = false;
        }
        // Waits more than six seconds after the last stop before replying again.
        if (hello != null && !replied && running && now - stoppedAt > 6_000_000_000L) {
            reply(mc);
        }
        Object out;
        while ((out = outbox.poll()) != null) {
            int e = messageEpoch(out);
            // messageEpoch gives -2 for unknown types, which never equals the no-hello value -1.
            if (e != epoch) continue; // decided under an earlier hello
            FarNet.CHANNEL.sendToServer(out);
            if (out instanceof FarNet.Stop s) {
                accepted = false;
                stoppedAt = now;
                declined = "stopped: " + s.reason();
                // Only stops other than the store being off are announced in chat.
                if (!s.reason().equals("the far store is off")) {
                    mc.f_91065_.m_93076_().m_93785_(Component
                            .m_237113_("Shaders Companion: no more far terrain from this server (" + s.reason() + ")")
                            .m_130940_(ChatFormatting.GRAY));
                }
            }
        }
        long acks = ackBytes.get();
        // Flushes once 256 KiB has piled up, or when 250 ms have passed since the last ack. The
        // sent amount is subtracted rather than zeroed, so bytes the worker adds meanwhile are
        // kept.
        if (acks > 0 && (acks >= 256 * 1024 || now - lastAck > 250_000_000L)) {
            ackBytes.addAndGet(-acks);
            lastAck = now;
            // The amount sent is capped at 2^30 so it fits an int.
            FarNet.CHANNEL.sendToServer(new FarNet.Ack(epoch, (int) Math.min(acks, 1L << 30)));
        }
    }

    private static int messageEpoch(Object o) {
        if (o instanceof FarNet.Want w) return w.epoch();
        if (o instanceof FarNet.Stop s) return s.epoch();
        return -2;
    }

    /**
     * Sets replied first, so a reply is sent once per hello or per reset. The decline checks run
     * in order, and the first one that fails gives the reason. A Reply always goes back, with take
     * false when declined.
     */
    private static void reply(Minecraft mc) {
        replied = true;
        FarNet.Hello h = hello;
        String server = FarFolders.serverBase(mc.m_91089_());
        Path lodRoot = FarFolders.lodRoot(mc.f_91069_.toPath());
        // The player's remembered choice for this server, or null.
        String remembered = FarChoices.get(lodRoot, server);
        declined = null;
        if (!h.shares()) {
            declined = "this server doesn't share its far terrain here";
        } else if (h.protocol() != FarNet.PROTOCOL) {
            // Only protocol 1 is understood.
            declined = "this server speaks far terrain protocol " + h.protocol()
                    + ", this game 1 (update the mod on one side)";
        } else if (!Config.FAR_SERVER_TERRAIN.get()) {
            declined = "turned off (farServerTerrain)";
        } else if ("deny".equals(remembered)) {
            declined = "turned down for this server (/shaderscompanion far server allow)";
        }
        boolean take = declined == null;
        // For example, farRange 512 gives 512/16+1 = 33 chunks. A server maximum of 20 lowers that
        // to 20, and the result is never below 1.
        radius = Math.max(1, Math.min(h.maxRadius(), FarTerrain.farRange() / 16 + 1));
        // The config rate capped by the server's. For example, server 1000 and config 500 give
        // 500, and the result is never below 16.
        int kbps = Math.max(16, Math.min(h.maxKbps(), Config.FAR_SERVER_KBPS.get()));
        if (take) {
            FarStore.startFeed(h.epoch(), new ColumnWire.Expect(mc.f_91073_.m_151560_(), mc.f_91073_.m_151559_(),
                    mc.f_91073_.m_9598_().m_175515_(Registries.f_256952_).m_206115_()), server);
            accepted = true;
            // Only the first acceptance for a server stores "allow" and shows the notice. A
            // remembered choice is acted on silently.
            if (remembered == null) {
                // The first time: remember it and tell the player, with a one-click way to turn it off;
                // a choice already remembered is not announced again.
                FarChoices.set(lodRoot, server, "allow");
                notice(mc, radius);
            }
        }
        FarNet.CHANNEL.sendToServer(new FarNet.Reply(FarNet.PROTOCOL, h.epoch(), take, radius, kbps, WINDOW_KB));
    }

    private static void notice(Minecraft mc, int radius) {
        Component deny = Component.m_237113_("[turn it off for this server]").m_130948_(Style.f_131099_
                .m_131140_(ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/shaderscompanion far server deny"))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("/shaderscompanion far server deny"))));
        // radius * 16 turns the chunk radius into the block figure shown, so 20 chunks read as 320
        // blocks.
        mc.f_91065_.m_93076_().m_93785_(Component
                .m_237113_(String.format(
                        "Shaders Companion: this server shares its far terrain. The world's saved chunks within %d"
                                + " blocks of you come in the background (at most %d MB on disk for this server). ",
                        radius * 16, Config.FAR_SERVER_DISK_MB.get()))
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(deny));
    }

    /** Whether a hello may still come for this level, and the server's world id if it named one. */
    record Identity(boolean waiting, String worldId) {}

    /** Whether far terrain from the server is being taken. */
    static boolean taking() {
        return hello != null && accepted;
    }

    /** The far store was reset: stop the server's feed and ask it again. */
    static void storeReset() {
        // stoppedAt is set so tick waits six seconds before replying again.
        if (hello != null && accepted) {
            outbox.add(new FarNet.Stop(hello.epoch(), "the far store is off"));
            accepted = false;
            replied = false;
            stoppedAt = System.nanoTime();
            declined = "the far store was reset; asking the server again";
        }
    }

    /**
     * Set when a Stop is sent or the store is reset. tick's reply waits more than six seconds past
     * it.
     */
    private static long stoppedAt;

    /** Remembers whether to take far terrain from this server, and acts on it now when a hello is there. */
    public static String choose(boolean allow) {
        Minecraft mc = Minecraft.m_91087_();
        // Only applies when m_91092_ is null and m_91089_ is set. Otherwise the choice is not
        // stored.
        if (mc.m_91092_() == null && mc.m_91089_() != null) {
            String server = FarFolders.serverBase(mc.m_91089_());
            FarChoices.set(FarFolders.lodRoot(mc.f_91069_.toPath()), server, allow ? "allow" : "deny");
            if (!allow && accepted && hello != null) {
                outbox.add(new FarNet.Stop(hello.epoch(), "turned off by the player"));
                FarStore.stopFeed();
            } else if (allow && hello != null && !accepted) {
                // Replying again also needs the far store to be running, and that is checked in
                // tick.
                replied = false; // the next tick replies again while the far store runs
            }
            return allow
                    ? "Far terrain from this server: on (it comes in the background while the far store runs)"
                    : "Far terrain from this server: off (what it sent stays stored; /shaderscompanion far server allow turns it back on)";
        }
        return "This is for servers: in singleplayer the far store reads the world itself";
    }

    /** The one-line status of far terrain from the server. */
    public static String status() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91092_() != null) {
            return "singleplayer (the far store reads the world itself)";
        }
        if (mc.f_91073_ == null) return "no world";
        if (hello == null) {
            return identity(mc).waiting()
                    ? "waiting for the server's hello"
                    : "the server doesn't have Shaders Companion (far terrain is what you load)";
        }
        // The world id is shown as an 8-character hash from FarFolders.hash, not as the id itself.
        String world = "world " + (hello.worldId().isEmpty() ? "without an id" : FarFolders.hash(hello.worldId(), 8));
        if (!replied) return world + "; waiting for the far store (farStore)";
        if (!accepted) return world + "; not taken: " + declined;
        FarWorker w = FarStore.worker;
        String feed = w == null ? null : w.feedStatus;
        // The feed status comes from the worker, and "starting" is shown until it publishes one.
        return String.format("%s; taking it, radius %d chunks: %s%s", world, radius,
                feed != null ? feed : "starting",
                dropped > 0 ? ", " + dropped + " dropped (the worker was behind)" : "");
    }
}
