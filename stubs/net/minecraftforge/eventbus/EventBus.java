/*
 * Stand-in for Forge's EventBus (stubs/): a working event bus. Forge learns a Consumer listener's
 * event type from the lambda's target method; here the same comes from the caller's class file:
 * the method reference or lambda passed to addListener is the invokedynamic right before the
 * call, and its LambdaMetafactory arguments name the instantiated type, e.g.
 * (Lnet/minecraftforge/event/TickEvent$ServerTickEvent;)V.
 */
package net.minecraftforge.eventbus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Forge's bus also registers annotated objects (register), unregisters them, and takes listeners
 * with a priority and a receiveCanceled flag; this stub only adds Consumer listeners and posts.
 */
public class EventBus implements IEventBus {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private static final Map<String, Class<?>> RESOLVED = new ConcurrentHashMap<>();

    private record Listener(Class<?> type, Consumer<Object> consumer) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        StackWalker.StackFrame caller = WALKER.walk(frames -> frames
                .filter(f -> !IEventBus.class.isAssignableFrom(f.getDeclaringClass()))
                .findFirst().orElseThrow());
        // Forge reads the type from the Consumer object itself, so a listener held in a variable
        // or written as an anonymous class works there. Here only a lambda or method reference
        // written right in the addListener call is accepted, and any other listener throws.
        Class<?> type = eventType(caller);
        if (!Event.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("listener added in " + caller + " takes " + type.getName()
                    + ", which is not an Event");
        }
        listeners.add(new Listener(type, (Consumer<Object>) (Consumer<?>) listener));
    }

    @Override
    public boolean post(Event event) {
        // Listeners run only in the order they were added, where Forge sorts them by priority
        // first. Forge also still calls listeners added with receiveCanceled true after the event
        // is canceled, while this loop stops at the first cancel.
        for (Listener listener : listeners) {
            if (event.isCanceled()) {
                break;
            }
            if (listener.type.isInstance(event)) {
                listener.consumer.accept(event);
            }
        }
        return event.isCanceled();
    }

    // ---- the listener's type, from the calling class's bytecode ------------------------------

    private static Class<?> eventType(StackWalker.StackFrame frame) {
        Class<?> owner = frame.getDeclaringClass();
        String key = owner.getName() + "." + frame.getMethodName() + frame.getDescriptor() + "@" + frame.getByteCodeIndex();
        return RESOLVED.computeIfAbsent(key, k -> {
            String descriptor;
            try {
                descriptor = lambdaType(owner, frame.getMethodName(), frame.getDescriptor(), frame.getByteCodeIndex());
            } catch (IOException e) {
                throw new IllegalStateException("can't read the class file of " + owner.getName(), e);
            }
            if (descriptor == null) {
                throw new IllegalArgumentException("can't tell the event type of the listener added at " + frame
                        + ": pass a method reference or lambda directly to addListener");
            }
            // "(Lpkg/Name;)V": the one parameter's class
            String name = descriptor.substring(descriptor.indexOf('L') + 1, descriptor.indexOf(';')).replace('/', '.');
            try {
                return Class.forName(name, false, owner.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("listener type " + name + " not found", e);
            }
        });
    }

    /**
     * The instantiated method type of the invokedynamic just before the instruction at bci in the
     * given method, or null when that instruction is no LambdaMetafactory call.
     */
    private static String lambdaType(Class<?> owner, String method, String methodDescriptor, int bci) throws IOException {
        byte[] bytes;
        ClassLoader loader = owner.getClassLoader() != null ? owner.getClassLoader() : ClassLoader.getSystemClassLoader();
        try (InputStream in = loader.getResourceAsStream(owner.getName().replace('.', '/') + ".class")) {
            if (in == null) {
                throw new IOException("no class file for " + owner.getName());
            }
            bytes = in.readAllBytes();
        }
        ByteBuffer b = ByteBuffer.wrap(bytes);
        b.position(8);
        int count = b.getShort() & 0xFFFF;
        int[] offsets = new int[count];
        for (int i = 1; i < count; i++) {
            offsets[i] = b.position();
            int tag = b.get();
            switch (tag) {
                case 1 -> {
                    int length = b.getShort() & 0xFFFF;
                    b.position(b.position() + length);
                }
                case 3, 4, 9, 10, 11, 12, 17, 18 -> b.position(b.position() + 4);
                case 5, 6 -> {
                    b.position(b.position() + 8);
                    i++;
                }
                case 7, 8, 16, 19, 20 -> b.position(b.position() + 2);
                case 15 -> b.position(b.position() + 3);
                default -> throw new IOException("bad constant pool tag " + tag);
            }
        }
        b.position(b.position() + 6);
        int interfaces = b.getShort() & 0xFFFF;
        b.position(b.position() + 2 * interfaces);
        skipMembers(b);
        // methods: find the calling one and its Code attribute
        int code = -1;
        int methods = b.getShort() & 0xFFFF;
        for (int m = 0; m < methods; m++) {
            b.position(b.position() + 2);
            String name = utf8(bytes, offsets, b.getShort() & 0xFFFF);
            String desc = utf8(bytes, offsets, b.getShort() & 0xFFFF);
            int attributes = b.getShort() & 0xFFFF;
            for (int a = 0; a < attributes; a++) {
                String attribute = utf8(bytes, offsets, b.getShort() & 0xFFFF);
                int length = b.getInt();
                if (name.equals(method) && desc.equals(methodDescriptor) && attribute.equals("Code")) {
                    code = b.position();
                }
                b.position(b.position() + length);
            }
        }
        int bootstrapMethods = -1;
        int attributes = b.getShort() & 0xFFFF;
        for (int a = 0; a < attributes; a++) {
            String attribute = utf8(bytes, offsets, b.getShort() & 0xFFFF);
            int length = b.getInt();
            if (attribute.equals("BootstrapMethods")) {
                bootstrapMethods = b.position();
            }
            b.position(b.position() + length);
        }
        if (code < 0 || bootstrapMethods < 0) {
            return null;
        }
        int start = code + 8;
        int previous = -1;
        int at = 0;
        while (at < bci) {
            previous = at;
            at += instructionLength(b, start, at);
        }
        if (at != bci || previous < 0 || (bytes[start + previous] & 0xFF) != 0xBA) {
            return null;
        }
        int indy = offsets[b.getShort(start + previous + 1) & 0xFFFF];
        int bootstrap = b.getShort(indy + 1) & 0xFFFF;
        // BootstrapMethods: count, then per method: ref, argument count, arguments
        int p = bootstrapMethods + 2;
        for (int i = 0; i < bootstrap; i++) {
            p += 4 + 2 * (b.getShort(p + 2) & 0xFFFF);
        }
        String factory = memberName(bytes, offsets, b.getShort(p) & 0xFFFF);
        if (!factory.equals("java/lang/invoke/LambdaMetafactory") || (b.getShort(p + 2) & 0xFFFF) < 3) {
            return null;
        }
        int methodType = offsets[b.getShort(p + 4 + 4) & 0xFFFF];
        return utf8(bytes, offsets, b.getShort(methodType + 1) & 0xFFFF);
    }

    private static void skipMembers(ByteBuffer b) {
        int count = b.getShort() & 0xFFFF;
        for (int i = 0; i < count; i++) {
            b.position(b.position() + 6);
            int attributes = b.getShort() & 0xFFFF;
            for (int a = 0; a < attributes; a++) {
                b.position(b.position() + 2);
                int length = b.getInt();
                b.position(b.position() + length);
            }
        }
    }

    /** The owner class of a CONSTANT_MethodHandle's member. */
    private static String memberName(byte[] bytes, int[] offsets, int handle) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        int ref = offsets[b.getShort(offsets[handle] + 2) & 0xFFFF];
        int cls = offsets[b.getShort(ref + 1) & 0xFFFF];
        return utf8(bytes, offsets, b.getShort(cls + 1) & 0xFFFF);
    }

    private static String utf8(byte[] bytes, int[] offsets, int index) {
        int at = offsets[index] + 1;
        int length = ((bytes[at] & 0xFF) << 8) | (bytes[at + 1] & 0xFF);
        try {
            return new DataInputStream(new ByteArrayInputStream(bytes, at, length + 2)).readUTF();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Length in bytes of the instruction at offset at of the code starting at start. */
    private static int instructionLength(ByteBuffer b, int start, int at) {
        int op = b.get(start + at) & 0xFF;
        if (op == 0xAA || op == 0xAB) {
            int p = at + 1;
            p += (4 - p % 4) % 4;
            if (op == 0xAA) {
                int low = b.getInt(start + p + 4);
                int high = b.getInt(start + p + 8);
                return p + 12 + 4 * (high - low + 1) - at;
            }
            return p + 8 + 8 * b.getInt(start + p + 4) - at;
        }
        if (op == 0xC4) {
            return (b.get(start + at + 1) & 0xFF) == 0x84 ? 6 : 4;
        }
        if (op == 0x10 || op == 0x12 || (op >= 0x15 && op <= 0x19) || (op >= 0x36 && op <= 0x3A) || op == 0xA9
                || op == 0xBC) {
            return 2;
        }
        if (op == 0x11 || op == 0x13 || op == 0x14 || op == 0x84 || (op >= 0x99 && op <= 0xA8)
                || (op >= 0xB2 && op <= 0xB8) || op == 0xBB || op == 0xBD || op == 0xC0 || op == 0xC1
                || op == 0xC6 || op == 0xC7) {
            return 3;
        }
        if (op == 0xC5) {
            return 4;
        }
        if (op == 0xB9 || op == 0xBA || op == 0xC8 || op == 0xC9) {
            return 5;
        }
        return 1;
    }
}
