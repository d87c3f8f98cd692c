/* Stand-in for Forge 1.20.1's RegisterGuiOverlaysEvent (stubs/): collects HUD overlays; the launcher draws them in order. */
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    /** The overlays registered above all others, by id, bottom first. */
    public final Map<String, IGuiOverlay> aboveAll = new LinkedHashMap<>();

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        if (aboveAll.putIfAbsent(id, overlay) != null) {
            throw new IllegalStateException("Overlay " + id + " is already registered");
        }
    }
}
