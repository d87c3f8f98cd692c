/* Stand-in for Forge 1.20.1's ServerStoppingEvent (stubs/): the server is about to stop. */
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStoppingEvent extends Event {
}
