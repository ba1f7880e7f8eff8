/*
 * Runs the ScheduleMigrate program end to end and checks what it leaves behind in the scheduler
 * and in the job properties file. homeWithJob builds a home holding bob's script (job 12) and
 * ann's script (job 13), and the tests register those scripts with crontab or with the at stub.
 * The Windows case goes through WindowsLauncher, with the stubs directory put first on PATH. job
 * reads the 12.job file that the migration writes for bob.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class ScheduleMigrateTest extends ProgramTest {

    File homeWithJob(String script) throws Exception {
        File home = home();
        write(new File(home, "websqlbr/user/bob/schedule/" + script), "java Runner -U bob -NO 12\n");
        // substring(4) keeps whatever follows "job1", so "job1.sh" gives "job2.sh" and "job1.bat"
        // gives "job2.bat".
        write(new File(home, "websqlbr/user/ann/schedule/job2" + script.substring(4)), "java Runner -U ann -NO 13\n");
        return home;
    }

    Properties job(File home) throws Exception {
        Properties props = new Properties();
        // The file is named after the -NO value in bob's script, and only bob's job is read back.
        props.load(new java.io.FileReader(new File(home, "websqlbr/user/bob/schedule/12.job")));
        return props;
    }

    @Test
    public void unixCrontabLinesRunTheJobRunner() throws Exception {
        File home = homeWithJob("job1.sh");
        crontab("0 10 * * 1-5 " + home + "/websqlbr/user/bob/schedule/job1.sh\n"
                + "30 2 * * * /usr/bin/backup schedule\n");

        run("", "ScheduleMigrate", "-i", home.getPath(), "-k", "oracle");

        assertEquals(out, 0, exit);
        assertTrue(out.contains("Migration successful!"));
        // Only bob's entry is rewritten, into runjob.sh followed by the job number and the user;
        // the backup line is kept as it was.
        assertEquals("0 10 * * 1-5 " + home + "/bin/runjob.sh 12 bob\n30 2 * * * /usr/bin/backup schedule\n",
                sh("crontab -l"));
        assertEquals("bob", job(home).getProperty("-U"));
        assertEquals("oracle", job(home).getProperty("dbtype"));
    }

    @Test
    public void windowsAtJobsRunTheJobRunner() throws Exception {
        File home = homeWithJob("job1.bat");
        File stubs = new File("stubs").getAbsoluteFile();
        env.put("PATH", stubs + File.pathSeparator + System.getenv("PATH"));
        env.put("AT_JOBS", new File(tmp.getRoot(), "at_jobs").getPath());
        // a script without -U: its new job can't be added, so the old one stays
        write(new File(home, "websqlbr/user/carl/schedule/job3.bat"), "java Runner -NO 14\n");
        // The at entries are given backslash paths under the home, as they would be written on
        // Windows.
        String user = home.getPath().replace('/', '\\') + "\\websqlbr\\user\\";
        sh("at 10:00 /every:M,T,W,Th,F '" + user + "bob\\schedule\\job1.bat'; "
                + "at 9:30 /every:M,W '" + user + "ann\\schedule\\job2.bat'; "
                + "at 8:15 /every:S,Su '" + user + "carl\\schedule\\job3.bat'");

        run("", "WindowsLauncher", "ScheduleMigrate", "-i", home.getPath(), "-k", "odbc");

        assertEquals(out, 0, exit);
        assertTrue(out.contains("Migration successful!"));
        String jobs = sh("at");
        // Entries 2 and 3 must still be listed unchanged.
        assertTrue(jobs, jobs.matches("(?s).*\\s2\\s+Each M W\\s+9:30 AM\\s+\\S+ann.schedule.job2\\.bat\n.*"));
        assertTrue(jobs, jobs.matches("(?s).*\\s3\\s+Each S Su\\s+8:15 AM\\s+\\S+carl.schedule.job3\\.bat\n.*"));
        // This pattern has no trailing ".*", so bob's re-added entry 4 must be the last line of
        // the listing.
        assertTrue(jobs, jobs.matches("(?s).*\\s4\\s+Each M T W Th F\\s+10:00 AM\\s+" + home + "/bin/runjob.bat 12 bob\n"));
        assertEquals("odbc", job(home).getProperty("dbtype"));
    }

    @Test
    public void withoutAHomeTheUsageIsPrinted() throws Exception {
        run("", "ScheduleMigrate", "-k", "oracle");
        // A missing -i and a home that does not exist both end with exit status 255 and the usage
        // line.
        assertEquals(255, exit);
        assertTrue(out.contains("The info home path does not set correctly"));
        assertTrue(out.contains("java ScheduleMigrate [-i <infohome>] [-k dbtype]"));

        run("", "ScheduleMigrate", "-i", new File(tmp.getRoot(), "missing").getPath());
        assertEquals(255, exit);
        assertTrue(out.contains("Invalid info home path: "));
        assertTrue(out.contains("java ScheduleMigrate [-i <infohome>] [-k dbtype]"));
        assertFalse(out.contains("Migration successful!"));
    }
}
