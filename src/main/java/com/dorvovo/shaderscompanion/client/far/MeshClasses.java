/*
 * Keeps a class byte for every state id and grows it lazily with the state pool. all() classifies
 * only the ids added since its last call. classOf derives the byte from the id's flags and from
 * queries to the game's block colours and block renderer.
 */
package com.dorvovo.shaderscompanion.client.far;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Mesh class bytes per state id, grown with the state pool. The low bits hold the class
 * (1 to 4); bit 8 marks tinted states, bit 16 translucent ones and bit 32 plants.
 */
final class MeshClasses {
    private final FarNodes store;
    private byte[] classes = new byte[256];
    /**
     * known is how many ids have been classified. Ids 0 and 1 are preset to classes 0 and 1 and
     * are never passed to classOf.
     */
    private int known = 2;

    MeshClasses(FarNodes store) {
        this.store = store;
        classes[0] = 0;
        classes[1] = 1;
    }

    /**
     * The returned array is the live cache. It can be longer than the pool, and it is replaced
     * only when the pool outgrows it.
     */
    byte[] all() {
        int size = store.states.size();
        if (known < size) {
            byte[] out = classes;
            if (out.length < size) {
                out = Arrays.copyOf(out, Math.max(size, out.length * 2));
            }
            for (int i = known; i < size; i++) {
                out[i] = classOf(store.states.state(i), store.flags(i));
            }
            classes = out;
            known = size;
        }
        return classes;
    }

    /**
     * A null state gets class 4 with no other bits.
     */
    static byte classOf(BlockState state, byte flags) {
        if (state == null) {
            return FarMesher.SOLID;
        }
        // invisible: nothing is rendered and no fluid is held
        boolean invisible;
        // If the render-shape or fluid query throws, the state is treated as visible.
        try {
            invisible = state.m_60799_() == RenderShape.INVISIBLE && state.m_60819_().m_76178_();
        } catch (RuntimeException e) {
            invisible = false;
        }
        int cls;
        // Flag 1 takes precedence: such states are class 2, or class 1 when m_60795_ is true.
        // Otherwise, visible states without flag 4 become class 3 if they have flag 8, else class
        // 4.
        if ((flags & FarNodes.OPEN) != 0) {
            cls = state.m_60795_() ? FarMesher.AIR : FarMesher.WATER;
        } else if (!invisible && (flags & FarNodes.THIN) == 0) {
            if ((flags & FarNodes.SHEER) != 0) {
                cls = FarMesher.SHEER;
            } else {
                cls = FarMesher.SOLID;
            }
        } else {
            cls = FarMesher.AIR;
        }
        // Class 2 is always marked tinted and translucent without any renderer query. Class 1
        // keeps both bits clear.
        boolean tinted = cls == FarMesher.WATER;
        boolean translucent = cls == FarMesher.WATER;
        if (!tinted && cls != FarMesher.AIR) {
            try {
                // Any block colour other than -1 marks the state as tinted. A failing query also
                // counts as tinted.
                tinted = Minecraft.m_91087_().m_91298_().m_92577_(state, null, null, 0) != -1;
            } catch (RuntimeException e) {
                tinted = true;
            }
            try {
                // A state is translucent if it is class 3 with a LiquidBlock, or if its model's
                // render types include RenderType.m_110466_(). The query uses a fixed-seed random
                // source, and a failure counts as not translucent.
                translucent = cls == FarMesher.SHEER && state.m_60734_() instanceof LiquidBlock
                        || Minecraft.m_91087_().m_91289_().m_110910_(state)
                        .getRenderTypes(state, RandomSource.m_216335_(42L), ModelData.EMPTY).contains(RenderType.m_110466_());
            } catch (RuntimeException e) {
                translucent = false;
            }
        }
        // The plant bit needs both flag 4 and a BushBlock, whatever class the state got.
        boolean plant = (flags & FarNodes.THIN) != 0 && state.m_60734_() instanceof BushBlock;
        // The class, 1 to 4, sits in the low bits, below the 8, 16 and 32 marker bits.
        return (byte) (cls | (tinted ? FarMesher.TINTED : 0) | (translucent ? FarMesher.TRANSLUCENT : 0)
                | (plant ? FarMesher.PLANT : 0));
    }
}
