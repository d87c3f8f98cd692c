/* Stand-in for Minecraft 1.20.1's RandomSource (stubs/): only the members the mod calls. */
package net.minecraft.util;

import java.util.concurrent.ThreadLocalRandom;

public interface RandomSource {
    /** create(): seeded from a fresh random seed. */
    static RandomSource m_216327_() {
        return m_216335_(ThreadLocalRandom.current().nextLong());
    }

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        return new Lcg(seed);
    }

    /** setSeed */
    void m_188584_(long seed);

    /** The state of java.util.Random's 48-bit linear congruential generator. */
    final class Lcg implements RandomSource {
        private long seed;

        Lcg(long seed) {
            m_188584_(seed);
        }

        @Override
        public void m_188584_(long seed) {
            this.seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
        }
    }
}
