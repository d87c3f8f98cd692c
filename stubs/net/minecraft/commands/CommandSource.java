/* Stand-in for Minecraft 1.20.1's CommandSource (stubs/): where a command's messages go (a player's chat, the console). */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    /** sendSystemMessage */
    void m_213846_(Component message);
}
