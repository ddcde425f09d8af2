/*
 * Reads only the config's mixins array, not its client or server arrays, and applies only
 * @Accessor, unlike Mixin.
 */
package host;

import static org.objectweb.asm.Opcodes.*;

import com.google.gson.*;
import java.io.*;
import java.lang.instrument.*;
import java.security.ProtectionDomain;
import java.util.*;
import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

/** Stand-in for the loader's mixin step: a Java agent that applies each @Accessor of the mixin config it is given. */
public final class MixinAgent {
    private record Accessor(String mixin, String target, MethodNode method, String field) {}

    public static void premain(String config, Instrumentation instrumentation) throws IOException {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream(config))).getAsJsonObject(); List<Accessor> accessors = new ArrayList<>();
        for (JsonElement name : json.getAsJsonArray("mixins")) {
            String mixin = (json.get("package").getAsString() + "." + name.getAsString()).replace('.', '/');
            // Only the first @Mixin target is used, though Mixin accepts several.
            ClassNode node = read(ClassLoader.getSystemResourceAsStream(mixin + ".class").readAllBytes()); Type target = (Type) ((List<?>) value(node.invisibleAnnotations, "Mixin")).get(0);
            // An @Accessor with no value is skipped here, where Mixin infers the field from the
            // method name.
            for (MethodNode method : node.methods) if (value(method.visibleAnnotations, "gen/Accessor") instanceof String field) accessors.add(new Accessor(mixin, target.getInternalName(), method, field));
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (accessors.stream().noneMatch(accessor -> accessor.target.equals(name) || accessor.mixin.equals(name))) return null;
                ClassNode node = read(bytes);
                for (Accessor accessor : accessors) {
                    boolean isStatic = (accessor.method.access & ACC_STATIC) != 0; Type type = Type.getReturnType(accessor.method.desc);
                    MethodNode getter = new MethodNode(accessor.method.access & ~ACC_ABSTRACT, accessor.method.name, accessor.method.desc, null, null);
                    if (!isStatic) getter.visitVarInsn(ALOAD, 0);
                    // Every accessor becomes a getter here; Mixin also makes setters.
                    getter.visitFieldInsn(isStatic ? GETSTATIC : GETFIELD, accessor.target, accessor.field, type.getDescriptor()); getter.visitInsn(type.getOpcode(IRETURN));
                    if (name.equals(accessor.target) && isStatic) node.fields.stream().filter(field -> field.name.equals(accessor.field)).forEach(field -> field.access = field.access & ~ACC_PRIVATE | ACC_PUBLIC);
                    else if (name.equals(accessor.target)) { node.interfaces.add(accessor.mixin); node.methods.add(getter); }
                    else if (name.equals(accessor.mixin) && isStatic) { node.methods.removeIf(method -> method.name.equals(accessor.method.name)); node.methods.add(getter); }
                }
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS); node.accept(writer); return writer.toByteArray();
            }
        });
    }

    private static ClassNode read(byte[] bytes) { ClassNode node = new ClassNode(); new ClassReader(bytes).accept(node, 0); return node; }

    private static Object value(List<AnnotationNode> annotations, String name) {
        if (annotations != null) for (AnnotationNode annotation : annotations) if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/" + name + ";")) return annotation.values.get(annotation.values.indexOf("value") + 1);
        return null;
    }
}
