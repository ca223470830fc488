/*
 * These tests drive Preparor.main in each of its modes: converting settings.yaml to settings.json,
 * converting it back with reverse, stashing with stash_original_settings, and trace output in
 * noisy-debug mode. Each test writes input files into a fresh JUnit temporary folder and points
 * the user.dir property at it around the test. It then reads the results back as JSON through
 * underscore or as YAML through SnakeYAML and compares them with expected maps and lists. The
 * noisy-debug test alone launches a separate JVM, because the environment variable has to be set
 * on a child process.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.underscore.U;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Runs each job through Preparor.main with user.dir pointed at a fresh temporary folder. */
class PreparorTest {
    @TempDir
    Path dir;

    /**
     * Holds the real working-directory property so the after-each hook can put it back for later
     * tests in the same JVM.
     */
    private String savedUserDir;

    @BeforeEach
    void pointUserDirAtTempDir() {
        savedUserDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
    }

    @AfterEach
    void restoreUserDir() {
        System.setProperty("user.dir", savedUserDir);
    }

    /**
     * The helpers resolve names against the temporary folder, matching where main is expected to
     * look through user.dir.
     */
    private void write(String name, String text) throws Exception {
        Files.writeString(dir.resolve(name), text);
    }

    private Object readJson(String name) throws Exception {
        return U.fromJson(Files.readString(dir.resolve(name)));
    }

    private Object readYaml(String name) throws Exception {
        return new Yaml().load(Files.readString(dir.resolve(name)));
    }

    @Test
    void yamlBecomesJson() throws Exception {
        write("settings.yaml", "name: demo\nitems: [a, b]\nnested:\n  key: value\n");
        Preparor.main(new String[0]);
        assertEquals(Map.of("name", "demo", "items", List.of("a", "b"), "nested", Map.of("key", "value")),
                readJson("settings.json"));
    }

    @Test
    void activeSectionAloneBecomesJson() throws Exception {
        write("settings.yaml", "active_section_name: prod\nother: x\nprod:\n  host: example\n  port: '80'\n"
                + "dev:\n  host: local\n");
        Preparor.main(new String[0]);
        // Only the section named by active_section_name reaches the JSON, so other and dev are
        // dropped, and the quoted '80' stays a string.
        assertEquals(Map.of("host", "example", "port", "80"), readJson("settings.json"));
    }

    @Test
    void reverseTurnsJsonBackIntoSettingsYaml() throws Exception {
        write("settings.yaml", "a: x\nb: [y]\n");
        Preparor.main(new String[0]);
        // Deleting the YAML ensures any settings.yaml found afterwards was produced by reverse
        // from settings.json.
        Files.delete(dir.resolve("settings.yaml"));
        Preparor.main(new String[] {"reverse"});
        assertEquals(Map.of("a", "x", "b", List.of("y")), readYaml("settings.yaml"));
    }

    @Test
    void stashWritesOriginalSettingsIntoQortrolledFolder() throws Exception {
        write("settings.json", "{\"a\": \"x\"}");
        write("settings.yaml", "kept: true\n");
        Files.createDirectory(dir.resolve("_qortrolled"));
        Preparor.main(new String[] {"stash_original_settings"});
        assertEquals(Map.of("original", Map.of("a", "x")), readYaml("_qortrolled/original.settings.yaml"));
        // Stashing must leave settings.yaml byte-for-byte unchanged.
        assertEquals("kept: true\n", Files.readString(dir.resolve("settings.yaml")));
    }

    @Test
    void noisyDebugPrintsTrace() throws Exception {
        write("settings.yaml", "a: b\n");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The child reuses this JVM's class path so Preparor and its libraries resolve, and its
        // real working directory is the temporary folder.
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Preparor")
                .directory(dir.toFile()).redirectErrorStream(true);
        pb.environment().put("QORTROL_NOISY_DEBUG", "true");
        Process process = pb.start();
        // All output is read before waitFor, so the child never stalls on a full pipe buffer.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Passing out as the message shows the child's output if the exit code is not zero.
        assertEquals(0, process.waitFor(), out);
        assertTrue(out.contains("initialize"), out);
        assertTrue(Files.exists(dir.resolve("settings.json")));
    }

    @Test
    void errorPaths() throws Exception {
        // Missing settings.yaml: the failure is printed, then reading it throws.
        PrintStream savedOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the printed failure message can be checked.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            assertThrows(RuntimeException.class, () -> Preparor.main(new String[0]));
        } finally {
            // Restoring in finally keeps System.out intact even when the assertion fails.
            System.setOut(savedOut);
        }
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("File not exist: " + dir + "/settings.yaml"));

        // An active section that is not a map.
        write("settings.yaml", "active_section_name: prod\nprod: 5\n");
        RuntimeException notMap = assertThrows(RuntimeException.class, () -> Preparor.main(new String[0]));
        // Here main wraps the ClassCastException from treating 5 as a map.
        assertInstanceOf(ClassCastException.class, notMap.getCause());

        // Stash without the _qortrolled folder.
        write("settings.json", "{\"a\": \"x\"}");
        // The _qortrolled folder was never created here, so stashing must fail.
        assertThrows(RuntimeException.class, () -> Preparor.main(new String[] {"stash_original_settings"}));

        // An unrecognised option writes nothing.
        Preparor.main(new String[] {"bogus"});
        // The folder listing and both file contents are checked, proving the unknown option
        // created and changed nothing.
        assertEquals(Set.of("settings.json", "settings.yaml"), Set.of(dir.toFile().list()));
        assertEquals("active_section_name: prod\nprod: 5\n", Files.readString(dir.resolve("settings.yaml")));
        assertEquals("{\"a\": \"x\"}", Files.readString(dir.resolve("settings.json")));
    }
}
