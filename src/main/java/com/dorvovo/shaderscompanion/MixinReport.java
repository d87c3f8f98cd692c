/*
 * Tracks which mixins were applied and whether each injector handler actually got wired into its
 * target class, then logs the result for each class and builds a one-line summary. Callers
 * register each expected mixin with expect, and log is called as each mixin is applied. log
 * collects the mixin's injector methods and queues them as a pending entry tied to the target's
 * ClassNode. Entries are checked later, by log while it handles another class or by flush once
 * they are over a second old, by scanning the class's bytecode for calls to those handlers. All
 * state is static and guarded by the class lock, and a volatile flag lets flush skip the lock when
 * nothing waits.
 */
package com.dorvovo.shaderscompanion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Checks that what the mixins were written to do actually happened: which
 * mixins applied, and whether each injector method of a mixin ended up called
 * from the class it was applied to. The results are logged and summed up in
 * {@link #status()}.
 */
public final class MixinReport {
    /**
     * How long an applied mixin waits before its class is checked from any
     * thread, rather than only from the thread that applied it.
     */
    private static final long SETTLED_NANOS = 1_000_000_000L;

    /** An applied mixin whose injector methods are still to be checked. */
    private record Pending(String target, ClassNode targetClass, String mixin, List<String> handlers,
        Thread thread, long added) {
    }

    /**
     * Queued checks in the order the mixins were applied; guarded by the class lock and emptied by
     * log and flush as entries are reported.
     */
    private static final List<Pending> pending = new ArrayList<>();

    /**
     * Whether anything's on the list at all, so a flush with nothing to do
     * doesn't take the lock.
     */
    private static volatile boolean anyPending;

    /** Every mixin this run expects to apply, keyed as logged, with whether it applied. */
    private static final Map<String, Boolean> mixins = new LinkedHashMap<>();

    /** Changes that found nothing to act on, named with class and mixin. */
    private static final List<String> notApplied = new ArrayList<>();

    /**
     * Running total of handler calls found across every reported entry, shown as the change count
     * in status.
     */
    private static int changesApplied;

    /** Method annotations recognized as injectors, from Mixin and MixinExtras. */
    private static final Set<String> INJECTORS = Set.of(
        "Lorg/spongepowered/asm/mixin/injection/Inject;",
        "Lorg/spongepowered/asm/mixin/injection/Redirect;",
        "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
        "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
        "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
        "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;",
        "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;",
        "Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;",
        "Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;",
        "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;",
        "Lcom/llamalad7/mixinextras/injector/ModifyReceiver;",
        "Lcom/llamalad7/mixinextras/injector/WrapWithCondition;",
        "Lcom/llamalad7/mixinextras/sugar/impl/SugarWrapper;");

    private MixinReport() {
    }

    /** A mixin this run expects to act on a class; counted as not applied until it is. */
    public static synchronized void expect(String targetClassName, String mixinClassName) {
        // putIfAbsent keeps a TRUE already written by log, so an expect that arrives after the
        // mixin applied doesn't reset it.
        mixins.putIfAbsent(key(mixinClassName, targetClassName), Boolean.FALSE);
    }

    private static String key(String mixinClassName, String targetClassName) {
        // Keeps only the simple names: a.b.FooMixin into x.y.Bar gives "FooMixin into Bar". A name
        // with no dot has lastIndexOf -1, so the whole name is kept.
        return mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1) + " into "
            + targetClassName.substring(targetClassName.lastIndexOf('.') + 1);
    }

    /**
     * A mixin is applied to a class. Its injector methods are remembered and
     * checked against the class later, once the class has been changed.
     */
    public static synchronized void log(String targetClassName, ClassNode targetClass,
        String mixinClassName, IMixinInfo mixinInfo) {
        // put rather than putIfAbsent, so a mixin that was never passed to expect still appears in
        // the summary, counted as applied.
        mixins.put(key(mixinClassName, targetClassName), Boolean.TRUE);
        long now = System.nanoTime();

        // Entries for other classes are checked now if this thread applied them
        // or they have waited long enough.
        pending.removeIf(entry -> {
            // The class passed in now may still receive more mixins, so entries for it aren't
            // checked yet.
            if (entry.targetClass() == targetClass) {
                return false;
            }
            // An entry from another thread that is no older than SETTLED_NANOS is left alone,
            // since that thread may still be changing its class.
            if (entry.thread() != Thread.currentThread() && now - entry.added() <= SETTLED_NANOS) {
                return false;
            }
            report(entry);
            return true;
        });

        // The same simple names key builds, used in the log lines and the pending entry.
        String mixin = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        String target = targetClassName.substring(targetClassName.lastIndexOf('.') + 1);
        List<String> handlers = new ArrayList<>();

        try {
            // Only class node 0 of the mixin is scanned, and a method counts as an injector if any
            // of its annotations is in INJECTORS.
            for (MethodNode method : mixinInfo.getClassNode(0).methods) {
                if (isInjector(method)) {
                    handlers.add(method.name);
                }
            }
        } catch (RuntimeException exception) {
            // The mixin's class couldn't be read, so only the application is logged.
            ShadersCompanion.LOGGER.info("Shaders Companion: applied {} to {}", mixin, targetClassName);
            return;
        }
        // A mixin with no injector methods has nothing to check: it stays counted as applied but
        // adds no changes.
        if (handlers.isEmpty()) {
            return;
        }
        // The entry holds the ClassNode itself, so the later check sees whatever the class has
        // become by then.
        pending.add(new Pending(target, targetClass, mixin, handlers, Thread.currentThread(), System.nanoTime()));
        // Raised so the next flush takes the lock; only flush lowers it, and only once the list is
        // empty.
        anyPending = true;
    }

    /** Checks and reports every entry that has waited long enough. */
    public static void flush() {
        // Unlocked read of the volatile flag, so the common case of an empty list costs no
        // locking.
        if (!anyPending) {
            return;
        }
        synchronized (MixinReport.class) {
            long now = System.nanoTime();
            pending.removeIf(entry -> {
                // Unlike log, age is the only test here, whatever thread added the entry; an entry
                // exactly one second old still waits.
                if (now - entry.added() <= SETTLED_NANOS) {
                    return false;
                }
                report(entry);
                return true;
            });
            // Recomputed inside the lock, so entries that are still too young keep the flag up for
            // the next call.
            anyPending = !pending.isEmpty();
        }
    }

    private static void report(Pending entry) {
        String target = entry.target();
        String mixin = entry.mixin();
        List<String> handlers = entry.handlers();
        ClassNode targetClass = entry.targetClass();
        // Each handler is checked on its own: with handlers [a, b] and only a called, applied is 1
        // and missing is [b], which logs a warning "1 of 2 changes applied".
        int applied = 0;
        List<String> missing = new ArrayList<>();

        for (String handler : handlers) {
            if (called(targetClass, handler)) {
                applied++;
            } else {
                missing.add(handler);
            }
        }
        // Only calls that were found add to the total; the missing handlers are kept by name for
        // status, such as "Bar.onDraw (FooMixin)".
        changesApplied += applied;
        for (String handler : missing) {
            notApplied.add(target + "." + handler + " (" + mixin + ")");
        }
        if (missing.isEmpty()) {
            ShadersCompanion.LOGGER.info("Patched {}: {} of {} changes applied ({}).",
                target, applied, handlers.size(), mixin);
        } else {
            ShadersCompanion.LOGGER.warn("Patched {}: {} of {} changes applied ({}; not applied: {}).",
                target, applied, handlers.size(), mixin, missing);
        }
    }

    /** A one-line summary of the mixins and changes applied so far. */
    public static String status() {
        // Flushing first means entries over a second old are counted before the summary is built.
        flush();
        synchronized (MixinReport.class) {
            List<String> waiting = new ArrayList<>();
            int applied = 0;

            for (Map.Entry<String, Boolean> entry : mixins.entrySet()) {
                if (entry.getValue()) {
                    applied++;
                } else {
                    waiting.add(entry.getKey());
                }
            }
            // For example, 3 of 4 expected mixins applied with 7 handler calls found gives "3 of 4
            // mixins applied (7 changes)".
            StringBuilder line = new StringBuilder(String.format("%d of %d mixins applied (%d changes)",
                applied, mixins.size(), changesApplied));

            if (!waiting.isEmpty()) {
                line.append("; not applied (their class isn't loaded yet, or an update moved it): ")
                    .append(String.join(", ", waiting));
            }
            if (!notApplied.isEmpty()) {
                line.append("; changes that found no target (see the log): ").append(String.join(", ", notApplied));
            }
            return line.toString();
        }
    }

    private static boolean isInjector(MethodNode method) {
        // Both the visible and the invisible annotation lists are checked, and either can be null
        // when the method has none.
        for (List<AnnotationNode> annotations : new List[] {
            method.visibleAnnotations, method.invisibleAnnotations }) {
            if (annotations == null) {
                continue;
            }
            for (AnnotationNode annotation : annotations) {
                if (INJECTORS.contains(annotation.desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether a method in the class calls one of the class's own methods named
     * as the handler, or ending in "$" and the handler's name. A call from a
     * method of the same name doesn't count.
     */
    private static boolean called(ClassNode targetClass, String handler) {
        // A handler named onDraw matches a call to onDraw, or to any method whose name ends in
        // $onDraw, such as a$onDraw.
        String suffix = "$" + handler;

        for (MethodNode method : targetClass.methods) {
            // A method without instructions has no calls to scan.
            if (method.instructions == null) {
                continue;
            }
            for (var insn : method.instructions) {
                // Only calls owned by the target class itself count, so a same-named method on
                // another class is ignored.
                if (insn instanceof MethodInsnNode call
                    && call.owner.equals(targetClass.name)
                    && !call.name.equals(method.name)
                    && (call.name.equals(handler) || call.name.endsWith(suffix))) {
                    // The first matching call anywhere is enough; how often the handler is called
                    // isn't counted.
                    return true;
                }
            }
        }
        return false;
    }
}
