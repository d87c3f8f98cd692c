/* Stand-in for Minecraft 1.20.1's Player (stubs/): a living entity played by someone, with their profile. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }
}
