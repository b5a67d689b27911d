// Build step: the app's sources were written against an SDK whose Context has no getUser(), so
// inside an activity `user` means the app's own user (me.leefeng.beida.user). android-all carries
// the framework's hidden and newer members too: this writes Context and ContextWrapper without
// getUser() to a folder that goes before android-all on the compile class path.
// Usage: HideApi <android-all.jar> <out dir>
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class HideApi {
    public static void main(String[] args) throws Exception {
        try (ZipFile jar = new ZipFile(args[0])) {
            for (String name : new String[]{"android/content/Context.class", "android/content/ContextWrapper.class"}) {
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(jar.getInputStream(jar.getEntry(name))).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String method, String descriptor, String signature, String[] exceptions) {
                        if (method.equals("getUser") && descriptor.equals("()Landroid/os/UserHandle;")) return null;
                        return super.visitMethod(access, method, descriptor, signature, exceptions);
                    }
                }, 0);
                File out = new File(args[1], name);
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), writer.toByteArray());
            }
        }
    }
}
