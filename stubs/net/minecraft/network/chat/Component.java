/* Stand-in for Minecraft 1.20.1's Component (stubs/): chat text with a style and appended parts. */
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message {
    /** Plain text (Component.literal). */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** This component's own text, without the appended parts. */
    String text();

    /** getStyle */
    Style m_7383_();

    /** getSiblings */
    List<Component> m_7360_();

    /** The whole text: this component's own, then each appended part's. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(text());
        for (Component sibling : m_7360_()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }
}
