/* Stand-in for Minecraft 1.20.1's CommandSourceStack (stubs/): who runs a command - its permission level and where its replies go. */
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final CommandSource source;
    private final int permissionLevel;

    /** The launcher makes one per command run: the player's chat or the console, and its op level (0-4). */
    public CommandSourceStack(CommandSource source, int permissionLevel) {
        this.source = source;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /**
     * sendSuccess. The message goes to this source; broadcasting to the other operators is not
     * done, as the host keeps no operator list.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        source.m_213846_(message.get());
    }

    /** sendFailure: the message in red. */
    public void m_81352_(Component message) {
        source.m_213846_(Component.m_237113_("").m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
