/* Stand-in for Minecraft 1.20.1's LivingEntity (stubs/): only the members the mod calls. */
package net.minecraft.world.entity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Set<MobEffect> activeEffects = Collections.newSetFromMap(new IdentityHashMap<>());
    /** What each hand holds, by InteractionHand ordinal. */
    private final ItemStack[] hands = {ItemStack.f_41583_, ItemStack.f_41583_};

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return hands[hand.ordinal()];
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        hands[hand.ordinal()] = stack;
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.contains(effect);
    }
}
