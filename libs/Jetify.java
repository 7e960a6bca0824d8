/*
 * Rewrites type names inside every .class file under the directory args[0], overwriting each file
 * with the remapped bytes. The anonymous Remapper swaps a matching old prefix for its new one, and
 * ASM's ClassRemapper applies it to every type reference while the class is read and written
 * again.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Rewrites the old support-library names in already compiled library classes (SmartRefreshLayout's
 * AARs are published un-jetified) to their androidx names, in place.
 */
public class Jetify {
    /**
     * Pairs of old and new internal-name prefixes, tried in order with the first match winning.
     * The ViewPager entry must stay ahead of the general v4/view entry, or ViewPager would be sent
     * to androidx/core/view.
     */
    static final String[][] PREFIXES = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        {"android/support/v4/app/", "androidx/fragment/app/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/", "androidx/core/widget/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] p : PREFIXES)
                    if (name.startsWith(p[0])) return p[1] + name.substring(p[0].length());
                return name;
            }
        };
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(Path.of(args[0]))) {
            // The file list is collected and the walk closed before any file is rewritten.
            classes = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classes) {
            ClassReader reader = new ClassReader(Files.readAllBytes(file));
            // With flags 0 the writer computes neither maxs nor frames; the values read are passed
            // through, which holds because only names change.
            ClassWriter writer = new ClassWriter(0);
            reader.accept(new ClassRemapper(writer, remapper), 0);
            Files.write(file, writer.toByteArray());
        }
    }
}
