/* Stand-in for Minecraft 1.20.1's ChatComponent (stubs/): keeps every message added, in order; the launcher prints them. */
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<Component> messages = new CopyOnWriteArrayList<>();

    /** addMessage. */
    public void m_93785_(Component message) {
        messages.add(message);
    }
}
