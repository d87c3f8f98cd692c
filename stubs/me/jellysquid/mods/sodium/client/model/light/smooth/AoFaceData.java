/* Stand-in for Embeddium's (Sodium 0.5 API) AoFaceData (stubs/): the smooth-light data of one block face,
   with the initLightData method the mod's AoFaceDataMixin hooks. Nine samples are read in a fixed
   order: the cell in front of the face (0), its four edge neighbours in the face's plane (1-4), then
   the four corner neighbours (5-8); each corner's lightmap is the average of the cell, the two edges
   and the corner touching it. */
package me.jellysquid.mods.sodium.client.model.light.smooth;

import me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AoFaceData {
    /** The face's four corner lightmaps, in the order (-u,-v), (-u,+v), (+u,-v), (+u,+v). */
    public final int[] lm = new int[4];

    /** offset: the face lies on the block's outer side, so the cell in front is pos + direction. */
    public void initLightData(LightDataAccess cache, BlockPos pos, Direction direction, boolean offset) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (offset) {
            x += direction.m_122429_();
            y += direction.m_122430_();
            z += direction.m_122431_();
        }
        // u and v span the face's plane.
        Direction.Axis axis = direction.m_122434_();
        int ux = axis == Direction.Axis.X ? 0 : 1, uy = axis == Direction.Axis.X ? 1 : 0, uz = 0;
        int vx = 0, vy = axis == Direction.Axis.Z ? 1 : 0, vz = axis == Direction.Axis.Z ? 0 : 1;

        int center = LightDataAccess.getLightmap(cache.get(x, y, z));
        int uNeg = LightDataAccess.getLightmap(cache.get(x - ux, y - uy, z - uz));
        int uPos = LightDataAccess.getLightmap(cache.get(x + ux, y + uy, z + uz));
        int vNeg = LightDataAccess.getLightmap(cache.get(x - vx, y - vy, z - vz));
        int vPos = LightDataAccess.getLightmap(cache.get(x + vx, y + vy, z + vz));
        int nn = LightDataAccess.getLightmap(cache.get(x - ux - vx, y - uy - vy, z - uz - vz));
        int np = LightDataAccess.getLightmap(cache.get(x - ux + vx, y - uy + vy, z - uz + vz));
        int pn = LightDataAccess.getLightmap(cache.get(x + ux - vx, y + uy - vy, z + uz - vz));
        int pp = LightDataAccess.getLightmap(cache.get(x + ux + vx, y + uy + vy, z + uz + vz));

        lm[0] = average(center, uNeg, vNeg, nn);
        lm[1] = average(center, uNeg, vPos, np);
        lm[2] = average(center, uPos, vNeg, pn);
        lm[3] = average(center, uPos, vPos, pp);
    }

    /** Averages the block and sky parts of four lightmaps; the sums of four 0-15 levels keep quarter steps. */
    private static int average(int a, int b, int c, int d) {
        int block = (a >>> 4 & 0xF) + (b >>> 4 & 0xF) + (c >>> 4 & 0xF) + (d >>> 4 & 0xF);
        int sky = (a >>> 20 & 0xF) + (b >>> 20 & 0xF) + (c >>> 20 & 0xF) + (d >>> 20 & 0xF);
        return block << 2 | sky << 18;
    }
}
