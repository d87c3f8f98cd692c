/* Stand-in for Forge's IEventBus (stubs/): listeners by event type, and posting to them. */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A listener for the event type its Consumer takes (read from the method reference or lambda). */
    <T extends Event> void addListener(Consumer<T> listener);

    /**
     * Hands the event to every listener whose type it is an instance of, in the order they were
     * added, stopping once it is canceled; true when it ended canceled.
     */
    boolean post(Event event);
}
