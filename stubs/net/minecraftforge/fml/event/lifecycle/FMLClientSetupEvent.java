/* Stand-in for Forge 1.20.1's FMLClientSetupEvent (stubs/): the client setup stage; enqueued work runs afterwards on the main thread. */
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    private record Work(Runnable task, CompletableFuture<Void> done) {
    }

    private final List<Work> queued = new ArrayList<>();

    /** Runs the task on the main thread once every listener of this stage has returned. */
    public synchronized CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queued.add(new Work(task, done));
        return done;
    }

    /** Called by the launcher on the main thread after posting the event. */
    public void runEnqueuedWork() {
        List<Work> work;
        synchronized (this) {
            work = new ArrayList<>(queued);
            queued.clear();
        }
        for (Work w : work) {
            try {
                w.task.run();
                w.done.complete(null);
            } catch (RuntimeException e) {
                w.done.completeExceptionally(e);
                throw e;
            }
        }
    }
}
