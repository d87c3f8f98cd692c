/* Stand-in for Minecraft 1.20.1's Style (stubs/): an immutable text style - colour, formats, click and hover events. */
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, EnumSet.noneOf(ChatFormatting.class), null, null);

    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Set<ChatFormatting> formats, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** applyFormat: a colour replaces the colour, a format is added, RESET clears everything. */
    public Style m_131140_(ChatFormatting format) {
        if (format == ChatFormatting.RESET) {
            return f_131099_;
        }
        if (format.isColor()) {
            return new Style(format, formats, clickEvent, hoverEvent);
        }
        Set<ChatFormatting> more = EnumSet.noneOf(ChatFormatting.class);
        more.addAll(formats);
        more.add(format);
        return new Style(color, more, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) {
        return new Style(color, formats, event, hoverEvent);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent event) {
        return new Style(color, formats, clickEvent, event);
    }

    /**
     * Returns the ChatFormatting itself, where the real getColor returns a TextColor.
     */
    public ChatFormatting getColor() {
        return color;
    }

    /**
     * Stands in for the real class's separate getters such as isBold and isItalic.
     */
    public boolean has(ChatFormatting format) {
        return formats.contains(format);
    }
}
