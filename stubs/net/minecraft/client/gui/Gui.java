/* Stand-in for Minecraft 1.20.1's Gui (stubs/): only the chat and boss bar parts the mod reaches. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    public final ChatComponent chat = new ChatComponent();
    public final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    /** getChat. */
    public ChatComponent m_93076_() {
        return chat;
    }

    /** getBossOverlay. */
    public BossHealthOverlay m_93090_() {
        return bossOverlay;
    }
}
