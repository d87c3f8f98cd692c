/*
 * Serializes all access to one FarNodes store on a single low-priority daemon thread, fed by an
 * unbounded queue of captures, import batches and Consumer tasks. Other threads post work, or call
 * ask to get a future back. Each loop pass takes at most one task and dispatches it by type, with
 * generation and owner checks. It then runs due rebuilds, trimming, disk writes, import pumping
 * and residency work, and finally refreshes the volatile fields that other threads read. The
 * store, importers, feed and residency change together: replaceStore stops imports before closing
 * the store, and a failed pass drops all of them.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.Config;
import com.dorvovo.shaderscompanion.far.CapturedSection;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The far store's one worker thread: the only place the {@link FarNodes} tree is touched. Everything else
 * reaches the tree by posting a task to the queue.
 *
 * Reads must run on this thread too, so they post as well, through {@link #ask}.
 */
final class FarWorker {
    /** Run due rebuilds at least this often while the queue is busy. */
    private static final long REBUILD_PASS_NANOS = 100_000_000L;
    /** Auto import reads are pumped only while fewer tasks than this are queued. */
    private static final int AUTO_QUEUE = 64;

    /**
     * Only the three post overloads add to it, so run can tell tasks apart by type and cast
     * anything that isn't a capture or a batch to a Consumer.
     */
    private final LinkedBlockingQueue<Object> tasks = new LinkedBlockingQueue<>();
    final Thread thread;

    /**
     * Null while the store is off, after a replacement whose supplier gave null, and after a
     * failed pass.
     */
    private FarNodes store;
    /**
     * The manual import, at most one at a time; a Loaded batch is applied to it only while the
     * batch's owner is this exact instance.
     */
    private FarImport importer;
    /** Automatic import of saved chunks; pumped only while no manual import runs. */
    private FarImport autoImporter;
    /**
     * Marks the last runDueRebuilds call, so the REBUILD_PASS_NANOS gap can be measured while the
     * queue stays busy.
     */
    private long lastRebuildPass;
    /**
     * Zero forces the next publish through whatever the queue holds.
     */
    private long lastPublish;

    /**
     * Cleared just before a blocking or timed wait, and set again once a task or a timeout wakes
     * the loop.
     */
    volatile boolean busy;
    /**
     * From here to diskError, only publish writes these fields, so readers get a snapshot that is
     * at most about 50ms old while the queue is busy.
     */
    volatile long sectionsStored;
    volatile long sessionNew;
    volatile long sessionChanged;
    /** This session recaptures that matched what the store already held: no change, so nothing to do. */
    volatile long sessionUnchanged;
    volatile int nodesInMemory;
    /** How many of the in-memory nodes are compact rather than full. */
    volatile int compactInMemory;
    volatile long bytesInMemory;
    volatile int rebuildsWaiting;
    volatile long nodesDropped;
    volatile double ingestMicros;
    volatile double rebuildMicros;
    volatile long diskBytes;
    volatile int regionFiles;
    volatile String diskError;
    /**
     * Set when an import starts and refreshed during it; after the import ends it keeps the final
     * summary, and publish never clears it.
     */
    volatile FarImport.Progress importProgress;
    /** Queued auto-import candidates; -1 when auto-import is off. */
    volatile int autoWaiting = -1;
    volatile int autoComplete;
    volatile Queue<Long> recaptures;
    volatile StateIds publishedStates;

    /**
     * Start, stop and refusal lines for manual imports; the worker only ever adds to it.
     */
    final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();

    /** The live capture feed, worker-owned like {@link #store}. */
    FarFeed feed;
    volatile String feedStatus;
    volatile BiomeIds publishedBiomes;

    /** Cross-thread: whether far terrain should be meshed. */
    volatile boolean meshingWanted;

    /** The residency manager, worker-owned like {@link #store}: null while nothing needs meshing. */
    volatile FarResidency residency;
    /** The mesher, created once and kept across residency restarts. */
    volatile FarMesher mesher;
    /** The client's latest camera fix; the seed for a freshly built manager. */
    private FarResidency.View lastView;
    /** The residency's status line; null without a residency. */
    volatile String meshStatus;

    /**
     * The loop starts at once; as a daemon thread it never keeps the JVM alive, so closing at exit
     * is left to the hook.
     */
    FarWorker() {
        this.thread = new Thread(this::run, "Shaders Companion far store");
        this.thread.setDaemon(true);
        this.thread.setPriority(Thread.MIN_PRIORITY);
        this.thread.start();
        // Close the store at JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(this::closeAtExit, "Shaders Companion far store shutdown"));
    }

