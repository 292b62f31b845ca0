import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.*;
import java.util.Set;

/** Rewrites android.support.* to androidx.* in place in each pre-AndroidX AAR/JAR given (Jetifier's default mappings). */
public class Jetify {
    @SuppressWarnings("deprecation") // createProcessor3: the 4th variant only adds a TimestampsPolicy
    public static void main(String[] args) throws Exception {
        Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null); // reversed, rewriteSupportLib, fallback, ambiguous, stripSignatures
        for (String a : args) {
            File in = new File(a), out = new File(a + ".jetified");
            p.transform2(Set.of(new FileMapping(in, out)), true, false);
            Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
