/* Stand-in for Minecraft 1.20.1's MobEffect (stubs/): a status effect, compared by identity. */
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "MobEffect[" + name + "]";
    }
}