    /** Post an incoming capture; dropped at application time if its generation is stale. */
    void post(CapturedSection section) {
        // No capacity is set on the queue, so add never blocks the posting thread.
        tasks.add(section);
    }

    /** A finished import batch; dropped at application time unless its importer is still running. */
    void post(FarImport.Loaded loaded) {
        tasks.add(loaded);
    }

    /**
     * The task runs on the worker with the worker as its argument, so it may touch store, feed and
     * residency directly.
     */
    void post(Consumer<FarWorker> task) {
        tasks.add(task);
    }

    /**
     * Run a read on the worker thread and hand back what it computed. The tree mutates in place there, so
     * readers must never hold a node.
     */
    <T> CompletableFuture<T> ask(Function<FarNodes, T> function) {
        // The future completes on the worker thread, so stages chained without an executor run
        // there too; the function receives null when no store is open.
        CompletableFuture<T> future = new CompletableFuture<>();
        post(worker -> {
            try {
                future.complete(function.apply(worker.store));
            } catch (Throwable t) {
                // A throwing read fails only its own future and never reaches run's error path,
                // which would shut the store off.
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    int queued() {
        return tasks.size();
    }

    void replaceStore(Supplier<FarNodes> next) {
        // Worker-thread only. Stop a running import or auto-import first so none of the
        // old store's work carries into the new one.
        if (importer != null) {
            importer.stopped = true;
            endImport();
        }
        stopAutoImport();
        // Clear before closing: a close failure must leave "no store" behind, not a
        // closed one that every later task would trip over.
        FarNodes old = this.store;
        this.store = null;
        this.feed = null;
        if (old != null) {
            try {
                old.close();
            } catch (RuntimeException e) {
                ShadersCompanion.LOGGER.error("Shaders Companion far store: closing {} {} failed", old.world, old.dimension, e);
            }
        }
        // The supplier runs on the worker after the old store is closed; a null result leaves the
        // store off, as closeAtExit relies on.
        this.store = next.get();
        // The new store's counters must appear immediately, not after the next trickle of captures.
        this.lastPublish = 0L;
        publish(System.nanoTime());
    }

    /** The current store. Worker-thread only. */
    FarNodes store() {
        return store;
    }

    void startImport(FarImport next) {
        // At most one at a time: supersede any running one.
        if (importer != null) {
            importer.stopped = true;
            endImport();
        }
        // A generation mismatch means the import was planned against a store that has since been
        // replaced, so it is refused.
        if (store == null || store.generation != next.generation) {
            messages.add("Far store import not started: the store is off");
            return;
        }
        // Plan first: an unreadable world directory must not leave a half-started import behind.
        try {
            next.plan(store);
        } catch (IOException e) {
            messages.add("Far store import not started: " + e);
            return;
        }
        importer = next;
        // Publish the total now.
        importProgress = next.progress(null);
        String line = String.format("Far store import: %d chunks to read within %d chunks of %d, %d", next.total(),
                next.radius, next.centerX, next.centerZ);
        ShadersCompanion.LOGGER.info("Shaders Companion {}", line);
        messages.add(line);
    }

    /**
     * Begin the automatic import of saved chunks. A manual import in progress takes precedence: the auto
     * import is pumped only while none runs.
     */
    void startAutoImport(FarImport next) {
        // Any previous auto import is stopped and its summary logged, even when this one then
        // fails to plan.
        stopAutoImport();
        if (store == null || store.generation != next.generation) {
            return;
        }
        // Same discipline as the manual import: an unreadable world directory never starts.
        try {
            next.planSaved(store);
        } catch (IOException e) {
            ShadersCompanion.LOGGER.warn("Shaders Companion far store auto import not started: {}", e.toString());
            return;
        }
        autoImporter = next;
        // A log line, not a chat message.
        ShadersCompanion.LOGGER.info("Shaders Companion far store auto import: {} saved chunks new or changed since last read within {} chunks of {}, {}", next.total(),
                next.radius, next.centerX, next.centerZ);
    }

    /** Hand a just-saved chunk to the running auto import, if it still belongs to that session. */
    void autoSaved(long pos, int generation) {
        // A save from an older store generation never enters the current queue; with no auto
        // import running, the position is dropped.
        if (autoImporter != null && autoImporter.generation == generation) {
            autoImporter.add(pos);
        }
    }

    private void stopAutoImport() {
        if (autoImporter != null) {
            // Once autoImporter no longer points at it, run drops any of its batches still in
            // flight.
            autoImporter.stopped = true;
            if (store != null) {
                // Summary to the log only.
                ShadersCompanion.LOGGER.info("Shaders Companion {}", autoImporter.summary(store));
            }
            autoImporter = null;
        }
    }

    void stopImport() {
        if (importer != null) {
            importer.stopped = true;
            endImport();
        } else {
            messages.add("No far store import is running");
        }
    }

    private void endImport() {
        // Callers guarantee importer is non-null; without a store there is nothing to summarize
        // against, so a fixed line is used.
        String summary = store != null ? importer.summary(store) : "Far store import stopped";
        ShadersCompanion.LOGGER.info("Shaders Companion {}", summary);
        importProgress = importer.progress(summary);
        messages.add(summary);
        importer = null;
    }

    private void run() {
        while (true) {
            Object task;
            try {
                long now = System.nanoTime();
                // The loop treats Long.MAX_VALUE as nothing scheduled.
                long wait = store == null ? Long.MAX_VALUE : store.nanosUntilWork(now);
                // Wake at least every REBUILD_PASS_NANOS while auto import reads are waiting.
                if (autoImporter != null && autoImporter.waiting() > 0) {
                    wait = Math.min(wait, REBUILD_PASS_NANOS);
                }
                // The residency's own due work.
                FarResidency r = residency;
                if (r != null) {
                    wait = Math.min(wait, r.nanosUntilWork());
                }
                // Nothing due blocks until a task arrives; work already due only takes a ready
                // task and goes on to upkeep; otherwise it waits until the due time, capped at one
                // second, so a 30ms wait polls 30ms and a 5s wait polls 1s.
                if (wait == Long.MAX_VALUE) {
                    busy = false;
                    task = tasks.take();
                } else if (wait <= 0) {
                    task = tasks.poll();
                } else {
                    busy = false;
                    // Wake at least once a second.
                    task = tasks.poll(Math.min(wait, 1_000_000_000L), TimeUnit.NANOSECONDS);
                }
            } catch (InterruptedException ignored) {
                // An interrupt only restarts the loop; the thread never exits.
                continue;
            }
            busy = true;
            try {
                long now = System.nanoTime();
                if (task instanceof CapturedSection section) {
                    // The generation guard drops captures made for an older generation of the store.
                    if (store != null && section.generation == store.generation) {
                        store.ingest(section, now);
                    }
                } else if (task instanceof FarImport.Loaded loaded) {
                    // A result routes only to the import that asked for it.
                    if (store != null && loaded.owner() == importer && importer != null) {
                        importer.accept(loaded, store, now);
                    } else if (store != null && loaded.owner() == autoImporter && autoImporter != null) {
                        autoImporter.accept(loaded, store, now);
                    }
                    // Otherwise its importer is gone: dropped.
                } else if (task != null) {
                    ((Consumer<FarWorker>) task).accept(this);
                }
                if (store != null) {
                    // Due rebuilds run when the queue is idle, and at least every REBUILD_PASS_NANOS
                    // while it is busy, with a smaller time budget then.
                    if (task == null || tasks.isEmpty() || now - lastRebuildPass > REBUILD_PASS_NANOS) {
                        lastRebuildPass = now;
                        store.runDueRebuilds(now,
                                task == null || tasks.isEmpty() ? 50_000_000L : 10_000_000L);
                    }
                    // Trimming and scheduled writes run after every task, not just on rebuild
                    // passes.
                    store.trim(now);
                    store.writeWhenDue(now);
                    // A manual import pre-empts the auto one, which is neither pumped nor stopped
                    // meanwhile and resumes once the manual import ends.
                    if (importer != null) {
                        importer.pump(this);
                        if (importer.finished()) {
                            endImport();
                        } else if (now - lastPublish >= 50_000_000L) {
                            importProgress = importer.progress(null);
                        }
                    } else if (autoImporter != null && tasks.size() < AUTO_QUEUE
                            && Config.FAR_AUTO_IMPORT.get()) {
                        autoImporter.pump(this);
                    }
                }
                // This runs even without a store, so a residency left over from a closed store is
                // closed here.
                syncResidency();
                if (residency != null) {
                    residency.pump(now);
                }
                publish(now);
            } catch (Throwable t) {
                ShadersCompanion.LOGGER.error("Shaders Companion far store: the worker stopped the store after an error", t);
                if (store != null && store.disk != null) {
                    // Abandon the disk store rather than write after a failed tick.
                    store.disk.abandon();
                }
                store = null;
                importer = null;
                autoImporter = null;
                feed = null;
                // Queued Consumer tasks stay so their futures still complete; captures and batches go.
                tasks.removeIf(queued -> queued instanceof CapturedSection || queued instanceof FarImport.Loaded);
                // Closes the residency now that the store is gone.
                syncResidency();
                publish(System.nanoTime());
                FarStore.workerFailed(t);
            }
        }
    }

    /** Forward a camera tick to the residency, and keep it for a residency built later. */
    void postView(FarResidency.View view) {
        // lastView is written on the worker, the same thread that builds residencies, so a newly
        // built one always starts from the latest camera.
        post(w -> {
            w.lastView = view;
            if (w.residency != null) {
                w.residency.camera(view);
            }
        });
    }

    /** Close the residency; {@link #syncResidency} builds a new one while meshing is still wanted. */
    void restartResidency() {
        // syncResidency later in the loop builds the replacement, reusing the kept mesher and the
        // last camera.
        if (residency != null) {
            residency.close();
            residency = null;
        }
    }

    /**
     * Build the residency while meshing is wanted and a store is open, and rebuild it when the store was
     * replaced: without that, a replaced store would leave it reading nodes out of a closed one.
     */
    private void syncResidency() {
        boolean want = meshingWanted && store != null;
        FarResidency r = residency;
        // The identity check catches a replaced store even while meshing stays wanted.
        if (r != null && (!want || r.store != store)) {
            r.close();
            residency = null;
            r = null;
        }
        if (want && r == null) {
            if (mesher == null) {
                mesher = new FarMesher();
            }
            // The residency's callback posts an empty task to wake the loop.
            r = new FarResidency(store, mesher, () -> post(w -> {}));
            residency = r;
            if (lastView != null) {
                r.camera(lastView);
            }
        }
    }

    /** Publish to the volatile fields, at most every 50ms while busy; always refresh after the queue drains. */
    private void publish(long now) {
        // Skips only when less than 50ms has passed and more tasks are queued, so the last task of
        // a burst always publishes.
        if (now - lastPublish < 50_000_000L && !tasks.isEmpty()) {
            return;
        }
        lastPublish = now;
        // Read once so the status comes from the same instance that the null test checked.
        FarResidency r = residency;
        meshStatus = r == null ? null : r.status();
        FarImport auto = autoImporter;
        autoWaiting = auto == null ? -1 : auto.waiting();
        autoComplete = auto == null ? 0 : auto.complete;
        FarNodes s = store;
        FarFeed f = feed;
        feedStatus = f == null || s == null ? null : f.status(s);
        recaptures = s == null ? null : s.recaptures;
        publishedStates = s == null ? null : s.states;
        publishedBiomes = s == null ? null : s.biomes;
        // Without a store, the counters read zero and the error reads null, so readers never see a
        // closed store's numbers; ingestMicros and rebuildMicros keep their last values.
        if (s == null) {
            sectionsStored = 0;
            sessionNew = 0;
            sessionChanged = 0;
            sessionUnchanged = 0;
            nodesInMemory = 0;
            compactInMemory = 0;
            bytesInMemory = 0;
            rebuildsWaiting = 0;
            nodesDropped = 0;
            diskBytes = 0;
            regionFiles = 0;
            diskError = null;
            return;
        }
        sectionsStored = s.sectionsStored;
        sessionNew = s.sessionNew;
        sessionChanged = s.sessionChanged;
        sessionUnchanged = s.sessionUnchanged;
        nodesInMemory = s.cachedNodes();
        compactInMemory = s.compactNodes();
        bytesInMemory = s.bytesInMemory();
        rebuildsWaiting = s.rebuildsWaiting();
        long dropped = 0;
        // Sums the per-slot counts in s.dropped into one total.
        for (long d : s.dropped) {
            dropped += d;
        }
        nodesDropped = dropped;
        ingestMicros = s.ingestMicros;
        rebuildMicros = s.rebuildMicros;
        diskBytes = s.disk == null ? 0 : s.disk.fileBytes;
        regionFiles = s.disk == null ? 0 : s.disk.regionFiles;
        diskError = s.diskError;
    }

    /**
     * Posts a task that closes the store, then waits for it for at most 60 seconds. The bound keeps a
     * wedged worker from hanging the exit.
     */
    private void closeAtExit() {
        CompletableFuture<Void> closed = new CompletableFuture<>();
        post(worker -> {
            try {
                // A null supplier stops any imports, closes the store and leaves none in its
                // place.
                worker.replaceStore(() -> null);
            } finally {
                // Completing in finally keeps a throwing close from making the hook wait the full
                // 60 seconds.
                closed.complete(null);
            }
        });
        try {
            // Timeouts, interruptions and failures are all swallowed, and the exit proceeds
            // regardless.
            closed.get(60, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Best-effort.
        }
    }
}
