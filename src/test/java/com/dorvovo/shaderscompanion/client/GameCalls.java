/*
 * What the tests that start the game in-process share: calling a check of a test's class that the
 * game's class loader loaded (beside the mod's classes as the mixins left them), and running a task
 * on the client's thread from inside it.
 */
package com.dorvovo.shaderscompanion.client;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

final class GameCalls {
    private GameCalls() {
    }

    /** Calls the static method of that name and argument count on inGame, throwing what it threw. */
    static void run(Class<?> inGame, String check, Object... args) throws Throwable {
        try {
            for (var method : inGame.getDeclaredMethods()) {
                if (method.getName().equals(check) && method.getParameterCount() == args.length) {
                    // Another loader's class: package access doesn't reach across.
                    method.setAccessible(true);
                    method.invoke(null, args);
                    return;
                }
            }
            throw new NoSuchMethodException(check);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Runs the task on the client's thread and waits for its result. */
    static <T> T onClient(Callable<T> task) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        Minecraft.m_91087_().execute(() -> {
            try {
                done.complete(task.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done.get();
    }
}
