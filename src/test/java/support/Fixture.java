package support;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.tools.ToolProvider;

/**
 * A small compiled project: src/test/fixture/bank copied to &lt;folder&gt;/src/bank and compiled to &lt;folder&gt;/classes.
 * Broken.gone is renamed in the source afterwards, so that the compiled class lacks the method the source specifies.
 */
public class Fixture {

    public static File compile(File folder) throws Exception {
        Path sources = folder.toPath().resolve("src/bank");
        Files.createDirectories(sources);
        for (String name : new String[] {"Account.java", "Broken.java"}) {
            Files.copy(Paths.get("src/test/fixture/bank", name), sources.resolve(name));
        }
        // Compiled before the rename, so the class files keep the old method name while the source
        // names the new one.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", folder + "/classes",
                sources + "/Account.java", sources + "/Broken.java");
        Path broken = sources.resolve("Broken.java");
        Files.writeString(broken, Files.readString(broken).replace("gone()", "notGone()"));
        return folder;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart, so roughly 10 seconds.
        for (int tries = 0; tries < 100 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(100);
        }
        // Checked once more, so a condition that became true during the last sleep still passes.
        assertTrue(condition.getAsBoolean());
    }
}
