/* Stand-in for Minecraft 1.20.1's ItemStack (stubs/): only the members the mod calls. */
package net.minecraft.world.item;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty: no item, air, or a count of zero */
    public boolean m_41619_() {
        return item == null || item == Items.AIR || count <= 0;
    }

    /** getItem: air for an empty stack */
    public Item m_41720_() {
        return m_41619_() ? Items.AIR : item;
    }

    @Override
    public String toString() {
        return count + " " + m_41720_();
    }
}
