import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base of the OS schedulers that ScheduleMigrate hands the collected script files to.
 */
public abstract class SchedulerOS {

    /** entries "<user>/schedule/<file>" of the old script files */
    Vector vecoldfile = new Vector();

    String sInfohome = "";

    String SYSTEM_SEP = "/";

    String dbtype = "";

    /** the "-KEY value" pairs of the last script read by createJob */
    Properties props = new Properties();

    public void setVecfile(Vector vec) {
        this.vecoldfile = vec;
    }

    public void setInfoHome(String infohome) {
        this.sInfohome = infohome;
    }

    public void setSysSep(String sep) {
        this.SYSTEM_SEP = sep;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    public abstract void migration();

    void printOut(String msg) {
        System.out.println(msg);
    }

    void printDebug(String msg) {
        System.err.println(msg);
    }

    /**
     * level 0 is an error, 1 an information.
     */
    void log(int level, String msg) {
        System.err.println((level == 0 ? "Error: " : "Info: ") + msg);
    }

    void printbat(Vector vec) {
        for (int i = 0; i < vec.size(); i++) {
            printOut((String) vec.elementAt(i));
        }
    }

    BufferedReader Exec(String command) throws Exception {
        Process p = Runtime.getRuntime().exec(command);
        return new BufferedReader(new InputStreamReader(p.getInputStream()));
    }

    /**
     * Returns the old script entry that the command's path ends with, or null.
     */
    String getJobID(String command) {
        String path = command.trim().replace('\\', '/');
        for (int i = 0; i < vecoldfile.size(); i++) {
            String entry = (String) vecoldfile.elementAt(i);
            if (path.endsWith("/" + entry)) {
                return entry;
            }
        }
        return null;
    }

    String getProp(String key) {
        return props.getProperty(key);
    }

    /**
     * Reads the "-KEY value" pairs of the old script and writes them, with the db type, to the
     * job file <NO>.job beside it.
     */
    void createJob(String file) {
        props = new Properties();
        try {
            BufferedReader rdr = new BufferedReader(new FileReader(file));
            String line;
            while ((line = rdr.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line);
                String word = null;
                while (st.hasMoreTokens()) {
                    String next = st.nextToken();
                    if (word != null && word.startsWith("-")) {
                        props.setProperty(word, next);
                    }
                    word = next;
                }
            }
            rdr.close();
        } catch (Exception e) {
            log(0, "Unable to read the job " + file + ": " + e.getMessage());
            return;
        }
        if (dbtype != null && dbtype.length() != 0) {
            props.setProperty("dbtype", dbtype);
        }
        String no = getProp("-NO");
        if (no == null) {
            log(0, "No -NO in the job " + file);
            return;
        }
        File job = new File(new File(file).getParentFile(), no + ".job");
        try {
            FileOutputStream fout = new FileOutputStream(job);
            props.store(fout, file);
            fout.close();
        } catch (Exception e) {
            log(0, "Unable to write the job file " + job + ": " + e.getMessage());
        }
    }
}
