/* Stand-in for Forge 1.20.1's NetworkEvent (stubs/): its Context, what a message handler learns about the message. */
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final Connection connection;
        private final NetworkDirection direction;
        private volatile boolean packetHandled;

        /** connection: the receiving end. */
        public Context(Connection connection) {
            this.connection = connection;
            this.direction = connection.isServerSide() ? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The sending player on a server; null on a client. */
        public ServerPlayer getSender() {
            return connection.isServerSide() ? connection.player : null;
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        /** Runs the work on the receiving side's main thread (here, at once when none is set). */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            Executor main = connection.mainThread;
            return main == null ? CompletableFuture.runAsync(work, Runnable::run) : CompletableFuture.runAsync(work, main);
        }
    }
}
