// Build step: rewrites a jar built on the support library to androidx (the sticky headers library
// uses the support RecyclerView and LongSparseArray). Usage: Jetify <in.jar> <out.jar>
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Copies a jar entry by entry, renaming two support packages to their androidx packages inside
 * every class file.
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        // Works on slash-separated internal names and matches by prefix; any other name, including
        // other android/support packages, comes back unchanged. For example,
        // android/support/v7/widget/RecyclerView$Adapter becomes
        // androidx/recyclerview/widget/RecyclerView$Adapter.
        Remapper androidx = new Remapper() {
            @Override
            public String map(String name) {
                if (name.startsWith("android/support/v7/widget/"))
                    return "androidx/recyclerview/widget/" + name.substring("android/support/v7/widget/".length());
                if (name.startsWith("android/support/v4/util/"))
                    return "androidx/collection/" + name.substring("android/support/v4/util/".length());
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // Entries are copied in order. Non-class entries pass through byte for byte, and only
            // the entry name is carried to the new ZipEntry.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // Flags 0 recompute no frames or stack sizes; the remapper renames types
                    // without adding instructions, so the existing ones still fit.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, androidx), 0);
                    bytes = writer.toByteArray();
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
    }
}
