/*
 * Drives PatchForReport end to end through ProgramTest.run. Each test builds an INFOHOME with
 * home(), archives with zip and stdin answers for the prompts, then checks the exit code, the
 * printed text and the files left behind. Exit code 255 marks a refused or failed patch, 0 a
 * completed one. A patch numbered n keeps what it overwrites under backup/vpatch_n. One test holds
 * port 6889 and one installs a crontab, which ProgramTest puts back after the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

public class PatchForReportTest extends ProgramTest {

    /**
     * Printed by a completed patch; the SSL test uses it to show that a failed SSL step still
     * completes.
     */
    static final String DONE = "This setup process is completed.";

    /**
     * -DINFOHOME goes before the main class so the program sees it as a system property, e.g.
     * patch(home, "", "-v", "p.jar") runs java ... -DINFOHOME=<home> PatchForReport -v p.jar.
     */
    String patch(File home, String input, String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "-DINFOHOME=" + home;
        cmd[1] = "PatchForReport";
        System.arraycopy(args, 0, cmd, 2, args.length);
        return run(input, cmd);
    }

    @Test
    public void serverPatchBacksUpAndCopiesLeavingTheManifest() throws Exception {
        File home = home();
        write(new File(home, "bin/a.txt"), "old");
        // The manifest must not be copied into INFOHOME; bin/a.txt replaces an existing file and
        // lib/b.txt is new.
        File jar = zip("p.jar", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "bin/a.txt", "new", "lib/b.txt", "added");

        patch(home, "", "-v", jar.getPath(), "-n", "7");

        assertEquals(out, 0, exit);
        assertTrue(out.contains(DONE));
        assertEquals("new", read(new File(home, "bin/a.txt")));
        assertEquals("added", read(new File(home, "lib/b.txt")));
        assertFalse(new File(home, "META-INF/MANIFEST.MF").exists());
        // Only the file that existed before is backed up, and exactly one backup_*.log is written.
        File backup = new File(home, "backup/vpatch_7");
        assertEquals("old", read(new File(backup, "bin/a.txt")));
        assertFalse(new File(backup, "lib/b.txt").exists());
        assertTrue(backup.list((d, n) -> n.startsWith("backup_") && n.endsWith(".log")).length == 1);
    }

    @Test
    public void wrongArgumentsPrintTheUsage() throws Exception {
        File home = home();
        // -n without its number, and -r together with -v, are both refused.
        patch(home, "", "-v", "p.zip", "-n");
        assertEquals(255, exit);
        assertTrue(out.contains("Please enter the correct command, the syntax is:"));

        patch(home, "", "-r", "1", "-v", "p.zip");
        assertEquals(255, exit);
        assertTrue(out.contains("when the '-r' is used"));
    }

    @Test
    public void aRunningServerStopsThePatch() throws Exception {
        File home = home();
        File zip = zip("p.zip", "bin/a.txt", "new");
        // While port 6889 is held open the program must refuse to patch and copy nothing.
        try (ServerSocket server = new ServerSocket(6889)) {
            patch(home, "", "-v", zip.getPath(), "-n", "1");
        }
        assertEquals(255, exit);
        assertTrue(out.contains("Please exit all Reporter applications and then shut down Reporter Server!"));
        assertFalse(new File(home, "bin/a.txt").exists());
    }

    @Test
    public void anEntryLeadingOutOfInfohomeRollsBackWhatWasCopied() throws Exception {
        File home = home();
        write(new File(home, "bin/a.txt"), "old");
        File tgz = new File(tmp.getRoot(), "p.tar.gz");
        try (TarOutputStream tos = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(tgz)))) {
            // bin/a.txt comes first, so when ../evil.txt, which points outside INFOHOME, fails the
            // patch, the copied a.txt must be restored; each entry is the three bytes of "new".
            for (String name : new String[] {"bin/a.txt", "../evil.txt"}) {
                TarEntry entry = new TarEntry(name);
                entry.setSize(3);
                tos.putNextEntry(entry);
                tos.write("new".getBytes());
                tos.closeEntry();
            }
        }

        patch(home, "", "-v", tgz.getPath(), "-n", "1");

        assertEquals(255, exit);
        assertTrue(out.contains("Error[Get the file from gz]: Invalid entry: ../evil.txt"));
        assertEquals("old", read(new File(home, "bin/a.txt")));
        assertFalse(new File(home.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void promptsAskAgainForInfohomeAndConfirmAnExistingPatch() throws Exception {
        File home = home();
        new File(home, "backup/vpatch_1/bin").mkdirs();
        File zip = zip("p.zip", "bin/a.txt", "new");

        // The answers fit the prompts in order: a missing folder makes it ask for INFOHOME again,
        // then N declines reusing the existing patch number 1.
        run("/no/such/dir\n" + home + "\nN\n", "PatchForReport", "-v", zip.getPath(), "-n", "1");
        assertTrue(out.contains("/no/such/dir   directory does not exist"));
        assertTrue(out.contains("The patch with the number of '1' has existed"));
        assertEquals(255, exit);
        assertFalse(new File(home, "bin/a.txt").exists());

        // A folder that is not an INFOHOME is refused, an answer other than Y or N is asked again,
        // and Y reuses patch number 1.
        run(tmp.getRoot() + "\n" + home + "\nmaybe\nY\n", "PatchForReport", "-v", zip.getPath(), "-n", "1");
        assertTrue(out.contains(tmp.getRoot() + " is not a valid vic directory"));
        assertTrue(out.contains("Invalid input!"));
        assertEquals(out, 0, exit);
        assertEquals("new", read(new File(home, "bin/a.txt")));
    }

    File servletFolder(String text) throws Exception {
        File jrun = tmp.newFolder();
        write(new File(jrun, "servlets/s.txt"), text);
        return jrun;
    }

    @Test
    public void servletPatchAsksForTheFolderAndBacksUpUnderJrun() throws Exception {
        File home = home();
        File jrun = servletFolder("old");
        File zip = zip("s.zip", "servlets/s.txt", "new");

        // tmp's root is refused as the servlet folder, so the program asks again; the backup goes
        // under backup/vpatch_2/jrun.
        patch(home, tmp.getRoot() + "\n" + jrun + "\n", "-s", zip.getPath(), "-n", "2");

        assertEquals(out, 0, exit);
        assertTrue(out.contains(tmp.getRoot() + " is not a valid jrun directory"));
        assertEquals("new", read(new File(jrun, "servlets/s.txt")));
        assertEquals("old", read(new File(home, "backup/vpatch_2/jrun/servlets/s.txt")));
    }

    @Test
    public void configurationPatchEditsTheListedFiles() throws Exception {
        File home = home();
        write(new File(home, "bin/start.sh"), "#!/bin/sh\njava -classpath \"lib/q.jar\" Other\n");
        write(new File(home, "bin/run.sh"), "java  -classpath lib/q.jar Main\n");
        // Each line is action=file!!arguments: addClasspath appends to the -classpath value,
        // replaceLine replaces the line starting with the given text and leaves the file alone
        // when there is none, and replaceAddLine appends the line when it is missing.
        File conf = write(new File(tmp.getRoot(), "conf.txt"),
                "addClasspath=bin/start.sh!!:lib/new.jar\n"
                + "addClasspath=bin/run.sh!!:lib/new.jar\n"
                + "replaceLine=Universal.conf!!port=!!port=7000\n"
                + "replaceLine=Universal.conf!!absent=!!absent=1\n"
                + "replaceAddLine=Universal.conf!!ssl=!!ssl=true\n");

        patch(home, "", "-c", conf.getPath(), "-n", "3");

        assertEquals(out, 0, exit);
        // The path goes inside the quotes and tokens are rejoined by single spaces, so the double
        // space is dropped and a space trails each line.
        assertEquals("#!/bin/sh\njava -classpath \"lib/q.jar:lib/new.jar\" Other \n", read(new File(home, "bin/start.sh")));
        assertEquals("java -classpath lib/q.jar:lib/new.jar Main \n", read(new File(home, "bin/run.sh")));
        assertEquals("port=7000\nssl=true\n", read(new File(home, "Universal.conf")));
        // The backup keeps Universal.conf as it was before the change.
        assertEquals("port=6889\n", read(new File(home, "backup/vpatch_3/Universal.conf")));

        // the same entries again change nothing more
        patch(home, "", "-c", conf.getPath(), "-n", "4");
        // lib/new.jar is not added twice and ssl=true is not appended again.
        assertEquals("java -classpath lib/q.jar:lib/new.jar Main \n", read(new File(home, "bin/run.sh")));
        assertEquals("port=7000\nssl=true\n", read(new File(home, "Universal.conf")));
    }

    /** Runs -v and -s, with the other arguments, on bin/a.txt and a servlet folder holding "old". */
    File patchServerAndServlet(File home, String... more) throws Exception {
        write(new File(home, "bin/a.txt"), "old");
        File jrun = servletFolder("old");
        // Both archives go in one run; the one stdin line answers the servlet folder prompt.
        String[] args = {"-v", zip("p.zip", "bin/a.txt", "new").getPath(), "-s", zip("s.zip", "servlets/s.txt", "new").getPath()};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        patch(home, jrun + "\n", all);
        return jrun;
    }

    @Test
    public void aFailingConfigurationEntryRollsBackServerServletAndConfiguredFiles() throws Exception {
        File home = home();
        File conf = write(new File(tmp.getRoot(), "conf.txt"),
                "replaceLine=Universal.conf!!port=!!port=7000\nreplaceLine=bin/missing.txt!!a!!b\n");

        File jrun = patchServerAndServlet(home, "-c", conf.getPath(), "-n", "5");

        assertEquals(255, exit);
        assertTrue(out.contains("The setup process is not completed."));
        assertEquals("old", read(new File(home, "bin/a.txt")));
        assertEquals("old", read(new File(jrun, "servlets/s.txt")));
        assertEquals("port=6889\n", read(new File(home, "Universal.conf")));
    }

    @Test
    public void rollbackRestoresServerAndServletFiles() throws Exception {
        File home = home();
        File jrun = patchServerAndServlet(home, "-n", "6");
        assertEquals("new", read(new File(jrun, "servlets/s.txt")));

        // stdin gives the servlet folder and then the patch numbers 9 and 6, asked for again after
        // 8 and then 9 are reported missing.
        patch(home, jrun + "\n9\n6\n", "-r", "8");

        assertEquals(out, 0, exit);
        assertTrue(out.contains("The patch with the number of '8' doesn't exist"));
        assertTrue(out.contains("The patch with the number of '9' doesn't exist"));
        assertTrue(out.contains("Rollback successfully!"));
        assertEquals("old", read(new File(home, "bin/a.txt")));
        assertEquals("old", read(new File(jrun, "servlets/s.txt")));
    }

    @Test
    public void sslIsTurnedOnInServerXml() throws Exception {
        File home = home();
        File xml = write(new File(home, "server/server.xml"), "<server port=\"6889\"/>");
        File zip = zip("p.zip", "bin/a.txt", "new");

        // The root element must come back with ssl="true" and a space before />.
        patch(home, "", "-v", zip.getPath(), "-n", "1", "-ssl", "x");
        assertEquals(out, 0, exit);
        assertTrue(read(xml).contains("<server port=\"6889\" ssl=\"true\" />"));

        write(xml, "<server port=\"6889\"/>");
        // Without -DINFOHOME the home is given on stdin, and the SSL step must still find
        // server.xml there.
        run(home + "\n", "PatchForReport", "-v", zip.getPath(), "-n", "2", "-ssl", "x");
        assertTrue(read(xml).contains("<server port=\"6889\" ssl=\"true\" />"));

        xml.delete();
        // With server.xml gone the SSL step prints its error, the patch still completes and no
        // file is created.
        patch(home, "", "-v", zip.getPath(), "-n", "3", "-ssl", "x");
        assertTrue(out.contains("Unable to enable SSL: "));
        assertTrue(out.contains(DONE));
        assertFalse(xml.exists());
    }

    @Test
    public void schedulerMigrationRunsOnInfohome() throws Exception {
        File home = home();
        // A script holding -U bob and -NO 12, named in the crontab by its full path under
        // websqlbr/user.
        write(new File(home, "websqlbr/user/bob/schedule/job1.sh"), "java Runner -U bob -NO 12\n");
        crontab("0 10 * * 1-5 " + home + "/websqlbr/user/bob/schedule/job1.sh\n");
        File zip = zip("p.zip", "bin/a.txt", "new");

        patch(home, "", "-v", zip.getPath(), "-n", "1", "-sch", "x");

        assertEquals(out, 0, exit);
        assertTrue(out.contains("Migration successful!"));
        // The five time fields stay and the command becomes bin/runjob.sh with the -NO and then
        // the -U value.
        assertEquals("0 10 * * 1-5 " + home + "/bin/runjob.sh 12 bob\n", sh("crontab -l"));
    }
}
