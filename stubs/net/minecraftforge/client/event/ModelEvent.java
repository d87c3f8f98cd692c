/* Stand-in for Forge 1.20.1's ModelEvent (stubs/): only the baking-completed event the mod listens to. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ModelEvent extends Event {
    /** Posted once the models are baked and installed. */
    public static class BakingCompleted extends ModelEvent {
    }
}
