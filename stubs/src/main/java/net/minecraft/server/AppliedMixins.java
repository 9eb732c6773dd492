// Stand-in for the Mixin runtime (host, not served): the listed mixins' injectors, called where the stand-in host methods have their hooks.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * No bytecode of the host is rewritten here. Instead each {@code @Inject} and {@code @WrapOperation} handler of a
 * listed mixin is copied into a static method whose first parameter is the target instance (what {@code this} is
 * once the mixin is merged), and the stand-in's methods call {@link #inject}, {@link #injectReturnable} and
 * {@link #wrapOperation} where the applied injectors would run: at HEAD, at each RETURN, around an INVOKE. Method
 * selectors and INVOKE targets go through the config's refmap (SRG names), as in an obfuscated game; a handler
 * with {@code require} whose target method the class lacks stops the start, as Mixin's injection check does.
 */
public final class AppliedMixins {
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String WRAP = "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();
    private static final Set<String> APPLIED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private AppliedMixins() {}

    private static final class Handler {
        final String mixin;
        final String target;
        final String name;
        final String desc;
        final String at;
        final String invokeTarget;
        final boolean cancellable;
        final Method method;

        Handler(String mixin, String target, String name, String desc, String at, String invokeTarget,
                boolean cancellable, Method method) {
            this.mixin = mixin;
            this.target = target;
            this.name = name;
            this.desc = desc;
            this.at = at;
            this.invokeTarget = invokeTarget;
            this.cancellable = cancellable;
            this.method = method;
        }

        boolean matches(Class<?> owner, String name, String desc, String at, String invokeTarget) {
            return target.equals(owner.getName()) && this.name.equals(name) && (this.desc == null || this.desc.equals(desc))
                    && this.at.equals(at) && (invokeTarget == null || invokeTarget.equals(this.invokeTarget));
        }
    }

    /** Takes the mixin's injectors for the targets the config's plugin let through; refmap is the config's mappings of the mixin. */
    static void apply(String mixinClass, Set<String> listed, JsonObject refmap, ClassLoader loader) throws IOException {
        // Only a stand-in host class that calls the injectors at its hooks takes them: the project's own classes and
        // the stand-ins that honour a mixin themselves (GT's multiblock base, GTNL's steam base) take none.
        Set<String> targets = new java.util.LinkedHashSet<>();
        for (String target : listed) if (hooked(target, loader)) targets.add(target);
        if (targets.isEmpty() || !APPLIED.add(mixinClass)) return;
        ClassNode mixin = read(mixinClass, loader);
        List<MethodNode> handlers = new ArrayList<>();
        for (MethodNode method : mixin.methods) {
            AnnotationNode injector = annotation(method, INJECT) != null ? annotation(method, INJECT) : annotation(method, WRAP);
            if (injector == null) continue;
            boolean remap = !Boolean.FALSE.equals(value(injector, "remap"));
            Integer require = (Integer) value(injector, "require");
            @SuppressWarnings("unchecked")
            List<String> selectors = (List<String>) value(injector, "method");
            boolean found = false;
            for (String target : targets) {
                for (String selector : selectors) {
                    String[] nameDesc = nameDesc(remap ? mapped(refmap, selector) : selector);
                    boolean declared = declares(target, nameDesc[0], nameDesc[1], loader);
                    // Here require is met as soon as the target declares the selected method;
                    // Mixin instead counts the injection points it actually found in that method
                    // against require, so there a present method with no matching point also
                    // fails.
                    if (require != null && require > 0 && !declared) {
                        throw new IllegalStateException("Critical injection failure: " + mixinClass + "." + method.name
                                + " found no method " + nameDesc[0] + (nameDesc[1] == null ? "" : nameDesc[1]) + " in " + target);
                    }
                    found |= declared;
                }
            }
            // A handler into a host method the stand-in does not hold (a drawing path) is never reached.
            if (found) handlers.add(method);
        }
        if (handlers.isEmpty()) return;
        Class<?> copies = copy(mixin, handlers, targets.size() == 1 ? targets.iterator().next() : null, loader);
        for (MethodNode method : handlers) {
            AnnotationNode injector = annotation(method, INJECT) != null ? annotation(method, INJECT) : annotation(method, WRAP);
            boolean remap = !Boolean.FALSE.equals(value(injector, "remap"));
            boolean cancellable = Boolean.TRUE.equals(value(injector, "cancellable"));
            Method copy = Arrays.stream(copies.getMethods()).filter(m -> m.getName().equals(method.name)).findFirst().orElseThrow();
            @SuppressWarnings("unchecked")
            List<String> selectors = (List<String>) value(injector, "method");
            @SuppressWarnings("unchecked")
            List<AnnotationNode> ats = (List<AnnotationNode>) value(injector, "at");
            for (String target : targets) {
                for (String selector : selectors) {
                    String[] nameDesc = nameDesc(remap ? mapped(refmap, selector) : selector);
                    String name = nameDesc[0];
                    String desc = nameDesc[1];
                    for (AnnotationNode at : ats) {
                        String invoke = (String) value(at, "target");
                        if (invoke != null && remap) invoke = mapped(refmap, invoke);
                        // Of each @At only value and target are read; ordinal, shift and slice,
                        // which Mixin honours, play no part here, so the place of the hook in the
                        // host method alone decides where the handler runs.
                        HANDLERS.add(new Handler(mixinClass, target, name, desc, (String) value(at, "value"), invoke,
                                cancellable, copy));
                    }
                }
            }
        }
    }

    /**
     * Runs the injectors at this point of a void method (or one whose return value the caller keeps); the result
     * tells whether one cancelled.
     */
    public static CallbackInfo inject(Object self, Class<?> owner, String name, String desc, String at, Object... args) {
        CallbackInfo info = null;
        for (Handler handler : HANDLERS) {
            if (!handler.matches(owner, name, desc, at, null)) continue;
            // All matching handlers here share one CallbackInfo made with the first one's
            // cancellable flag, while Mixin gives each injector its own, built with that
            // injector's flag.
            if (info == null) info = new CallbackInfo(name, handler.cancellable);
            call(handler, self, args, info);
            if (info.isCancelled()) break;
        }
        return info == null ? new CallbackInfo(name, false) : info;
    }

    /** Runs the injectors at this point of a method returning a value; at RETURN they see the value returned. */
    public static <R> CallbackInfoReturnable<R> injectReturnable(Object self, Class<?> owner, String name, String desc, String at,
            R returnValue, Object... args) {
        CallbackInfoReturnable<R> info = null;
        for (Handler handler : HANDLERS) {
            if (!handler.matches(owner, name, desc, at, null)) continue;
            if (info == null) info = new CallbackInfoReturnable<>(name, handler.cancellable, returnValue);
            call(handler, self, args, info);
            if (info.isCancelled()) break;
        }
        return info == null ? new CallbackInfoReturnable<>(name, false, returnValue) : info;
    }

    /**
     * The call {@code invokeTarget} inside the method, as the wrappers see it: each wrapper gets the receiver and
     * arguments and an operation that runs the next wrapper, the last one the original call.
     */
    @SuppressWarnings("unchecked")
    public static <R> R wrapOperation(Object self, Class<?> owner, String name, String desc, String invokeTarget,
            Operation<R> original, Object... receiverAndArgs) {
        Operation<R> call = original;
        for (Handler handler : HANDLERS) {
            if (!handler.matches(owner, name, desc, "INVOKE", invokeTarget)) continue;
            Operation<R> inner = call;
            call = operands -> (R) call(handler, self, operands, inner);
        }
        return call.call(receiverAndArgs);
    }

    private static Object call(Handler handler, Object self, Object[] args, Object last) {
        Object[] all = new Object[args.length + 2];
        all[0] = self;
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 1] = last;
        try {
            return handler.method.invoke(null, all);
        } catch (InvocationTargetException e) {
            // A checked exception thrown by a handler comes out wrapped in IllegalStateException
            // here, while merged mixin code would throw it unchanged.
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A selector's method name and descriptor (null when it names none). */
    private static String[] nameDesc(String mapped) {
        int paren = mapped.indexOf('(');
        String name = paren < 0 ? mapped : mapped.substring(0, paren);
        if (name.startsWith("L") && name.contains(";")) name = name.substring(name.indexOf(';') + 1);
        return new String[] { name, paren < 0 ? null : mapped.substring(paren) };
    }

    /**
     * The handlers as public static methods of a new class, the mixin's {@code this} becoming their first parameter:
     * the target's type for a mixin of one target, whose {@code @Shadow} fields are then the target's own.
     */
    private static Class<?> copy(ClassNode mixin, List<MethodNode> handlers, String target, ClassLoader loader) {
        Set<String> shadows = new java.util.HashSet<>();
        // With several targets no field is taken as a shadow, so a handler that uses a @Shadow
        // field stops at the check below, while Mixin applies it to each target.
        for (org.objectweb.asm.tree.FieldNode field : mixin.fields) {
            if (target != null && (annotation(field.visibleAnnotations, SHADOW) != null || annotation(field.invisibleAnnotations, SHADOW) != null)) {
                shadows.add(field.name);
            }
        }
        String self = target == null ? "java/lang/Object" : target.replace('.', '/');
        ClassNode copy = new ClassNode();
        String name = mixin.name + "$Applied";
        copy.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, name, null, "java/lang/Object", null);
        for (MethodNode handler : handlers) {
            MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, handler.name,
                    "(L" + self + ";" + handler.desc.substring(1), null, null);
            handler.accept(method);
            method.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
            method.desc = "(L" + self + ";" + handler.desc.substring(1);
            method.visibleAnnotations = null;
            method.invisibleAnnotations = null;
            method.visibleParameterAnnotations = null;
            method.invisibleParameterAnnotations = null;
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof FrameNode frame && frame.local != null) {
                    for (int i = 0; i < frame.local.size(); i++) if (mixin.name.equals(frame.local.get(i))) frame.local.set(i, self);
                }
                if (insn instanceof FieldInsnNode field && field.owner.equals(mixin.name) && shadows.contains(field.name)) {
                    field.owner = self;
                    continue;
                }
                if (insn instanceof MethodInsnNode call && call.owner.equals(mixin.name)
                        || insn instanceof FieldInsnNode field && field.owner.equals(mixin.name)) {
                    // Mixin merges the whole mixin into its target, so there a handler may call
                    // shadowed or own methods and use the mixin's own fields; here any such use
                    // stops the start.
                    throw new IllegalStateException("The stand-in applies only handlers that use no member of their mixin: "
                            + mixin.name + "." + handler.name);
                }
            }
            copy.methods.add(method);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        copy.accept(writer);
        byte[] bytes = writer.toByteArray();
        return new ClassLoader(loader) {
            Class<?> define() { return defineClass(name.replace('/', '.'), bytes, 0, bytes.length); }
        }.define();
    }

    private static boolean hooked(String target, ClassLoader loader) throws IOException {
        if (loader.getResource(target.replace('.', '/') + ".class") == null) return false;
        for (MethodNode method : read(target, loader).methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode call && call.owner.equals("net/minecraft/server/AppliedMixins")) return true;
            }
        }
        return false;
    }

    private static boolean declares(String target, String name, String desc, ClassLoader loader) throws IOException {
        for (MethodNode method : read(target, loader).methods) {
            if (method.name.equals(name) && (desc == null || method.desc.equals(desc))) return true;
        }
        return false;
    }

    private static String mapped(JsonObject refmap, String selector) {
        return refmap != null && refmap.has(selector) ? refmap.get(selector).getAsString() : selector;
    }

    static ClassNode read(String className, ClassLoader loader) throws IOException {
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) throw new IOException("Class " + className + " was not found");
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.EXPAND_FRAMES);
            return node;
        }
    }

    /** The classes a mixin names in {@code @Mixin} (value and targets). */
    static List<String> targets(ClassNode mixin) {
        List<String> targets = new ArrayList<>();
        AnnotationNode annotation = annotation(mixin.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        if (annotation == null) annotation = annotation(mixin.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        if (annotation == null) return targets;
        Object types = value(annotation, "value");
        if (types != null) for (Object type : (List<?>) types) targets.add(((Type) type).getClassName());
        Object names = value(annotation, "targets");
        if (names != null) for (Object target : (List<?>) names) targets.add(((String) target).replace('/', '.'));
        return targets;
    }

    private static AnnotationNode annotation(MethodNode method, String desc) {
        AnnotationNode found = annotation(method.visibleAnnotations, desc);
        return found != null ? found : annotation(method.invisibleAnnotations, desc);
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        if (annotations != null) for (AnnotationNode annotation : annotations) if (annotation.desc.equals(desc)) return annotation;
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        if (annotation.values == null) return null;
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) {
                Object value = annotation.values.get(i + 1);
                return value instanceof String[] enumValue ? enumValue[1] : value;
            }
        }
        return null;
    }
}
