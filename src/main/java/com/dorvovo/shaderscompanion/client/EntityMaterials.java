/*
 * Keeps a table from entity type to material class number and feeds it into the shader pack's id
 * lookup. build fills the table from the bundled entity table and then the user rules, marks every
 * named type as settled, and turns the feature on. drawing is then called for each entity drawn;
 * the first time a type that no table named is seen, infer tries to pick a class from the entity's
 * class hierarchy. wrap has an effect only between build and clear, and clear turns the feature
 * off and empties all state.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * What an entity type is made of, kept as a by-type table rather than decided as each one is drawn.
 * Types the entity table and rules do not name get a class inferred once, from their class names.
 */
public final class EntityMaterials {
    private static final String TABLE = "/assets/shaderscompanion/materials/entities.json";

    /** The class given to vehicles. */
    private static final int PAINT = Materials.classNumber("paint");

    /**
     * Keyed by namespaced id, and holds only positive classes; build sets the default return to 0,
     * so an unlisted id yields 0.
     */
    private static final Object2IntOpenHashMap<NamespacedId> classes = new Object2IntOpenHashMap<>();
    /** Types already settled, whether or not they got a class. Compared by identity. */
    private static final Set<EntityType<?>> settled =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * False until build finishes. While it is false, wrap passes the pack's function through
     * unchanged and drawing ignores every entity.
     */
    private static boolean active;
    /**
     * These counters feed entityStatus. fromTables and inferred are reset by build, while
     * overrides is replaced by build's second apply.
     */
    private static int fromTables;
    private static int inferred;
    private static int overrides;
    static String status = "";

    private EntityMaterials() {}

    static void clear() {
        active = false;
        classes.clear();
        settled.clear();
        status = "";
    }

    /** Wraps the pack's own id function with the classes found here. */
    public static Object2IntFunction<NamespacedId> wrap(Object2IntFunction<NamespacedId> packIds) {
        // Returns the pack's own function unchanged when inactive or when it is null, so callers
        // can always wrap without checking.
        if (!active || packIds == null) return packIds;
        return Materials.withClasses(packIds, classes);
    }

    static void build(List<String> problems, List<MaterialRules.Rule> user) {
        Reference2IntOpenHashMap<EntityType<?>> fixed = new Reference2IntOpenHashMap<>();
        // The bundled table goes into the fixed map first and the user rules after it. The count
        // returned by the user pass is kept as overrides.
        MaterialRules.apply(MaterialRules.resource(TABLE, MaterialRules.Kind.ENTITY,
                        "the entity table", problems), MaterialRules.Kind.ENTITY,
                BuiltInRegistries.f_256780_, fixed, true, problems);
        overrides = MaterialRules.apply(user, MaterialRules.Kind.ENTITY,
                BuiltInRegistries.f_256780_, fixed, false, problems);

        // Emptied before refilling, so types inferred under an earlier build are forgotten and can
        // be inferred again.
        classes.clear();
        settled.clear();
        classes.defaultReturnValue(0);
        fromTables = 0;
        inferred = 0;
        // Every type the tables name is settled, whether or not it gets a class.
        for (Reference2IntMap.Entry<EntityType<?>> e : fixed.reference2IntEntrySet()) {
            settled.add(e.getKey());
            // A value of 0 or less means named but with no class. The type still counts as
            // settled, so infer is never tried on it later.
            if (e.getIntValue() > 0) {
                classes.put(id(e.getKey()), e.getIntValue());
                fromTables++;
            }
        }
        active = true;
        status = entityStatus();
    }

    /**
     * Settles each drawn type once, inferring a class for types the tables did not name.
     */
    public static void drawing(Entity entity) {
        if (!active) return;
        EntityType<?> type = entity.m_6095_();
        // add returns false for a type seen before, so each type is handled once per build. The
        // set compares by identity, not equals.
        if (!settled.add(type)) return;
        int as = infer(entity);
        if (as > 0) {
            classes.put(id(type), as);
            inferred++;
            status = entityStatus();
            ShadersCompanion.LOGGER.info("Shaders Companion materials: inferred entity {} as {} ({})",
                    BuiltInRegistries.f_256780_.m_7981_(type), Materials.className(as),
                    entity.getClass().getName());
        }
    }

    static int infer(Entity entity) {
        // Walks from the concrete class up to, but not including, Entity. The first simple name
        // containing "Vehicle" gives PAINT; for example, a class FooVehicle extending Entity gets
        // PAINT. An anonymous class has an empty simple name and never matches.
        for (Class<?> c = entity.getClass(); c != null && c != Entity.class; c = c.getSuperclass()) {
            String name = c.getSimpleName();
            if (name.contains("Vehicle")) return PAINT;
        }
        return 0;
    }

    private static NamespacedId id(EntityType<?> type) {
        return Materials.namespacedId(BuiltInRegistries.f_256780_.m_7981_(type));
    }

    private static String entityStatus() {
        // The two ints are added before any string joins them, because evaluation runs left to
        // right: with 3 from the tables and 2 inferred, the text starts "5 entity types given a
        // class".
        return fromTables + inferred + " entity types given a class: "
                + fromTables + " from the entity table and rules"
                + (overrides > 0 ? " (" + overrides + " overrides)" : "")
                + ", " + inferred + " inferred as they were drawn";
    }
}
