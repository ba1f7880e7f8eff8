import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the programs as their users do: each as its own java process on the build's classpath,
 * on folders made in a temporary folder.
 */
public abstract class ProgramTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** environment added to the next runs */
    protected Map<String, String> env = new HashMap<>();

    protected int exit;

    /** standard output and error of the last run */
    protected String out;

    /** Runs java with the arguments (JVM options, main class, program arguments), input on stdin. */
    protected String run(String input, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        try (OutputStream stdin = p.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream stdout = p.getInputStream()) {
            stdout.transferTo(buf);
        }
        assertTrue("still running: " + cmd, p.waitFor(120, TimeUnit.SECONDS));
        exit = p.exitValue();
        out = buf.toString(StandardCharsets.UTF_8);
        return out;
    }

    /** An INFOHOME: Universal.conf, websqlbr/user/, server/, sql/ and bin/. */
    protected File home() throws Exception {
        File home = tmp.newFolder();
        write(new File(home, "Universal.conf"), "port=6889\n");
        new File(home, "websqlbr/user").mkdirs();
        new File(home, "server").mkdirs();
        new File(home, "sql").mkdirs();
        new File(home, "bin").mkdirs();
        return home;
    }

    protected static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    protected static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip or jar archive of the entries given as name, content, name, content... */
    protected File zip(String name, String... entries) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return f;
    }

    /** root's crontab before crontab() changed it */
    private String savedCrontab;

    /** Installs the text as this user's crontab; it is put back after the test. */
    protected void crontab(String text) throws Exception {
        if (savedCrontab == null) {
            savedCrontab = sh("crontab -l 2>/dev/null");
        }
        sh("crontab " + write(tmp.newFile(), text));
    }

    @After
    public void restoreCrontab() throws Exception {
        if (savedCrontab != null) {
            sh(savedCrontab.isEmpty() ? "crontab -r" : "crontab " + write(tmp.newFile(), savedCrontab));
        }
    }

    /** Runs a shell command, with env added, and returns its output. */
    protected String sh(String command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return text;
    }
}
