/*
 * Collects every script found under each user's schedule directory below an info home path and
 * hands the list to a platform-specific scheduler for migration. getParam fills INFOHOME and the
 * db type from the command line, checkPath confirms that INFOHOME exists, and the directory walk
 * appends relative paths to the shared static vector. A scheduler chosen from the os.name property
 * then receives that vector, the home path, the db type and the separator, and runs its migration.
 */
import java.io.File;
import java.util.Vector;

public class ScheduleMigrate {
    

    /**
     * Looked up with System.getProperty, so when -i is not given the value comes from a JVM system
     * property, not an environment variable.
     */
    private static final String INFOHOME_ENV = "INFOHOME";

    private static final String PROMPT_ENV = "usage:\n " + "\tjava ScheduleMigrate [-i <infohome>] [-k dbtype]\n"
            + "\t-i: the infospc home path\n" + "\t-k: the db type\n"
            + "example: java ScheduleMigrate -i c:/http/htdocs/infospc -k oracle9i";

  
    /**
     * Static, so one value is shared by all instances; only getParam sets it.
     */
    private static String INFOHOME = null;

    private static String SCRIPT_PATH = null;

    /**
     * Used in every path built here, on Windows too, and passed on to the scheduler.
     */
    private static String SYSTEM_SEP = "/";
    
    private static String SYSTEM_SECH = "schedule";

    /**
     * Accumulates entries of the form user/schedule/file. Because it is static, a second
     * handleService run in the same JVM appends to the first run's list.
     */
    private static Vector vecbat = new Vector();


    String sURL = "jdbc:odbc:rep_repository_two";

    String sDriverName = "sun.jdbc.odbc.JdbcOdbcDriver";

    String sUserName = "repository_two";

    String sPwd = "<password>";

    String dbtype = "";

    String sInfohome = "";

    /**
     * Main function
     * 
     * @param args
     */
    public static void main(String args[]) {
        ScheduleMigrate schem = new ScheduleMigrate();
        schem.handleService(args);
    }

    
    /**
     * getParam must run before checkPath, which reads INFOHOME; the && skips checkPath when no
     * path was set. Invalid input ends the JVM with status -1 before any scheduler is built.
     */
    public void handleService(String[] args) {
        if(getParam(args) && checkPath()) {
            System.out.println("Starting Migration......");
            String userDirName = INFOHOME + SYSTEM_SEP + "websqlbr" + SYSTEM_SEP + "user";
            File userDir = new File(userDirName);
            if(userDir.exists()) {
                File[] dirs = userDir.listFiles();
                // Each subdirectory of websqlbr/user is treated as one user; plain files there are
                // skipped.
                for(int i = 0; i < dirs.length; i++) {
                    File dir = dirs[i];
                    if(dir.isDirectory()) {
                        migrateUserDir(dir);
                    }
                }
            }
        } else {
            System.out.println("Invalid command!");
            System.out.println(PROMPT_ENV);
            System.exit(-1);
        } 
        
        SchedulerOS schM = null;
        String osName = System.getProperty("os.name");
        osName = osName.toLowerCase();
        if (osName != null) {
            // Any os.name containing "windows", such as "windows 10", selects the at-command
            // handler; every other platform gets the Unix one.
            if (osName.indexOf("windows") != -1) {
                schM = new SchedulerNT();
            } else {
                schM = new SchedulerUnix();
            }
            
            schM.setVecfile(vecbat);
            schM.setInfoHome(INFOHOME);
            schM.setDbtype(dbtype);
            schM.setSysSep(SYSTEM_SEP);
            schM.migration();
            System.out.println("Migration successful!");
        }

    }

    /**
     * Gets the options set for processing
     * 
     * @return boolean
     * @param args
     *            arguments set in the command call
     */
    private boolean getParam(String args[]) {
        String strTempParam;
        int iArgs = 0;
        // For {"-i", "c:/http/htdocs/infospc", "-k", "oracle9i"}, this sets INFOHOME, then dbtype,
        // and returns true. {"-x"}, or a trailing "-i" with no value, returns false at once. A
        // repeated flag keeps its last value.
        while (iArgs < args.length) {
            strTempParam = args[iArgs];
            if ("-i".equalsIgnoreCase(strTempParam) && iArgs + 1 < args.length) {
                // Each flag, matched ignoring case, takes the next argument as its value. Any
                // other token, or a flag with no value after it, rejects the whole command line.
                INFOHOME = args[++iArgs];
            } else if ("-k".equalsIgnoreCase(strTempParam) && iArgs + 1 < args.length) {
                dbtype = args[++iArgs];
            } else {
                return false;
            }
            iArgs++;
        }
        if (INFOHOME == null) {
            INFOHOME = System.getProperty(INFOHOME_ENV);
        }
        if (INFOHOME == null) {
            System.out.println("The info home path does not set correctly");
            return false;
        }
        return true;
    }
   
    /**
     * Only existence is checked, so a plain file at that path also passes.
     */
    private boolean checkPath() {
        boolean result = true;
        File infohome = new File(INFOHOME);
        if (!infohome.exists()) {
            System.out.println("Invalid info home path: " + INFOHOME);
            result = false;
        }
        return result;
    }

    private void migrateUserDir(File dir) {
        // The name test ignores case, but the path below is built with lowercase "schedule", and
        // isDirectory then rejects a matching entry that is a file.
        if(hasScheduleSubDir(dir)) {
            File scheduleDir = new File(dir.getAbsolutePath() + SYSTEM_SEP + SYSTEM_SECH);
            if(scheduleDir.isDirectory()) {
                File[] scriptFiles = scheduleDir.listFiles();
                for(int i = 0; i < scriptFiles.length; i++) {
                    File file = scriptFiles[i];
                    // Every entry in the schedule directory is recorded, subdirectories included:
                    // user directory "u1" with file "job1.bat" adds "u1/schedule/job1.bat".
                    setVector(dir.getName(), file.getName());
                }
            }
        }
    }

    private void setVector(String userName, String batfile) {        
        vecbat.addElement(userName + SYSTEM_SEP + SYSTEM_SECH + SYSTEM_SEP + batfile);
    }
 
    /**
     * True as soon as any entry name, file or directory, equals "schedule" ignoring case.
     */
    private boolean hasScheduleSubDir(File dir) {
        boolean result = false;
        String[] fileNames = dir.list();
        for(int i = 0; i < fileNames.length; i++) {
            String str = fileNames[i];
            if(SYSTEM_SECH.equalsIgnoreCase(str)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
