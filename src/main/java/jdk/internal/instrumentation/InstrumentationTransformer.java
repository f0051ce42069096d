/*
 * Rewrites a class's bytecode as it loads by copying the annotated methods of a matching
 * instrumentor class into it. The constructor indexes instrumentors by their target's internal
 * name. transform looks up each loading class in that index and hands matches to instrument.
 * instrument parses both class files with ASM, remaps the instrumentor's names onto the target,
 * renames each replaced target method so its old body stays reachable, and serializes the result.
 * Any failure leaves the class unchanged.
 */
package jdk.internal.instrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Copies each instrumentor's {@link InstrumentationMethod} methods into the class that its
 * {@link InstrumentationTarget} names, as that class loads.
 */
public final class InstrumentationTransformer implements ClassFileTransformer {
    /**
     * Suffix appended to a replaced target method, so that read becomes read$original and its old
     * body stays callable under the new name.
     */
    private static final String ORIGINAL = "$original";

    /** Instrumentors by the internal name of their target. */
    private final Map<String, Class<?>> instrumentors = new HashMap<>();

    public InstrumentationTransformer(Class<?>... instrumentors) {
        for (Class<?> instrumentor : instrumentors) {
            // Keys are slash-separated because transform receives class names in that form. An
            // instrumentor without InstrumentationTarget makes getAnnotation return null and this
            // line throw. A second instrumentor for the same target replaces the first.
            this.instrumentors.put(internalName(instrumentor.getAnnotation(InstrumentationTarget.class).value()),
                instrumentor);
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
            byte[] classBytes) {
        // Every class the JVM loads passes through here, so non-targets are turned away with one
        // map lookup; returning null tells the JVM to keep the original bytes.
        Class<?> instrumentor = instrumentors.get(className);
        if (instrumentor == null) {
            return null;
        }
        try {
            return instrument(instrumentor, classBytes);
        } catch (Throwable e) {
            // The JVM swallows what a transformer throws.
            e.printStackTrace();
            return null;
        }
    }

    /** Returns the target's bytes with the instrumentor's methods copied in. */
    public static byte[] instrument(Class<?> instrumentor, byte[] targetBytes) throws IOException {
        ClassNode target = new ClassNode();
        // Flags 0 keep debug info and stack map frames, which are written back as they are,
        // because the writer below computes nothing.
        new ClassReader(targetBytes).accept(target, 0);

        Map<String, String> mapping = new HashMap<>();
        // References in the instrumentor to itself, its fields and its methods become references
        // to the target, so copied code reads the target's own fields and calls its own methods.
        mapping.put(Type.getInternalName(instrumentor), target.name);
        TypeMapping typeMapping = instrumentor.getAnnotation(TypeMapping.class);
        if (typeMapping != null) {
            // At most one extra pair is added; it is given in dotted form on the annotation and
            // converted here.
            mapping.put(internalName(typeMapping.from()), internalName(typeMapping.to()));
        }
        ClassNode copy = new ClassNode();
        // The instrumentor's class file is read as a resource next to its class, because ASM needs
        // the raw bytes rather than the loaded Class.
        try (InputStream in = instrumentor.getResourceAsStream(instrumentor.getSimpleName() + ".class")) {
            new ClassReader(in).accept(new ClassRemapper(copy, new SimpleRemapper(mapping)), 0);
        }

        for (MethodNode method : copy.methods) {
            // Only methods carrying InstrumentationMethod are copied, and the instrumentor's
            // constructors and unannotated methods are dropped; the annotation's runtime retention
            // is what puts it in visibleAnnotations.
            if (method.visibleAnnotations == null || method.visibleAnnotations.stream()
                    .noneMatch(a -> a.desc.equals(Type.getDescriptor(InstrumentationMethod.class)))) {
                continue;
            }
            for (MethodNode original : target.methods) {
                if (original.name.equals(method.name) && original.desc.equals(method.desc)) {
                    // Renaming the original before the copy is added keeps the target from holding
                    // two methods with the same name and descriptor.
                    original.name += ORIGINAL;
                }
            }
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                // A call from the copy to the method it replaces (same owner, name and descriptor
                // after remapping) is sent to the renamed original; left alone, it would call the
                // copy itself and recurse.
                if (insn instanceof MethodInsnNode call && call.owner.equals(target.name)
                        && call.name.equals(method.name) && call.desc.equals(method.desc)) {
                    call.name += ORIGINAL;
                } else if (insn instanceof FieldInsnNode field && field.owner.equals(target.name)) {
                    // If the target lacks the field, targetField throws, transform catches the
                    // exception, and the class loads unchanged.
                    String type = targetField(target, field.name).desc;
                    if (!type.equals(field.desc)) {
                        // When the instrumentor declares the field with another type, the access
                        // is rewritten to the target's real descriptor. A CHECKCAST to the
                        // instrumentor's type is inserted right after the access, so a loaded
                        // value has the type the copied code expects.
                        method.instructions.insert(field,
                            new TypeInsnNode(Opcodes.CHECKCAST, Type.getType(field.desc).getInternalName()));
                        field.desc = type;
                    }
                }
            }
            target.methods.add(method);
        }

        // Flags 0 means each method's maximum stack, locals and frames are taken as stored, so the
        // copies bring their own values from the instrumentor's class file.
        ClassWriter writer = new ClassWriter(0);
        target.accept(writer);
        return writer.toByteArray();
    }

    private static FieldNode targetField(ClassNode target, String name) {
        // Returns the first field with that name and throws NoSuchElementException if there is
        // none.
        return target.fields.stream().filter(f -> f.name.equals(name)).findFirst().orElseThrow();
    }

    private static String internalName(String className) {
        // For example, java.net.Socket becomes java/net/Socket.
        return className.replace('.', '/');
    }
}
