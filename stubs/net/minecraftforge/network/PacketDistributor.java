/* Stand-in for Forge 1.20.1's PacketDistributor (stubs/): who a server message goes to. */
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only PLAYER is defined here, while Forge also offers targets such as ALL, SERVER and DIMENSION.
 */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(player -> List.of(player.get().f_8906_.f_9742_));

    private final Function<Supplier<T>, List<Connection>> targets;

    private PacketDistributor(Function<Supplier<T>, List<Connection>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(targets.apply(input));
    }

    public record PacketTarget(List<Connection> connections) {
    }
}
