/* Stand-in for Minecraft 1.20.1's FlowingFluid (stubs/): a fluid with a still source and a flowing form. */
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    private final boolean source;
    private final FluidState[] states = new FluidState[17];

    protected FlowingFluid(boolean source) {
        this.source = source;
    }

    /** getSource: the still form */
    public abstract Fluid m_5613_();

    /** getFlowing: the flowing form */
    public abstract Fluid m_5615_();

    /** A state of this fluid: amount 1 to 8, falling or not (a source is always 8 and not falling). */
    public FluidState state(int amount, boolean falling) {
        int slot = source ? 16 : (falling ? 8 : 0) + Math.max(1, Math.min(8, amount)) - 1;
        synchronized (states) {
            if (states[slot] == null) {
                states[slot] = new FluidState(this, source ? 8 : Math.max(1, Math.min(8, amount)), !source && falling);
            }
            return states[slot];
        }
    }

    @Override
    public FluidState m_76145_() {
        return state(8, false);
    }

    @Override
    public boolean m_7444_(FluidState state) {
        return source;
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == m_5613_() || other == m_5615_();
    }
}
