import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run from the pom by the JDK's single-file source launcher:
 *   java UnpackAars.java AAR_DIR DEST_DIR [AAR_DIR DEST_DIR ...]
 * Copies the contents of classes.jar and libs/*.jar of every *.aar under AAR_DIR into DEST_DIR,
 * a class output directory. (Maven puts no AAR on a class path, and maven-dependency-plugin has
 * no unarchiver for the aar type.) A missing AAR_DIR counts as empty.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        if (args.length == 0 || args.length % 2 != 0) throw new IllegalArgumentException("usage: AAR_DIR DEST_DIR ...");
        for (int i = 0; i < args.length; i += 2) unpack(Paths.get(args[i]), Paths.get(args[i + 1]).toAbsolutePath().normalize());
    }

    static void unpack(Path src, Path dest) throws IOException {
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(src)) {
            try (Stream<Path> s = Files.walk(src)) {
                s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
            }
        }
        int files = 0;
        for (Path aar : aars) {
            try (ZipFile zf = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    String name = e.getName();
                    if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                    try (ZipInputStream in = new ZipInputStream(zf.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (c.isDirectory() || c.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
                            Path out = dest.resolve(c.getName()).normalize();
                            if (!out.startsWith(dest)) throw new IOException("entry outside destination: " + c.getName());
                            Files.createDirectories(out.getParent());
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                            files++;
                        }
                    }
                }
            }
        }
        System.out.println("UnpackAars: " + aars.size() + " AARs from " + src + ", " + files + " files into " + dest);
    }
}
