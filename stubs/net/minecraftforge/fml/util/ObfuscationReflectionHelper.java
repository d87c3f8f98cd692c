/* Stand-in for Forge 1.20.1's ObfuscationReflectionHelper (stubs/): a declared field or method by its (SRG) name, made accessible. */
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObfuscationReflectionHelper {
    public static Field findField(Class<?> owner, String name) {
        try {
            // Looks up the name exactly as given, without the SRG-to-runtime name remapping that
            // Forge applies.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    public static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            Method method = owner.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new UnableToFindMethodException(e);
        }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        UnableToFindFieldException(Exception cause) {
            super(cause);
        }
    }

    public static class UnableToFindMethodException extends RuntimeException {
        UnableToFindMethodException(Exception cause) {
            super(cause);
        }
    }
}
