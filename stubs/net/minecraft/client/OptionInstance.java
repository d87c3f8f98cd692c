/* Stand-in for Minecraft 1.20.1's OptionInstance (stubs/): a value holder with only the getter the mod calls. */
package net.minecraft.client;

public class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /** get. */
    public T m_231551_() {
        return value;
    }
}
