/* Stand-in for Minecraft 1.20.1's MobEffects (stubs/): only the members the mod calls. */
package net.minecraft.world.effect;

public final class MobEffects {
    /** BLINDNESS */
    public static final MobEffect f_19610_ = new MobEffect("blindness");
    /** DARKNESS */
    public static final MobEffect f_216964_ = new MobEffect("darkness");

    private MobEffects() {
    }
}
