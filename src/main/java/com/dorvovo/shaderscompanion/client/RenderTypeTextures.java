/*
 * Finds the texture a render type binds to its main sampler. texture reads the render setup's
 * texture map through mixin accessors, takes the Sampler0 binding and calls an Identifier-typed
 * record accessor on it. unwrap peels Iris wrapper layers by reading a private field. Reflective
 * lookups are cached in static fields, and failure flags stop all later attempts after the first
 * failure, so each warning is logged once.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.mixin.RenderSetupAccessor;
import com.dorvovo.shaderscompanion.mixin.RenderTypeAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Map;

import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

// Reads a render type's main texture through reflection on its Sampler0 binding record.
final class RenderTypeTextures {
    private RenderTypeTextures() {}

    private static final String MAIN_SAMPLER = "Sampler0";

    /**
     * Found from the first binding class seen and reused for every later binding.
     */
    private static Method location; // Identifier accessor of the texture binding record
    /**
     * Once set, location() stops searching and texture returns null for every binding.
     */
    private static boolean failed;
    private static Field wrappedField;
    private static boolean unwrapFailed;

    static boolean available() { return !failed; }

    // Strips Iris's outer wrappers to reach the underlying render type.
    static RenderType unwrap(RenderType type) {
        // The loop handles nested wrappers; after a failure it returns the type unwrapped as far
        // as it got.
        while ((Object) type instanceof OuterWrappedRenderType && !unwrapFailed) {
            try {
                if (wrappedField == null) {
                    wrappedField = OuterWrappedRenderType.class.getDeclaredField("wrapped");
                    wrappedField.setAccessible(true);
                }
                type = (RenderType) wrappedField.get(type);
            } catch (ReflectiveOperationException | RuntimeException e) {
                unwrapFailed = true;
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion: Iris's wrapped render types can't be read ({}); block entities won't be drawn",
                        e.toString());
            }
        }
        return type;
    }

    static String name(RenderType type) { return ((RenderTypeAccessor) (Object) type).shaderscompanion$name(); }

    static Identifier texture(RenderType type) throws ReflectiveOperationException {
        Map<String, ?> textures = ((RenderSetupAccessor) ((RenderTypeAccessor) (Object) type).shaderscompanion$state())
                .shaderscompanion$textures();
        // A missing map or a missing Sampler0 entry yields null without any reflection.
        Object binding = textures == null ? null : textures.get(MAIN_SAMPLER);
        if (binding == null) return null;
        Method accessor = location(binding.getClass());
        Object value = accessor == null ? null : accessor.invoke(binding);
        // Any result that is not an Identifier, including null, yields null.
        return value instanceof Identifier id ? id : null;
    }

    private static Method location(Class<?> record) {
        // The search runs only while nothing is cached and no failure has been recorded.
        if (location == null && !failed) {
            if (record.isRecord()) {
                for (RecordComponent component : record.getRecordComponents()) {
                    // If several components are Identifiers, the last one seen wins.
                    if (component.getType() == Identifier.class) {
                        location = component.getAccessor();
                        location.setAccessible(true);
                    }
                }
            }
            // A class that is not a record, or has no Identifier component, disables lookups for
            // the rest of the session.
            if (location == null) {
                failed = true;
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion: render type textures can't be read ({} has no location); entities won't be drawn",
                        record.getName());
            }
        }
        return location;
    }
}
