/* Stand-in for Minecraft 1.20.1's HoverEvent (stubs/): what hovering over a piece of chat shows. */
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    /** The value, when this event is of the given action. */
    public <T> T getValue(Action<T> wanted) {
        return action == wanted ? wanted.type.cast(value) : null;
    }

    public static final class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>(Component.class);

        private final Class<T> type;

        private Action(Class<T> type) {
            this.type = type;
        }
    }
}
