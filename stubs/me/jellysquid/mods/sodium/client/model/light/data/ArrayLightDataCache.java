/* Stand-in for Embeddium's (Sodium 0.5 API) ArrayLightDataCache (stubs/): the LightDataAccess the mesher
   uses. Caches each block's computed word (in a hash map here)
   until reset, which the mesher calls before each section. */
package me.jellysquid.mods.sodium.client.model.light.data;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class ArrayLightDataCache extends LightDataAccess {
    private final Long2IntOpenHashMap words = new Long2IntOpenHashMap();

    public ArrayLightDataCache(BlockAndTintGetter world) {
        super(world);
    }

    @Override
    public int get(int x, int y, int z) {
        long key = BlockPos.m_121882_(x, y, z);
        if (words.containsKey(key)) {
            return words.get(key);
        }
        int word = compute(x, y, z);
        words.put(key, word);
        return word;
    }

    public void reset() {
        words.clear();
    }
}
