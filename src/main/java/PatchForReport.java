/*
 * Installs a patch into a server install and, when asked, rolls one back. main parses the options
 * with checkParamValid, finds the server install directory with checkVICPath, and confirms that no
 * server listens on INT_PORT. It then backs up every file the patch archives will replace into
 * backup/vpatch_<number> and extracts the archives over the install. Template files are registered
 * in a repository database over JDBC and their internal ids are rewritten, INSERT statements from
 * a SQL file are run, and line edits from a configuration file are applied. State is shared
 * through static fields (paths, patch numbers, vecConf) and the instance vectors vecVIC and
 * vecPatch, which rollbackAll reads. HandleError rolls back and ends the JVM, so most failures
 * stop the whole run.
 */
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import infospc.CommonUtil.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Used as a single instance created by main. Most methods read the static paths that checkVICPath
 * and checkServletPath fill, and any method may end the process through HandleError or readInput.
 */
public class PatchForReport {
    /*-------------------------------------------------------------------------
    Attributes
    -------------------------------------------------------------------------*/
    private String STR_INFOHOME_ENV="INFOHOME";   // environment
    /**
     * checkReadOnly appends this to the file name, so the prompt starts with the name of the
     * write-protected file.
     */
    private String STR_OVERWRITER_CONFIRM=" exists with read only attribute. Would you like to replace it?(Y/N default is N), enter exit to quit the installation.";   // confirm
                                                                                                                                                                      // when file is with read only attribute
    private String STR_INPUT_VIC="Please enter the install location of Netcool/Reporter, enter exit to quit the installation ";   // interface prompt
    private String STR_INPUT_JRUN="Please enter the install location of JRun, enter exit to quit the installation ";   // interface prompt
    
    /**
     * main passes this to HandleError when stopServer finds something accepting connections on
     * INT_PORT.
     */
    private static String STR_SHUTDOWN_SERVER="Please exit all Reporter applications and then shut down Reporter Server!";   // interface prompt

    /**
     * checkVICPath and checkServletPath append this to the rejected path and pass the result back
     * to themselves as the re-prompt text.
     */
    private String STR_INPUT_AGAIN="   directory does not exist";   // interface prompt
    private String STR_INVALID_MESSAGE=" is not a valid vic directory";   // interface prompt
    private String STR_INVALID_SERVLET_MESSAGE=" is not a valid jrun directory";   // interface prompt
    /**
     * processClasspath, processReplace and rollbackAll set it to STR_ORI_BACKUP before they back up
     * or roll back; servlet files use STR_ORI_BACKUP and their jrun folder instead.
     */
    private String STR_BACKUP_PATH="backup";   // backup path
    /**
     * Folder under vpatch_<number> that holds servlet backups. backupFile and backupFiles write
     * the literal "jrun" and rollback reads this field, so the two must name the same folder.
     */
    private String STR_SERVLET_PATH="jrun";   // servlet patch
    /**
     * Root backup folder under the server install directory; log files, backups and rollback
     * sources all sit in <install>/<this>/vpatch_<number>.
     */
    private static String STR_ORI_BACKUP="backup";   // patch
    /**
     * main replaces this default with the platform's file.separator. populateConnectString,
     * processTemplates and the template code still join paths with a literal "/".
     */
    private static String STR_SYSTEM_SEPE="/";   // separator
    private String STR_EXIT="exit";   // confirm
    /**
     * stopServer connects to this port on the local host; a refused connection is taken to mean
     * the server is down.
     */
    private int INT_PORT=6889;   // Reporter server port
    private static String STR_SUCCESS=
	"This setup process is completed. Please review the Readme(available in Netcool/Reporter INFOHOME directory) for latest information.";
    
    private static String STR_FAIL=
	"The setup process is not completed. Please review the log file in the <Netcool/Reporter INFOHOME>/backup/vpatch_<patch number> directory.";
    
    private static String STR_BACKUP="Starting back up ....... ";   // prompt
    private static String STR_START="Starting install.......";   // prompt
    private static String STR_Scheduler="Starting Scheduler.......";   // prompt
    private static String STR_SSL="Starting SSL.......";   // prompt
    private static String STR_START_SERVLET="Starting install jrun.......";   // prompt
    private static String STR_START_VIC="Starting install Netcool/Reporter.......";   // prompt
    private static String STR_START_CONF="Starting processing configuration file .......";   // prompt
    private static String STR_COPY="Starting copy.........";   // prompt
    private static String STR_RB="Starting rollback.........";   // prompt
    private static String STR_UNZIP="Starting unzip file.........";   // prompt
    private static String STR_TEMPALTES="Updating templates .........";   // prompt
    private static String STR_TEMPALTES_COMPLETE="Templates installed successful !";   // prompt
    private String STR_ROLLBACK="Rollback file ";   // prompt
    private String STR_BACKUP_FILE="Backing up file  ";
    private static String STR_COPY_FILE="Copying file  ";
    
    private static BufferedReader stdin=new BufferedReader(new InputStreamReader(System.in));   // serves every prompt
    /**
     * Empty until checkVICPath stores a validated directory. Almost every file and backup path in
     * the class is built from it, so nothing that touches files may run before it is set.
     */
    private static String strVICPath="";   // strinfohomepath variable
    /**
     * Filled by checkServletPath only when a servlet patch or a rollback needs it; it is the
     * extraction target for servlet files and the restore target for the servlet backup folder.
     */
    private static String strServletPath="";   // strservletpath variable

    /**
     * Printed by checkParamValid when the argument count is not an even number from 2 to 18.
     */
    private static String STR_ARGS="Please enter the correct command, the syntax is: \n"+
    "java PatchForReport -c <config_file> -v <portal_patch> -s <servlet_patch> "+
    "-n <patch_number> -r <patch_number>\n"+
    "where\n"+
    "-c : configuration file with full path\n"+
    "-v : patch jar file for Netcool/Reporter Server\n"+
    "-s : patch jar file for Netcool/Reporter Servlet\n"+
    "-n : patch number for file back up and roll back in the future\n"+
    "-t : template archive file\n" +
    "-k : repository database type\n" +
    "-r : rollback a particular patch, exclusive of -c, -v, -s and -n\n"+
    "\nExample: \n"+
    "java PatchForReport -v mm_solaris_096.jar -n 37823\n"+
    "or\n"+
    "java PatchForReport -r 37823";
    
    /**
     * Filled from -v by checkParamValid; null means no server archive was given, and copyFiles
     * treats null as nothing to do.
     */
    private static String STR_VIC_PATCH=null;   // vic patch jar
    private static String STR_SERVLET_PATCH=null;   // servlet patch jar
    private static String STR_CONF_PATCH=null;   // configuration patch jar
    /**
     * Filled from -t. checkParamValid does not reset it, unlike the other patch fields.
     */
    private static String STR_TEMPLATES_PATCH=null;   // templates patch jar
    private static boolean bRollback=false;
    
    /**
     * Stays null until processServletPatch runs; rollbackAll and rollback treat null as "servlet
     * step not started" and skip it.
     */
    private Vector vecPatch=null;   // servletpatch vector

    /**
     * Stays null until processVICpatch starts and then holds the entry names of the server
     * archive, which rollbackAll restores from backup.
     */
    private Vector vecVIC=null;   // vicpatch vector

    /**
     * Created first thing in main because rollbackAll calls size() on it and HandleError can run
     * at any point. processClasspath and processReplace add each configuration file they edit.
     */
    private static Vector vecConf=null;   // confpatch vector

    /**
     * Prefix such as "[yyyy/MM/dd HH:mm]<tab>" that showProgress and HandleError put in front of
     * log lines; set by getDate.
     */
    private static String strDate=null;   // date

    /**
     * Timestamp in yyyyMMdd_HHmm form used in the backup_ and rollback_ log file names.
     */
    private static String strTempDate=null;   // temporary date

    /**
     * Set to true by createLogFile once System.err writes to the log file, so every later
     * showProgress call also goes to the log.
     */
    private static boolean bWLog=false;   // writing standard error status

    /**
     * Token that processClasspath looks for; the token after it is the classpath value that gets
     * extended.
     */
    private String strSepeClasspath="-classpath";   // separator

    private int iMs4M=5;
    /**
     * Set from -n. It names the vpatch_<number> backup folder used by every backup and rollback
     * step of an install run.
     */
    private static String STR_N_PATCHNUMBER=null;   // into patch in a particular number
    /**
     * Set from -r, and updated by processRollback when the user enters another number.
     */
    private static String STR_R_PATCHNUMBER=null;   // rollback patch in a particular number

    private static String STR_R_ARGS=
    "Please enter the correct command, when the '-r' is used, the command is like "+
    "java PatchForReport -r 28782";   // rollback argument

    private static String STR_N_ARGS=
    "Please enter the correct command, when the '-n' is used, the command is like "+
    "java PatchForReport -v vicpatch.jar -n 28782";   // into patch argument

    private static String STR_START_ROLLBACK="Starting rollback......";   // start rollback
    private static String STR_ROLLBACK_VIC="Starting rollback the vic files......";   // start rollback vic
    private static String STR_ROLLBACK_SERVLET="Starting rollback the servlet files......";   // start rollback servlet
    private static String STR_ROLLBACK_SUCCESS="Rollback successfully!";   // finish rollback
    private static String STR_INSTALLING_SQL="Installing the SQL file in the repository ...";
    private static String STR_COMPLETE_SQL="SQL file installation completed";

    private static String CHARTFOLDER="Sample Charts";
    private static String FREEFORMFOLDER="Sample Freeform Reports";
    private static String REPORTFOLDER="Sample Tabular Reports";
    private static String OTHERSFOLDER="Supporting Files";
    private static String TOPFOLDER="Reporter 2.1";
    private static String STR_PROMPT_USER="Enter User Id";
    private static String STR_PROMPT_PASSWORD="Enter Password";
    private static String STR_PROMPT_CONNSTR="Enter host name";
    private static String STR_PROMPT_PORT="Enter port number if any";
    private static String TEMPLATE_OWNER="netcool";
    /**
     * userId, password and connStr get the first three tokens read by populateConnectString; fewer
     * tokens leave the later fields empty.
     */
    private String userId = "";
    private String password = "";
    private String connStr = "";
    private String port = "";
    /**
     * Set from -k, overwritten by getdbType when a template archive is processed, and set by
     * getConnection when still null. isOracle and isMSSQL decide SQL and driver choices from it.
     */
    private static String dbtype = null;
    private boolean promptConnection = false;
    /**
     * Set by -d; debug() prints only when it is true.
     */
    private boolean debug=false;
    /**
     * Path from -sql. An empty value, including the "NOFILE" argument, makes processSQLFile use
     * the default script under sql/.
     */
    private String strSqlFile="";
    
    /**
     * Set by checkParamValid from -sch, -sql and -ssl; processScheduler, processSQLFile and
     * processSSL return at once when their flag is false.
     */
    boolean hasScheduler=false;
    boolean hasSql=false;
    boolean hasSSL=false;
	
    
    /*-------------------------------------------------------------------------
                    Functions
    -------------------------------------------------------------------------*/
    /**
            Verify netcool/Reporter root path. If it's invalid, continue getting path.
    */
    private void checkVICPath(String strInputAgain) {
        //Check infohome environment variable
        if(((strVICPath=System.getProperty(STR_INFOHOME_ENV))!=null)&&(strVICPath.length()!=0)) {
            System.setProperty(STR_INFOHOME_ENV,"");   // set empty string for environment variable
        } else {
            // readInput ends the process on "exit" or on end of input, so a retry loop here ends
            // only with a valid directory or with the process ending.
            strVICPath=readInput(strInputAgain,STR_INPUT_VIC);
        }

        if(strVICPath!=null) {
            File fVIC=new File(strVICPath);

            // Each failed check calls this method again with a message such as "/opt/x is not a
            // valid vic directory" shown before the prompt, so every retry adds one stack frame.
            if(fVIC.isDirectory()) {
                if(!checkValid(strVICPath,false))
                    checkVICPath(strVICPath+STR_INVALID_MESSAGE);   // directory is not valid
            } else
                checkVICPath(strVICPath+STR_INPUT_AGAIN);   // directory doesn't exist
        }
    }   // End of checkVICPath(String) block

    /**
            Read servlet install path from user input, asking again until it's valid.
    */
    private void checkServletPath(String strInputAgain) {
        // Always prompts; the servlet path has no system-property shortcut.
        strServletPath=readInput(strInputAgain,STR_INPUT_JRUN);

        if(strServletPath!=null) {
            File fVIC=new File(strServletPath);

            // A valid servlet directory must exist and contain a "servlets" subdirectory, as
            // checkValid tests with bjrun true.
            if(fVIC.isDirectory()) {
                if(!checkValid(strServletPath,true))
                    checkServletPath(strServletPath+STR_INVALID_SERVLET_MESSAGE);   // directory is not valid
            } else
                checkServletPath(strServletPath+STR_INPUT_AGAIN);   // direcotory doesn't exist
        }
    }   // End of checkServletPath(String) block

    /**
            Verify netcool/Reporter server path.

            @return    The boolean value of the server path is valid or not.
    */
    private boolean checkValid(String strInstallpath,boolean bjrun) {
        File fUniv=null;
        File fUser=null;

        // bjrun selects the rule: a servlet directory needs a "servlets" subdirectory, while a
        // server directory needs a Universal.conf file and a websqlbr/user directory.
        if(bjrun) {
            fUniv=new File(strInstallpath);
            fUser=new File(strInstallpath+STR_SYSTEM_SEPE+"servlets");

            if((fUniv!=null)&&fUniv.isDirectory()) {
                if((fUser!=null)&&fUser.isDirectory())
                    return true;
                else
                    return false;
            } else
                return false;
        } else {
            fUniv=new File(strInstallpath+STR_SYSTEM_SEPE+"Universal.conf");
            fUser=new File(strInstallpath+STR_SYSTEM_SEPE+"websqlbr"+STR_SYSTEM_SEPE+"user");

            if((fUniv!=null)&&fUniv.isFile()) {
                if((fUser!=null)&&fUser.isDirectory())
                    return true;
                else
                    return false;
            } else
                return false;
        }
    }   // End of checkValid(String) block

    /**
            Verify the length of argument.

            @return    The boolean value of the parameters.
    */
    private boolean checkParamValid(String[] args) {
        boolean hasV=false;
        boolean hasS=false;
        boolean hasC=false;
        boolean hasN=false;
        boolean hasR=false;
        boolean hasT=false;
	
	//Initialize
	STR_VIC_PATCH=null;
	STR_SERVLET_PATCH=null;
	STR_CONF_PATCH=null;
	STR_N_PATCHNUMBER=null;
	STR_R_PATCHNUMBER=null;
	hasScheduler=false;
	hasSql=false;
	hasSSL=false;
	strSqlFile="";

	boolean result=false;
        String strTempParam;

        if(args!=null) {
            int iParam=args.length;

            // Every option, even the flags -d, -sch and -ssl, consumes the token after it, so a
            // valid command has an even count. For example "-v p.jar -n 5 -sch y" has 6 tokens,
            // and the value after -sch is ignored.
            if(!((iParam==2)||(iParam==4)||(iParam==6)||(iParam==8)||(iParam==10)||(iParam==12)||(iParam==14)||(iParam==16)||(iParam==18))) {
                System.out.println(STR_ARGS);
                System.exit(-1);
            }
        } else {
            System.out.println(STR_ARGS);
            System.exit(-1);
        }

        // Options are matched case-insensitively. An unknown token is skipped alone, so the token
        // after it is read as a possible option name.
        for(int iArgs=0;iArgs<args.length;iArgs++) {
            strTempParam=args[iArgs];
            if("-v".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_VIC_PATCH=args[iArgs];
                hasV=true;
            } else if("-s".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_SERVLET_PATCH=args[iArgs];
                hasS=true;
            } else if("-c".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_CONF_PATCH=args[iArgs];
                hasC=true;
            } else if("-n".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_N_PATCHNUMBER=args[iArgs];
                hasN=true;
            } else if("-r".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_R_PATCHNUMBER=args[iArgs];
                hasR=true;
            } else if("-t".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_TEMPLATES_PATCH=args[iArgs];
                hasT=true;
            } else if("-d".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                debug=true;
            } else if("-k".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                dbtype=args[iArgs];
            } else if("-sql".equalsIgnoreCase(strTempParam)) {
                hasSql=true;
                iArgs++;
                strSqlFile=args[iArgs];
		// "NOFILE" clears the path but keeps hasSql set, so the SQL step still runs with the
		// default script.
		if(strSqlFile.equalsIgnoreCase("NOFILE")) {
		    strSqlFile="";
		}
            } else if("-sch".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                hasScheduler=true;
            } else if("-ssl".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                hasSSL=true;
            }
        }

        // -r may not be combined with -s, -c, -n or -v. -n needs at least one of -s, -c, -v or -t.
        // A command with neither -r nor -n is rejected, so the method returns true or ends the
        // process.
        if(hasR) {
            if(!hasS&&!hasC&&!hasN&&!hasV)
                result=true;
            else {
                System.out.println(STR_R_ARGS);
                System.exit(-1);
            }
        } else if(hasN) {
            if(!hasS&&!hasC&&!hasV&&!hasT) {
                System.out.println(STR_N_ARGS);
                System.exit(-1);
            } else
                result=true;
        } else {
            System.out.println(STR_N_ARGS);
            System.exit(-1);
        }

        return result;
    }   // End of checkParamValid(String[]) block
	
    /**
            Get file name from jar file.
    */
    private Vector unzipJar(String jarpath) {
	Vector fileList;
	// Any path not ending in ".gz" is opened as a jar or zip; a ".gz" path is read as a
	// gzip-compressed tar by getTarFileNameList.
	if((jarpath==null)||!jarpath.endsWith(".gz")) {
	    JarFile jarFile=null;
    
	    try {
		jarFile=new JarFile(jarpath);
	    } catch(IOException e) {
		// HandleError ends the process, so jarFile is non-null whenever the code below runs.
		HandleError("Error[unzip the jar/zip file]: "+e.getLocalizedMessage());
	    }
    
	    Enumeration enumeration;
	    JarEntry entry;
	    String name;
	    
	    enumeration=jarFile.entries();

	    fileList=new Vector();
    
	    while(enumeration.hasMoreElements()) {
		entry=(JarEntry) enumeration.nextElement();
    
		// Only file entries are listed. For a ".jar", names ending in .MF or .LIST are left out to
		// match the entries dump skips, so the backup list and the extracted set stay the same.
		if(!entry.isDirectory()) {
		    name=entry.getName();
		    if(jarpath.endsWith(".jar")) {
			if(!name.endsWith(".MF")&&!name.endsWith(".LIST"))
			    fileList.add(name);
		    } else
			fileList.add(name);
		}
	    }
	    try {
		jarFile.close();
	    } catch(IOException e) {
	    }
	} else {	    
	    fileList=getTarFileNameList(jarpath);
	}
	
	return fileList;
    }   // End of unzipJar(String) block
    
	
    /**
            Get file name from tar.gz file.
    */
    private Vector getTarFileNameList(String jarpath) {

	// Lists the names of the non-directory tar entries in archive order. Any read failure goes to
	// HandleError, which rolls back and exits.
	Vector fileList=new Vector();
	try {
	    TarInputStream tin=new TarInputStream(new GZIPInputStream(new FileInputStream(new File(jarpath))));
	    TarEntry tarEntry=tin.getNextEntry();
	    
	    while(tarEntry!=null) {
		if(!tarEntry.isDirectory()) {
		    String name=tarEntry.getName();
		    fileList.add(name);
		}
		
		tarEntry=tin.getNextEntry();
	    }
	    
	    tin.close();
	    
	} catch(Exception e) {
	    HandleError("Error[Get the filename from gz]: "+e.getLocalizedMessage());
	}
	
	return fileList;
	
    }
// End of getTarFileNameList(String) block

    /**
            Back up file that need to patch. If the file already exists, don't back up it again.
    */
    private void backupFile(String strInfoFile,String strFileName,File ffrom,boolean boverwrite,boolean isJrun) {
        try {
            File fTo=null;
	    // Servlet backups always go to <install>/<STR_ORI_BACKUP>/vpatch_<n>/jrun/<name>, and
	    // others to <install>/<STR_BACKUP_PATH>/vpatch_<n>/<name>; callers pass strVICPath, so
	    // servlet backups live under the server install too.
	    if(isJrun) {
		fTo=new File(strInfoFile+STR_SYSTEM_SEPE+STR_ORI_BACKUP+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+"jrun"+STR_SYSTEM_SEPE+strFileName);
	    } else {
		fTo=new File(strInfoFile+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+strFileName);
	    }
            File fBase=fTo;
            // Walks up once per path element of strFileName to reach the vpatch (or jrun) folder.
            // For "a/b.txt" (two elements), .../vpatch_7/a/b.txt climbs two levels to
            // .../vpatch_7.
            for(int iDepth=new File(strFileName).toPath().getNameCount();iDepth>0&&fBase!=null;iDepth--)
                fBase=fBase.getParentFile();
            // Without boverwrite an existing backup is kept, so the first backup made under a
            // patch number holds the original file. Names starting with ".." or resolving outside
            // the base folder are skipped without a message.
            if ((boverwrite || !fTo.exists()) && !strFileName.startsWith("..") && fBase!=null && isWithin(fBase, fTo))
            {
                showProgress(STR_BACKUP_FILE+ffrom.getName()+".......");
                copyFile(ffrom, fTo);
            }
        } catch(Exception e) {
            HandleError("Error[backup the files]: "+e.getLocalizedMessage());
        }
    }   // End of backupFile(String,String,File,boolean,boolean) block

    /**
            Check that a file lies inside a base directory.
    */
    private boolean isWithin(File base, File target) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before the prefix test, so
        // "base/x/../../etc" is caught.
        String basePath=base.getCanonicalPath();
        String targetPath=target.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/backup2" from passing as inside
        // "/data/backup". The base itself then returns false, because its canonical path lacks the
        // separator.
        if(!basePath.endsWith(File.separator))
            basePath=basePath+File.separator;
        return targetPath.startsWith(basePath);
    }

    private void copyFile(File ffrom, File fto) {
        if (!fto.exists() && ffrom.isDirectory()){
            fto.mkdirs();
        }

        // Parent folders are created so a backup or restore of a nested entry such as "a/b/c.txt"
        // can be written where no such folders exist yet.
        File fDir=new File(fto.getParent());

        if(!fDir.exists()) {
            fDir.mkdirs();
        }

        FileInputStream input;
        FileOutputStream output;
        try {
            input = new FileInputStream(ffrom);
            output = new FileOutputStream(fto);
            // Copies in 5120-byte blocks until read returns -1, and overwrites the target. Any
            // failure goes to HandleError, which rolls back and exits.
            byte[] b = new byte[5120];
            int read;
            while ((read = input.read(b)) != -1)
                output.write(b, 0, read);
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            HandleError("Error[backup the files]: "+e.getLocalizedMessage());
        }
    }
    
    /**
            Rollback file that have been backuped.
    */
    private void rollbackFile(String strInfoFile,String strFileName,File ffrom) {
        try {
            showProgress(STR_ROLLBACK+ffrom.getName());

            // The restore target is the file's path relative to the install root, the same
            // relative name used when it was backed up.
            File fTo=new File(strInfoFile+STR_SYSTEM_SEPE+strFileName);

	    copyFile(ffrom, fTo);
        } catch(Exception e) {
            HandleError("Error[rollback the files]: "+e.getLocalizedMessage());
        }
    }   // End of rollbackFile(String,String,File) block

    /**
            Roll back files specified in the vector.
    */
    private void rollback(String strbackup,Vector vecFiles,boolean isJrun) {
        // A null list means that step never started, so nothing is restored for it.
        if(vecFiles!=null) {
		for(int isize=0;isize<vecFiles.size();isize++) {
                // The source path is built as backupFile built it: from STR_BACKUP_PATH, which each
                // caller sets first, or for servlet files from their jrun folder.
                // Files with no backup, such as ones the patch added, are left as patched.
                String strFileName=strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+vecFiles.elementAt(isize);
                if(isJrun)
                    strFileName=strVICPath+STR_SYSTEM_SEPE+STR_ORI_BACKUP+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+STR_SERVLET_PATH+STR_SYSTEM_SEPE+vecFiles.elementAt(isize);
                File fvec=new File(strFileName);

                if(fvec.exists())
                    rollbackFile(strbackup,vecFiles.elementAt(isize)+"",fvec);
            }
        }
    }

    /**
            Copy files specified in the vector.
    */
    private boolean copyFiles(String strpath,String strZipfile) {
		// A null archive means the option was not given; returning true lets processVICpatch pass
		// a missing server or template archive without special cases.
		if(strZipfile==null) {
			return true;
		}
	
        if((strZipfile==null)||!strZipfile.endsWith(".gz")) {
        	ZipFile zf=null;

			try {
				zf=new ZipFile(strZipfile);
			} catch(IOException e) {
				HandleError("Error[copy the files]: "+e.getLocalizedMessage());
				return false;
			}

			Enumeration list=zf.entries();
			ZipEntry file;

			while(list.hasMoreElements()) {
				file=(ZipEntry) list.nextElement();

				if(file.isDirectory())
					continue;

				// Each file entry is extracted by dump, which skips manifest entries,
				// write-protected files the user declines, and entries whose path leaves strpath.
				dump(strpath,zf,file);
			}
			try {
				zf.close();
			} catch(IOException e) {
			}
			return true;
		}
		
		// ".gz" archives are handled as tar streams by untar. Failures there go to HandleError, so
		// this path always returns true.
		untar(strpath,strZipfile);
		return true;
    }
    
    private void untar(String destDir, String tarFileName) {
    	
    	try {
		    File dest = new File(destDir);

		    if (!dest.exists()) {
		    	dest.mkdirs();
		    }		    
		    
		    TarInputStream tin = new TarInputStream(new GZIPInputStream(
			                new FileInputStream(new File(tarFileName))));
			  
		  TarEntry tarEntry;
		  FileOutputStream fout;
		  // get the next entry
		  tarEntry = tin.getNextEntry();
		  
		  // Entries are read in archive order until getNextEntry returns null. Directory entries
		  // only create folders; file entries create their parent folders first.
		  while (tarEntry != null) {
		    // create a file with the same name as the tarEntry
		            File destPath = new File(dest.toString()
		                    + File.separatorChar + tarEntry.getName());
		    // Entry names are joined to dest and must stay inside it after canonicalisation, or be
		    // dest itself, as "./" is. The thrown exception reaches the catch below, so HandleError
		    // rolls back and ends the process.
		    if (!isWithin(dest, destPath) && !destPath.getCanonicalPath().equals(dest.getCanonicalPath())) {
		    	throw new IOException("Invalid entry: " + tarEntry.getName());
		    }

		    if (tarEntry.isDirectory()) {
		    	if (!destPath.exists()) {
		    		destPath.mkdirs();
		    	}
		    } else {
					showProgress(STR_COPY_FILE+tarEntry.getName());

		    		File fdirectory=new File(dest.toString()
		                + File.separatorChar + tarEntry.getName());
		    		fdirectory = new File(fdirectory.getParent());
		    		if (!fdirectory.exists()) {
		    			fdirectory.mkdirs();
		    		}
		    		// A tar entry overwrites an existing file without the read-only prompt that
		    		// dump asks through checkReadOnly.
		    		fout = new FileOutputStream(destPath);
		    		tin.copyEntryContents(fout);
		    		fout.close();
		    	}
		      tarEntry = tin.getNextEntry();
		    }
		    
		    tin.close();
		  } catch (Exception e) {
			  HandleError("Error[Get the file from gz]: "+e.getLocalizedMessage());
		  }
		}
    
    /**
            Check read only attribute.
            @return    The boolean value of the file is able to write.
    */
    private boolean checkReadOnly(File fileprop) {
            // A missing or writable file can be written at once. A write-protected one needs the
            // user's Y, after which it is deleted so the later FileOutputStream creates a fresh
            // file.
            if(!fileprop.exists())
                return true;

            if(fileprop.canWrite())
                return true;
            else {
                String strContinue=readInput(null,fileprop.getName()+STR_OVERWRITER_CONFIRM);
                if (strContinue != null)
		{
                    // Any answer other than Y or N re-asks, and "exit" ends the process inside
                    // readInput.
                    while (!strContinue.equalsIgnoreCase("Y")&&!strContinue.equalsIgnoreCase("N"))
		    {
                        strContinue=readInput("Invalid input!",fileprop.getName()+STR_OVERWRITER_CONFIRM);   // continue getting confirmational information
                    }
                }
		else
		{
                    strContinue = "N";
                }

                // N keeps the existing file; dump then skips that entry but still reports success.
                if(strContinue.equalsIgnoreCase("N"))
                    return false;
                else {
                    try {
                        fileprop.delete();
                    } catch(Exception e) {
                    }   // try to make a file delete if opportunity is permitted

                    return true;
                }
            }
    }   // End of checkReadOnly(File) block

    /**
            Decompress the file in jar then copy to specify location.
    */
    private boolean dump(String strbackup,ZipFile zf,ZipEntry ze) {
        try {
            InputStream istr=zf.getInputStream(ze);
            BufferedInputStream bis=new BufferedInputStream(istr);
            String name=ze.getName();
            // Manifest entries of a ".jar" are skipped to match unzipJar, which left them out of
            // the backup list.
            if(zf.getName().endsWith(".jar")&&(name.endsWith(".MF")||name.endsWith(".LIST")))
                return true;

            File fdirectory=new File(strbackup+STR_SYSTEM_SEPE+ze.getName());
            // The exception is caught below, so an entry that leaves the target folder ends in
            // HandleError, which rolls back and exits.
            if(!isWithin(new File(strbackup), fdirectory))
                throw new IOException("Invalid entry: "+ze.getName());
            boolean bskip=checkReadOnly(fdirectory);

            if(!bskip)
                return true;

            fdirectory=new File(fdirectory.getParent());

            if(!fdirectory.exists())
                fdirectory.mkdirs();

            FileOutputStream fos=new FileOutputStream(strbackup+STR_SYSTEM_SEPE+ze.getName());
            // Reads at most the remaining entry size each pass. For an entry of 2500 bytes the
            // reads are 1024, 1024 and 452 bytes, and the loop then stops on sz reaching 0.
            int sz=(int) ze.getSize();
            int bufferSize=1024;
            byte[] buf=new byte[bufferSize];
            int ln=0;

		showProgress(STR_COPY_FILE+ze.getName());
		
            while(sz>0&&((ln=bis.read(buf,0,Math.min(bufferSize,sz)))!=-1)) {
                fos.write(buf,0,ln);
                sz-=ln;
            }

            bis.close();
            fos.flush();
            fos.close();
        } catch(Exception e) {
            HandleError("Error[Get the file from zip]: "+e.getLocalizedMessage());
            return false;
        }
        return true;
    }   // End of dump(String,ZipFile,ZipEntry) block

    /**
            Back up file that's necessary to roll back.
    */
    private boolean backupFiles(String strbackup,Vector vecFiles,boolean isJrun) {
		// The vpatch and servlet backup folders are created even when no file needs backing up, so
		// the log file and later rollback lookups have their folders.
		File vPatchDir = new File(strVICPath+STR_SYSTEM_SEPE+STR_ORI_BACKUP+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER);
		File jrunDir = new File(strVICPath+STR_SYSTEM_SEPE+STR_ORI_BACKUP+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+"jrun");
		
		if(!vPatchDir.exists()) {
			vPatchDir.mkdirs();
		}
		if(!jrunDir.exists()) {
			jrunDir.mkdirs();
		}		
		
        if(vecFiles!=null) {
            for(int isize=0;isize < vecFiles.size();isize++) {
                // The source is the currently installed copy under strbackup. Files the patch adds
                // have no installed copy, get no backup, and stay in place on rollback.
                String strFileName=strbackup+STR_SYSTEM_SEPE+vecFiles.elementAt(isize);
                File fvec=new File(strFileName);

                if(fvec.exists())
                    backupFile(strVICPath,vecFiles.elementAt(isize)+"",fvec, false, isJrun);
            }
            return true;
        } else
            return true;
    }   // End of backupFiles(String,Vector) block

    /**
            Read user input.
    */
    private String readInput(String strInputAgain,String str_prompt) {
        // Returns the trimmed line typed by the user. At end of input readLine returns null, trim
        // throws, and the catch sends it to HandleError, so callers never see end of input.
        String strTempInput=null;

        try {
            if(strInputAgain!=null)
                showProgress(strInputAgain);

            showProgress(str_prompt);

            strTempInput=stdin.readLine();
            strTempInput=strTempInput.trim();

            // "exit" in any letter case ends the process before the caller sees it.
            if(STR_EXIT.equalsIgnoreCase(strTempInput))
                System.exit(-1);
        } catch(Exception e) {
            HandleError("Error[read infohome the user input]: "+e.getLocalizedMessage());
        }

        return strTempInput;
    }   // End of readInput(String,String) block

    /**
            Check that the Reporter server is shut down.
            @return    true if no server accepts connections on the server port.
    */
    private boolean stopServer() {
        Socket echoSocket = null;
        boolean result=false;

        try {
            try {
                // A successful connection means something listens on INT_PORT, so result stays
                // false and main refuses to patch.
                echoSocket = new Socket(InetAddress.getLocalHost(),INT_PORT);
            } catch(UnknownHostException e) {
                result=false;
                HandleError("Error[stopServer:Unknown Host! ]: "+e.getLocalizedMessage());
            } catch(ConnectException connectError) {
					// the server is not running
						result=true;
            } finally {
                if (echoSocket != null) {
                    echoSocket.close();
                }
            }
        } catch(IOException e) {
            result=false;
            HandleError("Error[stopServer:IOException]:  "+e.getLocalizedMessage());
        }

        return result;
    }   // End of stopServer() block

    /**
            Showing error message and existing vic installation process.

            @param    String strError: error message.
    */
    private void HandleError(String strError) {
        // rollbackAll runs before the exit, so any step that reports an error here undoes the file
        // changes made so far.
        System.out.println(strError);
        rollbackAll();
        if(bWLog)
            System.err.println(strDate+strError);

        System.exit(-1);
    }   // End of HandleError(String) block

    /*
            Showing progress and writing log if bWLog is true.
    */
    private void showProgress(String strMessage)
    {
        // Every progress line goes to the console and, once createLogFile has redirected
        // System.err, also to the log with the strDate prefix.
        System.out.println(strMessage);
        if (bWLog) {
            System.err.println(strDate+strMessage);
        }
    }

    /**
            Get the current time.
    */
    private void getDate() {
        Date date=new Date();
        SimpleDateFormat sdf=null;

        // One Date feeds both formats, so log prefixes and the log file name describe the same
        // minute.
        sdf=new SimpleDateFormat("[yyyy/MM/dd HH:mm]\t");
        strDate=sdf.format(date);

        sdf=new SimpleDateFormat("yyyyMMdd_HHmm");
        strTempDate=sdf.format(date);
    }   // End of getDate() block

    /**
            process of vic patch.
            @param    jarfile name with full path.
    */
    private void processVICpatch(String jarName,String jarTemplates) {
	boolean err = false;
        // vecVIC is set to a list before anything else, so rollbackAll acts for this step even
        // when it fails early.
        vecVIC=new Vector();
       Vector vecTemplates = new Vector();
	   
        showProgress(STR_START_VIC);
        // uncompress a jar file.
         showProgress(STR_UNZIP);

	if(jarName!=null) {
			vecVIC=unzipJar(jarName);
	}
	// Reading the archive's names also reads the database type from the install, and that value
	// replaces any -k value.
	if (jarTemplates != null) {
	    vecTemplates = unzipJar(jarTemplates);
	    dbtype=getdbType();
	}

        // backup file which is necessary when roll back
        showProgress(STR_BACKUP);
	// Both backups happen before any copy, so a rollback finds the originals of both archives.
	backupFiles(strVICPath,vecVIC,false);
	backupFiles(strVICPath,vecTemplates,false);
	
        // copy files from jar file to specify location.
        showProgress(STR_COPY);

	// Each later step runs only if the earlier ones succeeded; the first failure skips the rest
	// and leads to the rollback below.
	if(!copyFiles(strVICPath,jarName)) {
            err=true;
	}
	
	if(!err && !copyFiles(strVICPath, jarTemplates)) {
	    err=true;	    
	}

	// processTemplates returns false for any database or file error, and that also undoes the
	// copied files.
	if(!err && !processTemplates(vecTemplates)) {
	    err=true;
	}

	// Both lists are restored here, then HandleError calls rollbackAll, which restores vecVIC
	// again before the process exits.
	if(err) {
                showProgress(STR_RB);
                 rollback(strVICPath,vecVIC,false);
		rollback(strVICPath,vecTemplates,false);
                 HandleError(STR_FAIL);	
	}
    }   // End of processVICpatch(String) block

    private void processServletPatch(String jarName) {
        // Follows the same list, back up, copy order as processVICpatch, but extracts into
        // strServletPath and backs up into the servlet backup folder.
        vecPatch=new Vector();
        showProgress(STR_START_SERVLET);   // process servlet patch
        // uncompress a jar file.
        showProgress(STR_UNZIP);
        vecPatch=unzipJar(jarName);
	
        // backup file which is necessary when roll back
        showProgress(STR_BACKUP);
	backupFiles(strServletPath,vecPatch,true);
	
        // copy files from jar file to specify location.
        showProgress(STR_COPY);
        // A servlet failure also restores the server files of this run, since both belong to one
        // patch.
        if(!copyFiles(strServletPath,jarName)) {
            showProgress(STR_RB);
            rollback(strServletPath,vecPatch,true);
            if(vecVIC!=null) {
                rollback(strVICPath,vecVIC,false);
            }
	    HandleError(STR_FAIL);
        }
    }   // End of processServletPatch(String) block

    /**
            Write file through buffered writer.

            @param    File filename,: file name.
            @param    Vector vec: context.
    */
    private void writeFile(File filename,Vector vec){
        // Rewrites the whole file, ending each element with the platform line separator, so
        // original line endings are not kept.
        try {
            FileWriter fout=new FileWriter(filename);
            BufferedWriter bw=new BufferedWriter(fout);
            String strContent;

            for(int iwrite=0;iwrite<vec.size();iwrite++) {
                strContent=vec.elementAt(iwrite)+"";
                bw.write(strContent);
                bw.newLine();
            }

            bw.close();
            fout.close();
        } catch(Exception e) {
            // rollbackAll runs here and again inside HandleError.
            rollbackAll();
            HandleError("Error[writeFile:Exception]:  "+e.getLocalizedMessage());
        }
    }   // End of writeFile(File) block

    /**
            Process content that need append classpath, then write it back.
    */
    private void processClasspath(String strclasspath) {
        int iLocalclasspath=strclasspath.indexOf("!!");
        String strFileName=strclasspath.substring(0,iLocalclasspath);

        // The file is recorded before editing so that rollbackAll restores it if anything later
        // fails.
        vecConf.add(strFileName);

        String strFindClasspath=strclasspath.substring(iLocalclasspath+2);
        File ffrom=new File(strVICPath+STR_SYSTEM_SEPE+strFileName);

        // backupFile and rollback build their paths from STR_BACKUP_PATH, so it is set to the
        // standard backup folder before the backup.
        STR_BACKUP_PATH=STR_ORI_BACKUP;
        backupFile(strVICPath,strFileName,ffrom,false, false);   // backup the necessary file

        showProgress(STR_START_CONF+"   "+strFileName);
        // verify which line contains classpath
        try {
            String strcontect=null;
            Vector vecContent=new Vector();
            BufferedReader filebr=new BufferedReader(new FileReader(strVICPath+STR_SYSTEM_SEPE+strFileName));

        // add the necessary strings where is following the classpath
            while((strcontect=filebr.readLine())!=null) {
                // Only launch lines that contain both "-classpath " and "java " are rewritten;
                // every other line is copied unchanged.
                if(strcontect.indexOf("-classpath ")!=-1 && strcontect.indexOf("java ")!=-1) {
                    StringBuffer buf = new StringBuffer(1024);
                    // The line is rebuilt from space-separated tokens, so runs of spaces collapse
                    // to one, a trailing space is added, and tabs are not treated as separators.
                    StringTokenizer tokens = new StringTokenizer(strcontect, " ");
                    while (tokens.hasMoreTokens()) {
                        String myToken = tokens.nextToken();
                        buf.append(myToken).append(" ");

                        // The value after -classpath is extended unless it already contains the
                        // suffix, so running the same edit twice adds it only once.
                        if (myToken.equalsIgnoreCase(strSepeClasspath)) {
                            myToken = tokens.nextToken();
                            if (myToken.indexOf(strFindClasspath) >= 0) {
                                buf.append(myToken).append(" ");
                                continue;
                            }
                            String strQuote = "";
                            // For a quoted value the closing quote moves past the suffix. With
                            // suffix ":b.jar", "\"a.jar\"" becomes "\"a.jar:b.jar\"".
                            if (myToken.startsWith("\"") && myToken.endsWith("\"")) {
                                myToken = myToken.substring(0, myToken.length() - 1);
                                strQuote = "\"";
                            }
                            buf.append(myToken).append(strFindClasspath).append(strQuote).append(" ");
                        }
                    }
                    strcontect = buf.toString();
                }
                vecContent.add(strcontect);
            }
            filebr.close();
            writeFile(ffrom,vecContent);
        } catch(Exception e) {
            rollbackAll();
            HandleError("Error[processClasspath:Exception]:  "+e.getLocalizedMessage());
        }
    }   // End of processClasspath(String) block

    /**
            Find character which need be searched, then replace it with the replaced one.
            The content will be written back to current file.
    */
    private void processReplace(String strReplace,boolean toAdd) {
        String strFileName=strReplace.substring(0,strReplace.indexOf("!!"));
        vecConf.add(strFileName);
        STR_BACKUP_PATH=STR_ORI_BACKUP;
        File ffrom=new File(strVICPath+STR_SYSTEM_SEPE+strFileName);
        backupFile(strVICPath,strFileName,ffrom,false, false);

        strReplace=strReplace.substring(strReplace.indexOf("!!")+2);
        String searchChar=strReplace.substring(0,strReplace.indexOf("!!"));
        String rePlaceChar=strReplace.substring(strReplace.indexOf("!!")+2);

        showProgress(STR_START_CONF+"  "+strFileName);

        try {
            String strcontect=null;
            Vector vecContent=new Vector();

            BufferedReader filebr=new BufferedReader(new FileReader(strVICPath+STR_SYSTEM_SEPE+strFileName));

        // get old string in the file and replace it by means of new string
            boolean bReplace = false;
            while((strcontect=filebr.readLine())!=null) {
                // The test is a plain prefix match: with prefix "port=", "port=6000" becomes
                // "port=7000", while "portal=1" is kept. Every matching line is replaced.
                if(strcontect.startsWith(searchChar)) {
                    strcontect=rePlaceChar;
                    bReplace=true;
                }

                vecContent.add(strcontect);
                }
            // For replaceAddLine entries, the replacement is appended at the end when no line
            // matched, so the setting exists afterwards.
            if(!bReplace && toAdd) {
                vecContent.add(rePlaceChar);
            }
            filebr.close();
            writeFile(ffrom,vecContent);
        } catch(Exception e) {
            rollbackAll();
            HandleError("Error[processClasspath:Exception]:  "+e.getLocalizedMessage());
        }
    }   // End of processReplace(String) block
    /**
     * Returns the text after the first "=", trimmed. "addClasspath = bin/a.sh!!:x.jar" gives
     * "bin/a.sh!!:x.jar"; a line without "=" gives the whole line trimmed.
     */
    private String removeEquals(String strRemove) {
        if(strRemove!=null) {
            int ilocal=strRemove.indexOf("=");

            return strRemove.substring(ilocal+1).trim();
        } else
            return "";
    }
    /**
            Parse content in configuration file, then verify which block needs append or replace the content.
    */
    private void processConf(String confName) {
        try {
            BufferedReader filebr=new BufferedReader(new FileReader(confName));
            String strcontect=null;
            Vector vecClasspath=new Vector();
            Vector vecReplace=new Vector();
            Vector vecReplaceAdd=new Vector();

            // Lines are sorted into three lists by keyword; lines starting with anything else are
            // ignored.
            while((strcontect=filebr.readLine())!=null) {
                if(strcontect.startsWith("addClasspath"))
                    vecClasspath.add(removeEquals(strcontect));
                else if(strcontect.startsWith("replaceLine"))
                    vecReplace.add(removeEquals(strcontect));
                else if(strcontect.startsWith("replaceAddLine"))
                    vecReplaceAdd.add(removeEquals(strcontect));
            }

            filebr.close();

        // if the string is classpath, call processClasspath(String) method.
            if(vecClasspath.size()!=0) for(int i=0;i<vecClasspath.size();i++) {
                String strClasspath=(String) vecClasspath.get(i);
                processClasspath(strClasspath);
            }

        //find a string and replace it by a new string
            if(vecReplace.size()!=0) for(int i=0;i<vecReplace.size();i++) {
                String strReplace=(String) vecReplace.get(i);
                processReplace(strReplace,false);
            }

            //find a string and replace it by a new string
            if(vecReplaceAdd.size()!=0) for(int i=0;i<vecReplaceAdd.size();i++) {
                String strReplace=(String) vecReplaceAdd.get(i);
                processReplace(strReplace,true);
            }
        } catch(Exception e) {
            rollbackAll();
            HandleError("Error[processConf:Exception]:  "+e.getLocalizedMessage());
        }
    }   // End of processConf(String) block

    /**
            Rollback vic patch it any exceptions are arised.
    */
    private void rollbackAll() {
        // Acts once a server, servlet or configuration step has started, and restores what each
        // has backed up so far.
        if(vecConf.size()!=0||vecVIC!=null||vecPatch!=null) {
            // Restores edited configuration files first, then server files, then servlet files,
            // all from the standard backup folder.
            STR_BACKUP_PATH=STR_ORI_BACKUP;
            rollback(strVICPath,vecConf,false);
            rollback(strVICPath,vecVIC,false);
            rollback(strServletPath,vecPatch,true);

            showProgress(STR_FAIL);
        }
    }   // End of rollbackAll() block

    /**
     * Rolls back a patch already installed: every backed-up file under vpatch_<number> is copied
     * over the installs, and files the patch added stay.
     */
    private void processRollback(String patchNumber) {
        String promt = null;

        // ask until an existing patch number is entered
        while(!hasExistPatch(patchNumber)) {
            promt="The patch with the number of \'"+patchNumber+"\' doesn\'t exist, would you like to" +
            		" enter another patch number or enter exit to quit the installation? ";
            // STR_R_PATCHNUMBER is updated with the accepted number so that the log file goes into
            // that patch's folder.
            STR_R_PATCHNUMBER=patchNumber = readInput(null,promt);

            if(patchNumber.equalsIgnoreCase("exit"))
                System.exit(-1);
        }

        createLogFile(strVICPath+STR_SYSTEM_SEPE+STR_ORI_BACKUP+STR_SYSTEM_SEPE+"vpatch_"+STR_R_PATCHNUMBER+STR_SYSTEM_SEPE+"rollback_"+strTempDate+".log");

        showProgress(STR_START_ROLLBACK);
        File fDir=new File(strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+patchNumber);
        File tDir=null;

        String[] fileNames=null;
        showProgress(STR_ROLLBACK_VIC);

        fileNames=fDir.list();

        // Each top-level entry is copied recursively over the server install, except the servlet
        // backup folder and the backup_ and rollback_ log files.
        for(int i=0;i<fileNames.length;i++) {
            String string=fileNames[i];

            if(string.equalsIgnoreCase("jrun")) continue;
            if(string.indexOf("backup_") != -1 && string.endsWith(".log")) continue;
		if(string.indexOf("rollback_") != -1 && string.endsWith(".log")) continue;
            
            fDir=new File(strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+patchNumber+STR_SYSTEM_SEPE+string);

            tDir = new File(strVICPath+STR_SYSTEM_SEPE+string);

            copyFile(fDir, tDir, null);
        }

        showProgress(STR_ROLLBACK_SERVLET);
        // The servlet backup folder is copied over strServletPath, which main asks for before
        // calling this method.
        fDir=new File(strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+patchNumber+STR_SYSTEM_SEPE+"jrun");
        tDir = new File(strServletPath);
        copyFile(fDir, tDir,null);
        showProgress(STR_ROLLBACK_SUCCESS);
    }   // End of processRollback(String) block

    /*
            copy files from one place to another.
    */
    private void copyFile(File fromFile, File toFile, String exceptFile) {
            // Copies a tree recursively, creating target folders as it goes. A source that does
            // not exist copies nothing.
            if (!toFile.exists() && fromFile.isDirectory()){
                toFile.mkdirs();
            }

            if(fromFile.isDirectory()) {
                File[] files=fromFile.listFiles();

                for(int i=0;i<files.length;i++) {
                    File file=files[i];

                    // The name match ignores case; a null exceptFile matches no name, so
                    // everything is copied.
                    if(file.getName().equalsIgnoreCase(exceptFile))
                        continue;

                    File newToFile=new File(toFile.getAbsolutePath()+System.getProperty("file.separator")+file.getName());
                    copyFile(file,newToFile,exceptFile);
                }
            } else if(fromFile.isFile()) {
                // Each file overwrites its target in 5120-byte blocks; a failure goes to
                // HandleError.
                showProgress(STR_ROLLBACK+fromFile.getName());

                FileInputStream input;
                FileOutputStream output;
                try {
                    input = new FileInputStream(fromFile);
                    output = new FileOutputStream(toFile);

                    int read=0;

                    byte[] b = new byte[5120];

                    while ((read = input.read(b)) != -1) {
                        output.write(b, 0, read);
                    }

                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    HandleError("Error[rollback the files]: "+e.getLocalizedMessage());
                }
            }
    }

    /**
     * Sets the five patch fields from the same option syntax as checkParamValid but without
     * validation or the flag options.
     */
    private void getParam(String[] args) {
        STR_VIC_PATCH=null;
        STR_SERVLET_PATCH=null;
        STR_CONF_PATCH=null;
        STR_N_PATCHNUMBER=null;
        STR_R_PATCHNUMBER=null;

        String strTempParam;
        for(int iArgs=0;iArgs<args.length;iArgs++) {
            strTempParam=args[iArgs];
            if("-v".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_VIC_PATCH=args[iArgs];
            } else if("-s".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_SERVLET_PATCH=args[iArgs];
            } else if("-c".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_CONF_PATCH=args[iArgs];
            } else if("-n".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_N_PATCHNUMBER=args[iArgs];
            } else if("-r".equalsIgnoreCase(strTempParam)) {
                iArgs++;
                STR_R_PATCHNUMBER=args[iArgs];
            }
        }
    }

    /**
            Check whether the backup directory of the patch number holds any file other than log files.
    */
    private boolean hasExistPatch(String patchNumber){
        boolean result = false;
        // Creates the backup root when missing, so listFiles returns an array rather than null.
        File fDir=new File(strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH);
        if(!fDir.exists())
            fDir.mkdirs();

        File[] dirNames=fDir.listFiles();
        for(int i=0;i<dirNames.length;i++){
            String string=dirNames[i].getName();

            // The folder name is compared ignoring case; only a folder named vpatch_<number>
            // counts.
            if(dirNames[i].isDirectory() && string.equalsIgnoreCase("vpatch_"+patchNumber)){
                String[] allFiles = dirNames[i].list();
                // Scans from the last entry and stops at the first name without ".log", so a
                // folder holding only logs counts as no existing patch.
                for(int j=allFiles.length;j>0;j--)
                {
                    if(allFiles[j-1].indexOf(".log") < 0)
                    {
                        result = true;
                        break;
                    }
                }

                return result;
            }
        }

        return result;
    }

    private boolean continuePatch(String patchNumber){
        boolean result = true;
        String strContinue="Y";
        // With no existing backup for this number the answer stays "Y" and the install continues
        // without asking.
        if(hasExistPatch(patchNumber)){
            String promt="The patch with the number of \'"+patchNumber+"\' has existed, do you want to" +
		    " continue? (Y/N default is N), enter exit to quit the installation. Make sure you have saved the backup "+
		    "directory (vpatch_"+patchNumber+") or you will not be able to rollback to the previous patch installation.";

            strContinue = readInput(null,promt);

            if(strContinue!=null)
            {
                while(!strContinue.equalsIgnoreCase("Y")&&!strContinue.equalsIgnoreCase("N")&&!strContinue.equalsIgnoreCase("exit"))
                {
                    strContinue=readInput("Invalid input!",promt);   // continue getting confirmational information
                }
            }
            else
            {
                strContinue = "N";
            }
        }
        // "N" stops the install. "exit" never reaches this test, because readInput ends the
        // process on it.
        if(strContinue.equalsIgnoreCase("N") || strContinue.equalsIgnoreCase("exit"))
        {
           result = false;
        }

        return result;
    }

    private void createLogFile(String filename){
        File file = new File(filename);
        File fDir=file.getParentFile();
        if(!fDir.exists())
            fDir.mkdirs();
        FileOutputStream fout;
        PrintStream ps;
        // Replaces System.err with the new file, truncating any file with that name. If it cannot
        // be opened, bWLog stays false and messages go to the console only.
        try{
            fout=new FileOutputStream(file);
            ps = new PrintStream(fout);
            System.setErr(ps);
            bWLog=true;
        }catch(Exception e){
            bWLog=false;
        }
    }

    private void populateConnectString() throws Exception
    {
        String separator="|~";

        try
        {
	    debug("Decoding infopw");
            BufferedReader rdr = new BufferedReader(new FileReader(strVICPath+"/server/infopw"));
	    debug("reader");
            String infopw = Utility.debugStr(rdr.readLine());
		debug("infopw read");

            // StringTokenizer treats "|~" as a set of two delimiter characters, so either '|' or
            // '~' splits the line and empty tokens are dropped.
            StringTokenizer token = new StringTokenizer(infopw,separator);
            int count=token.countTokens();

            // Tokens fill userId, password and connStr in that order; with two tokens, connStr
            // keeps its previous value.
            if (count-- > 0) {
		userId = token.nextToken();
	    }
            if (count-- > 0) {
		password = token.nextToken();
	    }
            if (count-- > 0) {
		connStr = token.nextToken();
	    }

            rdr.close();
        } catch (Exception e) {
            System.out.println("Unable to open the connection file: " + e.getMessage());
            // Only the message is passed on; processTemplates turns the exception into false and
            // processSQLFile reports it.
            throw new Exception(e.getMessage());
        }
    }

    private boolean processTemplates(Vector vtrTemplates)
    {
        boolean success = true;

        try
        {
            // An empty or null list needs no database work and counts as success.
            if(vtrTemplates!=null && vtrTemplates.size() > 0)
            {
                showProgress(STR_TEMPALTES);

                populateConnectString();

		// The entries from websqlbr/tmp/file.xml supply the old ids, paths and metadata that
		// updateRepository matches against the template names.
		FileEntry[] entries = FileEntry.createFileEntry(new File(strVICPath+"/"+"websqlbr/tmp/file.xml"));

		updateRepository(entries, vtrTemplates, userId, password, connStr);

                showProgress(STR_TEMPALTES_COMPLETE);
            }
        }
        catch(Exception e)
        {
            // Any failure, including a repository error, becomes false, which makes
            // processVICpatch roll the files back.
            success = false;
        }
        return success;
    }

    private String getdbType()
    {
        String type=null;

        try
        {
            debug("Retrieving DB TYPE");
            debug("strVICPath" + strVICPath);
                BufferedReader rdr = new BufferedReader(new FileReader(strVICPath+"/server/dbtype"));
                type = rdr.readLine();
                debug("type==" + type);
                // Any first line starting with "ODBC" becomes exactly "ODBC", which isMSSQL
                // matches ignoring case.
                if (type.startsWith("ODBC")) {
                    type="ODBC";
                }
		rdr.close();
        }
        catch(Exception e)
        {
            System.out.println("Unable to retrieve dbtype: " + e.getMessage());
            System.out.println("Use Oracle as default");
        }
        finally {
            // An unreadable file, or an empty one (readLine gives null and startsWith throws),
            // makes the type "Oracle".
            if(type==null)
            {
                type="Oracle";
            }
        }
        return type;
    }

    private int getReporterId(Connection conn, String owner)
    {
        // Returns the first matching ID, or -1 when no row matches or the query fails;
        // updateRepository treats a negative id as an error.
        int id=-1;
        String sql="SELECT ID FROM RPUSER WHERE NAME = ?";
        try
        {
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setString(1, owner.trim());
            ResultSet rs = stmt.executeQuery();
            if(rs.next())
            {
                id = rs.getInt(1);
            }
            debug("Netcool id=[" + id+"]");
            stmt.close();
        }
        catch(Exception e){
            System.out.println("Unable to get the owner id: " + e.getMessage());
        }
        return id;
    }

    private int getDatasourceId(Connection conn, String ds)
    {
        // Looks only at rows of TYPE 'sql' and returns -1 when none matches or the query fails.
        int id=-1;
        String sql="SELECT ID FROM DATAOBJ WHERE NAME = ? AND TYPE='sql'";
        try
        {
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setString(1, ds.trim());
            ResultSet rs = stmt.executeQuery();
            if(rs.next())
            {
                id = rs.getInt(1);
            }
            debug("Data Source id=[" + id+"]");
            stmt.close();
        }
        catch(Exception e){
            System.out.println("Unable to get the datasource id: " + e.getMessage());
        }
        return id;
    }

    private int reserveSequence(String type, int size)
    {
	String getSequence="SELECT MAX(SEQUENCE) FROM SMSEQUENCE WHERE NAME = ?";
	String updateSequence="UPDATE SMSEQUENCE SET SEQUENCE = ? WHERE NAME = ? AND SEQUENCE = ?";
	Connection conn=null;
        boolean err = false;
        int lastSequence = -1;
	try {
	    int left=5;
	    // The sequence uses its own connection and commits it alone, so the reservation outlives a
	    // rollback of the caller's transaction.
	    conn=getConnection(dbtype, userId, password, connStr);
	    PreparedStatement stmt=null;
	    // Optimistic reservation: read the current value, then update only if it is still that
	    // value. If another writer changed it, no row is updated and the loop tries again, at most
	    // five times. The value returned is the last one read, or -1 when no try reserved it.
	    for (int retry=left; retry > 0; retry--)
	    {
		stmt=conn.prepareStatement(getSequence);
		stmt.setString(1,type.trim());
		ResultSet rs=stmt.executeQuery();
		if (rs.next())
		    lastSequence=rs.getInt(1);
		stmt.close();
		stmt=conn.prepareStatement(updateSequence);
		// The stored value is last+size+1. The caller adds 1 before each use, so with last 100 and
		// size 3 it uses 101, 102 and 103 and the table then holds 104.
		stmt.setInt(1,lastSequence+size+1);
		stmt.setString(2,type.trim());
		stmt.setInt(3,lastSequence);
		int rowupdates=stmt.executeUpdate();
		if(rowupdates>0) {
		    // commit only once the sequence has been reserved
		    stmt.close();
		    conn.commit();
		    break;
		}
		if(retry==1)
		    throw new Exception("the "+type.trim()+" sequence could not be reserved");
	    }
	}
        catch(Exception e)
        {
	    System.out.println("Unable to get the sequence number: "+e.getMessage());
            err=true;
            lastSequence=-1;
        }
        finally
        {
            try{
                if(err) conn.rollback();
                if(conn!=null)conn.close();
            }catch(Exception eSQL){}
        }
        return lastSequence;
    }

    private HashMap updateRepository(FileEntry[] entries, Vector vtrTemplates, String userid, String password, String connStr)
        throws Exception
    {
        Connection conn=null;
	FileEntry fileEntry = null;
        boolean err=false;
        
        // Two lookups are built from file.xml: by old file id, to rewrite references, and by
        // physical path, to match archive entry names.
        HashMap hmapFileEntry = new HashMap(entries.length);
        HashMap hmapFileName = new HashMap(entries.length);
        
        try
        {
            debug("Updating Repository");

            conn=getConnection(dbtype, userid, password, connStr);

            // The template owner and the datasource must exist in the repository; otherwise the
            // exception rolls back the whole template transaction.
            int reporterId=getReporterId(conn,TEMPLATE_OWNER);
            // The template owner and the datasource must already exist; without them the whole
            // template transaction is rolled back.
            if(reporterId < 0)
            {
                throw new Exception("Reporter user not found: "+TEMPLATE_OWNER);
            }
            int datasourceId=getDatasourceId(conn,"reporter");
            if(datasourceId < 0)
            {
                throw new Exception("Reporter datasource not found: "+"reporter");
            }

            for(int entryCurrent = entries.length; entryCurrent-- > 0;)
            {
                hmapFileEntry.put(entries[entryCurrent].getFileId(), entries[entryCurrent]);
                hmapFileName.put(entries[entryCurrent].getPhysicalFile(), entries[entryCurrent]);
            }

            int topFolderId=-1, reportFolderId=-1,freeformFolderId=-1,chartFolderId=-1,othersFolderId=-1;
            // The owner's root folder is a category named TEMPLATE_OWNER with no parent; without
            // it the method throws and nothing is added.
            int rootFolderId=checkCategory(conn,TEMPLATE_OWNER,reporterId, -1);
            if(rootFolderId > 0)
            {
                debug("Updating Folder");
                // Each folder is reused when it already exists under its parent and created only
                // when missing, so reinstalling templates adds no duplicate folders.
                if((topFolderId=checkCategory(conn,TOPFOLDER,reporterId, rootFolderId)) < 0)
                {
                    topFolderId=addCategory(conn,TOPFOLDER, "",reporterId, rootFolderId);
                }
                if((reportFolderId=checkCategory(conn,REPORTFOLDER,reporterId, topFolderId))< 0)
                {
                    reportFolderId=addCategory(conn,REPORTFOLDER,"",reporterId, topFolderId);
                }
                if((chartFolderId=checkCategory(conn,CHARTFOLDER,reporterId, topFolderId))< 0)
                {
                    chartFolderId=addCategory(conn,CHARTFOLDER,"",reporterId, topFolderId);
                }
                if((freeformFolderId=checkCategory(conn,FREEFORMFOLDER,reporterId, topFolderId))< 0)
                {
                    freeformFolderId=addCategory(conn,FREEFORMFOLDER,"",reporterId, topFolderId);
                }
                if((othersFolderId=checkCategory(conn,OTHERSFOLDER,reporterId, topFolderId))< 0)
                {
                    othersFolderId=addCategory(conn,OTHERSFOLDER,"",reporterId, topFolderId);
                }

                debug("Updating Folder and File relationship");
                // Ids for every template are reserved in one step, although only files matching a
                // branch below use one, so some reserved ids may stay unused.
                int iNextFileId = reserveSequence ("RPFILE", vtrTemplates.size());
                if(iNextFileId==-1)
                    throw new Exception("Unable to get the sequence number: RPFILE");
		String fileName = "";
                // Templates are processed from last to first; names not found in file.xml are
                // skipped.
                for(int templateLeft = vtrTemplates.size(), returnId=-1; templateLeft-- > 0; )
                {
                    returnId=-1;
		    fileName = (String)vtrTemplates.get(templateLeft);
		    debug("fileName=["+fileName+"]");

		    fileEntry = (FileEntry)hmapFileName.get(fileName);
		    if(fileEntry != null)
		    {
                        // The tests run in order and indexOf > 0 requires the text after the first
                        // character. Listed freeform chart names go to the supporting folder,
                        // other freeform XML to the freeform folder, .par and .rpt to the tabular
                        // folder, and remaining .htm, .gif and .xml to the supporting folder.
                        if(fileName.indexOf(".lcht") > 0)
                        {
                            iNextFileId+=1;
                            // addFile returns the id of an existing row with the same name, owner
                            // and type, so a reinstall links the existing file rather than
                            // inserting a copy.
                            returnId = addFile(conn,iNextFileId,fileEntry.getName(), fileEntry.getDescription(), reporterId, fileEntry.getType(), datasourceId, fileEntry.getLastModified());
                            addCategoryFile(conn,chartFolderId, returnId);
                        }
                        else if(fileName.indexOf(".lcar") > 0)
                        {
                            iNextFileId+=1;
                            returnId = addFile(conn,iNextFileId,fileEntry.getName(), fileEntry.getDescription(), reporterId, fileEntry.getType(), datasourceId, fileEntry.getLastModified());
                            addCategoryFile(conn,chartFolderId,returnId);
                        }
                        else if(fileName.indexOf(".xml") > 0 && fileName.indexOf("freeform") > 0 &&
                            (fileName.indexOf("Event_Horizontal_Stack_Chart") > 0 ||
                            fileName.indexOf("Event_Line_Chart.xml") > 0 ||
                            fileName.indexOf("Event_Line_Chart_For") > 0 ||
                            fileName.indexOf("Event_Stack_Bar.xml") > 0 ||
                            fileName.indexOf("Event_Pie_Chart.xml") > 0 ||
                            fileName.indexOf("Event_Table_Style") > 0 ||
                            fileName.indexOf("Event_TimeSeries_Chart") > 0))
                        {
                            iNextFileId+=1;
                            returnId=addFile(conn,iNextFileId,fileEntry.getName(), fileEntry.getDescription(), reporterId, fileEntry.getType(),-1, fileEntry.getLastModified());
                            addCategoryFile(conn,othersFolderId,returnId);
                        }
                        else if(fileName.indexOf(".xml") > 0 && fileName.indexOf("freeform") > 0)
                        {
                            iNextFileId+=1;
                            returnId=addFile(conn,iNextFileId,fileEntry.getName(), fileEntry.getDescription(), reporterId, fileEntry.getType(), -1, fileEntry.getLastModified());
                            addCategoryFile(conn,freeformFolderId,returnId);
                        }
                        else if(fileName.indexOf(".par") > 0)
                        {
                            iNextFileId+=1;
                            returnId = addFile(conn,iNextFileId,fileEntry.getName(), fileEntry.getDescription(), reporterId, fileEntry.getType(),datasourceId, fileEntry.getLastModified());
                            addCategoryFile(conn,reportFolderId,returnId);
                        }
                        else if(fileName.indexOf(".rpt") > 0)
                        {
                            iNextFileId+=1;
                            returnId = addFile(conn,iNextFileId,fileEntry.getName(), fileEntry.getDescription(), reporterId, fileEntry.getType(),datasourceId, fileEntry.getLastModified());
                            addCategoryFile(conn,reportFolderId,returnId);
                        }
                        else if(fileName.indexOf(".htm") > 0 || fileName.indexOf(".gif") > 0 || fileName.indexOf(".xml") > 0)
                        {
                            iNextFileId+=1;
                            returnId =addFile(conn,iNextFileId,fileEntry.getName(), fileEntry.getDescription(), reporterId, fileEntry.getType(),-1, fileEntry.getLastModified());
                            addCategoryFile(conn,othersFolderId,returnId);
                        }

			// A name that matched no branch stores "-1" as its new id; the content updates below
			// write whatever is stored here.
			fileEntry.newFileId = ""+returnId;

			// Now find the file (if it exists) and rename it to the appropriate fileid
			int index;
			// Replaces the last occurrence of the old id in the path. For example, "t/f_12.rpt"
			// with old id "12" and new id "305" becomes "t/f_305.rpt". An id at position 0 is not
			// replaced, and a failed rename is not reported. A renamed file's entry holds its new
			// path, which the content updates below open.
			if((index = fileEntry.getPhysicalFile().lastIndexOf(fileEntry.getFileId())) > 0)
			{
			    String newFileName = fileEntry.getPhysicalFile().substring(0, index)+fileEntry.getNewFileId()+
			        fileEntry.getPhysicalFile().substring(index+fileEntry.getFileId().length());
			    File oldFile = new File(strVICPath+"/"+fileEntry.getPhysicalFile());
			    File newFile = new File(strVICPath+"/"+ newFileName);
			    if(oldFile.renameTo(newFile))
			        fileEntry.physicalFile = newFileName;
			}
		    }
		}

		// Runs before the content updates, within the same transaction.
		updateExtension(conn);
		
		// Process lcht content and update the file ids
		debug("Updating LChart files");
		// File contents are rewritten only after every new id is known, because templates refer to
		// each other by id through hmapFileEntry.
		if(!updateLChartContent(vtrTemplates, hmapFileName,hmapFileEntry))
		    throw new Exception("Unable to update the LChart files");

                // Process freeform content and update the file ids
                debug("Updating FreeForm content");
                if(!updateFreeFormContent(vtrTemplates, hmapFileName, hmapFileEntry))
                    throw new Exception("Unable to update the FreeForm content");

                return hmapFileEntry;
            }
            else
            {
                throw new Exception("User folder not found: "+TEMPLATE_OWNER);
            }
        }
        catch(Exception e)
        {
            // The original exception is logged and rethrown as a new Exception with its message;
            // the finally block rolls the connection back.
            err=true;
            e.printStackTrace();
            showProgress("Setting up Templates error: [" + e.getMessage() +"]");
            throw new Exception(e.getMessage());
        }
        finally
        {
            try{
                // Success commits folders, files and links together. Ids reserved by
                // reserveSequence stay used either way, since they were committed on other
                // connections.
                if(err && conn!=null) {
                    showProgress("System rollback");
                    conn.rollback();
                } else if(conn != null) {
                    conn.commit();
                }

                conn.close();
            }catch(Exception eSQL){
                eSQL.printStackTrace();
            }
        }
    }

    private void updateExtension(Connection conn)
    {
       // Only for ODBC repositories: trailing blanks are removed from file and folder names, types
       // and descriptions. A failure here is printed and does not stop the install.
       if(isMSSQL(dbtype))
        {
            String sql="UPDATE RPFILE SET TYPE=RTRIM(TYPE), NAME = RTRIM(NAME), DESCRIPTION = RTRIM(DESCRIPTION)";
            String sql1="UPDATE CATEGORY SET NAME = RTRIM(NAME), DESCRIPTION = RTRIM(DESCRIPTION)";
            try
            {
                PreparedStatement stmt = conn.prepareStatement(sql);
                stmt.executeUpdate();

                stmt.close();

                stmt = conn.prepareStatement(sql1);
                stmt.executeUpdate();
                stmt.close();
            }
            catch(Exception e)
            {
                System.out.println("Unable to trim the rpfile extension: "+e.getMessage());
            }
        }
    }
    
    private boolean updateLChartContent(Vector vtrTemplates, HashMap hmapFileName, HashMap hmapFileEntry)
    {
        boolean success = true;
        File originalFile=null;
        String fileName="";

	String VCPROP = "jinfo=format_file=";
        FileEntry fileEntry = null;
        try
        {
            debug("Updating Freeform Content");
	    
            // Only .lcht files, and names containing "lcar", that appear in file.xml are
            // rewritten; other templates are left as extracted.
            for(int templateLeft = vtrTemplates.size(); templateLeft-- > 0; )
            {
                fileName = (String)vtrTemplates.get(templateLeft);
		
                fileEntry = (FileEntry)hmapFileName.get(fileName);
                if(fileEntry!=null && (fileName.indexOf(".lcht") > 0 || fileName.indexOf("lcar") > 0))
                {
		    // The rewritten content goes to a side file next to the original, which is then
		    // deleted and replaced by renaming the side file.
		    File newFile = new File(strVICPath+"/"+fileEntry.getPhysicalFile()+".bak1119");
		    originalFile = new File(strVICPath+"/"+fileEntry.getPhysicalFile());

		    FileInputStream fin=new FileInputStream(originalFile);

		    BufferedReader rdr=new BufferedReader(new InputStreamReader(fin));

		    BufferedWriter writer = new BufferedWriter(new FileWriter(newFile));

		    String content=null;
		    while((content=rdr.readLine())!=null)
		    {
			int index;
			debug("Content="+content);
			// The key is taken as everything after the property's length, which matches the
			// property's position only when the line starts with it. "jinfo=format_file=12" with
			// 12 mapped to 305 becomes "jinfo=format_file=305".
			if((index =content.indexOf(VCPROP)) >= 0)
			{
			    String key = content.substring(VCPROP.length());
			    debug("key="+key);
			    // A key that is not in the map leaves idEntry null; the exception ends the method
			    // with false, which fails the template install.
			    FileEntry idEntry = (FileEntry)hmapFileEntry.get(key);
			    content = ((content.substring(0, VCPROP.length())) + idEntry.getNewFileId());
			    debug("new content="+content);
			}
			writer.write(content);
			writer.newLine();
			writer.flush();
		    }

		    rdr.close();
		    writer.close();
		    fin.close();
		    debug("Deleting original file="+fileName);
		    originalFile.delete();
		    debug("Renaming new file");
		    newFile.renameTo(originalFile);
                }
            }
        }
        catch(Exception e)
        {
		// Any failure returns false, and updateRepository turns that into a rollback of the
		// template transaction.
		showProgress("Unable to modify the free form file: "+e.getMessage());
            success = false;
        }
        return success;
    }
    private boolean updateFreeFormContent(Vector vtrTemplates, HashMap hmapFileName, HashMap hmapFileEntry)
    {
        boolean success = true;

        FileEntry fileEntry = null;
        try
        {
            debug("Updating Freeform Content");

            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities in the template files
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc=null;
            Element root = null;
	    String fileName = "";
            File xmlFile = null;
            for(int templateLeft = vtrTemplates.size(); templateLeft-- > 0; )
            {
		fileName = (String)vtrTemplates.get(templateLeft);
                fileEntry = (FileEntry)hmapFileName.get(fileName);
                // Only entries in file.xml whose names contain ".xml" and "freeform" after the
                // first character are parsed; each is rewritten in place.
                if(fileEntry!=null && fileName.indexOf(".xml") > 0 && fileName.indexOf("freeform") > 0)
                {
                    xmlFile = new File(strVICPath + "/" + fileEntry.getPhysicalFile());

                    doc = builder.build(xmlFile);
                    root = doc.getRootElement();

                    Iterator iterator=root.getDescendants();

                    debug("Updating FreeForm content for ["+fileName+"]");
                    // Only attribute values change during the walk, so the descendant iterator
                    // stays valid. tabular elements use DATA and DrillAcross elements use ID, both
                    // mapped from old file id to new id.
                    while(iterator.hasNext())
                    {
                        Content content=(Content) iterator.next();
                        Element element=null;

                        if(content instanceof Element && ((Element)content).getName().equalsIgnoreCase("tabular"))
                        {
                            element = (Element)content;
                            String fileId;
                            if((fileId=element.getAttributeValue("DATA"))!=null)
                            {
                                FileEntry entry=(FileEntry)hmapFileEntry.get(fileId);

                                // References to ids not in file.xml keep their old value.
                                if(entry!=null)
                                {
                                    element.setAttribute("DATA", entry.getNewFileId());
                                }
                            }
                        }
                        else if(content instanceof Element && ((Element)content).getName().equalsIgnoreCase("DrillAcross"))
                        {
                            element = (Element)content;
                            String fileId;
                            if((fileId=element.getAttributeValue("ID"))!=null)
                            {
                                FileEntry entry=(FileEntry)hmapFileEntry.get(fileId);

                                if(entry!=null)
                                {
                                    element.setAttribute("ID", entry.getNewFileId());
                                }
                            }
                        }
                    }

                    debug("Exporting FreeForm file");
                    // The document is written back with XMLOutputter's default format, so the
                    // original whitespace and layout may change.
                    XMLOutputter outputter = new XMLOutputter();
                    FileOutputStream fout = new FileOutputStream(xmlFile);
                    outputter.output(doc,fout);
                    fout.flush();
                    fout.close();
                }
            }
        }
        catch(Exception e)
        {
            showProgress("Unable to modify the free form file: "+e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Looks up an existing row by name, owner and type. When one exists its id is returned and
     * fileId is unused; otherwise a row is inserted with fileId.
     */
    private int addFile(Connection conn, int fileId, String name, String description, int ownerId, String type, int datasourceId, String lastModified) throws Exception
    {
        String insertFileIdSQL = "INSERT INTO RPFILE(ID, NAME, DESCRIPTION, RPUSER_, TYPE, DATAOBJ_, TIME0_, TIME1_, STATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)";
	String selectFileIdSQL = "SELECT ID FROM RPFILE WHERE NAME=? AND  RPUSER_=? AND TYPE=?";
        int id = fileId;

                PreparedStatement stmt = conn.prepareStatement(selectFileIdSQL);
                stmt.setString(1,name.trim());
                stmt.setInt(2,ownerId);
                stmt.setString(3,type.trim());
                ResultSet rs = stmt.executeQuery();
                if(rs.next())
                {
                    id = rs.getInt(1);
		    rs.close();
                }
                else
                {
                    stmt.close();
                    stmt = conn.prepareStatement(insertFileIdSQL);
                    stmt.setInt(1, fileId);
                    stmt.setString(2, name.trim());
                    stmt.setString(3, description.trim());
                    stmt.setInt(4, ownerId);
                    stmt.setString(5, type.trim());
                    // A datasource id of 0 or less is stored as SQL NULL; updateRepository passes
                    // -1 for freeform and supporting files.
                    if(datasourceId>0)
                    {
                        stmt.setInt(6, datasourceId);

                    }
                    else
                    {
                        stmt.setNull(6, java.sql.Types.NUMERIC);
                    }

                    // TIME0_ takes the entry's lastModified when given, otherwise the current
                    // time; TIME1_ is always now. A lastModified that is not a whole number makes
                    // the BigDecimal or parseLong call throw, which fails the transaction.
                    if(lastModified!=null && lastModified.length() != 0)
                    {
                        // ODBC repositories get the millisecond values as BigDecimal, all others
                        // as long.
                        if(isMSSQL(dbtype))
                        {
                            stmt.setBigDecimal(7, new BigDecimal(lastModified));
                            stmt.setBigDecimal(8, new BigDecimal(""+System.currentTimeMillis()));
                        }
                        else
                        {
                            stmt.setLong(7, Long.parseLong(lastModified));
                            stmt.setLong(8, System.currentTimeMillis());
                        }
                    }
                    else
                    {
                        if(isMSSQL(dbtype))
                        {
                            stmt.setBigDecimal(7, new BigDecimal(""+System.currentTimeMillis()));
                            stmt.setBigDecimal(8, new BigDecimal(""+System.currentTimeMillis()));
                        }
                        else
                        {
                            stmt.setLong(7, System.currentTimeMillis());
                            stmt.setLong(8, System.currentTimeMillis());
                        }
                    }
                    stmt.executeUpdate();
                }
                stmt.close();
        return id;
    }
    /**
     * Links a file to a folder with ATTRIBUTE 'rwdp' unless the pair already exists, and returns
     * the folder id, not the file id.
     */
    private int addCategoryFile(Connection conn, int categoryId, int fileId) throws Exception
    {
        String insertFileCategorySQL = "INSERT INTO CATEGORYRPFILE(PID, CID, ATTRIBUTE, RTIME0_) VALUES (?, ?, 'rwdp', ?)";
	String selectFileCategorySQL = "SELECT PID FROM CATEGORYRPFILE WHERE PID =? AND CID=?";

                PreparedStatement stmt = conn.prepareStatement(selectFileCategorySQL);
                stmt.setInt(1,categoryId);
                stmt.setInt(2,fileId);
                ResultSet rs = stmt.executeQuery();
                if(rs.next())
                {
                    rs.close();
                }
                else
                {
                    stmt.close();
                    stmt = conn.prepareStatement(insertFileCategorySQL);
                    stmt.setInt(1, categoryId);
                    stmt.setInt(2, fileId);
                    if(isMSSQL(dbtype))
                    {
                        stmt.setBigDecimal(3, new BigDecimal(""+System.currentTimeMillis()));
                    }
                    else
                    {
                        stmt.setLong(3, System.currentTimeMillis());
                    }
                    stmt.executeUpdate();
                }
                stmt.close();
        return categoryId;
    }
    private int checkCategory(Connection conn, String name, int ownerId, int parent) throws Exception
    {
        String checkCategorySQL = "SELECT ID, CATEGORY_, NAME FROM CATEGORY WHERE NAME =? AND RPUSER_ = ? AND TYPE = 'f'";
        int id=-1;
	PreparedStatement stmt=null;

	// A positive parent adds a CATEGORY_ test as the third parameter; otherwise only folders with
	// no parent match, which is how the root folder is found with -1.
	if(parent > 0)
	{
                stmt = conn.prepareStatement(checkCategorySQL+" AND CATEGORY_ = ?");
                stmt.setInt(3, parent);
	}
	else
	{
                stmt = conn.prepareStatement(checkCategorySQL+" AND CATEGORY_ IS NULL");
	}

                stmt.setString(1,name.trim());
                stmt.setInt(2,ownerId);
                ResultSet rs = stmt.executeQuery();
                // Returns the first matching folder id, or -1 when none exists, which the caller
                // treats as "create it".
                if(rs.next())
                {
                    id = rs.getInt(1);
                }
		else
		{
		    debug("Category not found["+name+"]");
		}
                stmt.close();
        return id;
    }

    private int addCategory(Connection conn, String name, String description, int rpuser, int parent) throws Exception
    {
	PreparedStatement stmt;
        int categoryId=-1;
        try
        {
            String insertCategorySQL = "INSERT INTO CATEGORY(ID, NAME, DESCRIPTION, RPUSER_, CATEGORY_, TYPE, STATE, TIME0_, TIME1_, TIME2_)" +
                " VALUES (?, ?, ?, ?, ?, 'f', 0, ?, ?, 0)";

            // Reserves one CATEGORY id through its own connection. The row uses reserved+1: with
            // 50 read, the folder gets 51 and the table holds 52.
            if((categoryId = reserveSequence("CATEGORY",1))==-1)
            {
                throw new Exception("Unable to get the sequence number: CATEGORY");
            }

            stmt = conn.prepareStatement(insertCategorySQL);
            long curTime = System.currentTimeMillis();

            stmt.setInt(1, categoryId+1);
            stmt.setString(2, name.trim());
            stmt.setString(3, description.trim());
            stmt.setInt(4, rpuser);
            // The parent id is stored as given; updateRepository passes the root folder id for the
            // top folder and the top folder id for the others.
            stmt.setInt(5, parent);
            if(isMSSQL(dbtype))
            {
                stmt.setBigDecimal(6, new BigDecimal(""+curTime));
                stmt.setBigDecimal(7, new BigDecimal(""+curTime));
            }
            else
            {
                stmt.setLong(6, curTime);
                stmt.setLong(7, curTime);
            }
            stmt.executeUpdate();
            stmt.close();
        }
        catch(Exception e)
        {
            showProgress("Unable to insert a folder: "+e.getMessage());
            throw new Exception(e.getMessage());
        }
        return categoryId+1;
    }

    private Connection getConnection (String dbType, String userid, String password, String connStr)
        throws Exception
    {
        Connection conn=null;
        String url="";
        String connectString="";

        try
        {
            // A null connect string becomes empty, so URLs are built from "" rather than "null".
            if(connStr!=null) {
		    connectString=connStr;
	    }
            debug("dbtype=" +dbType+ " userid=" +userid+ " password=********" + " connect string=" +connStr);

            // The database type is read from the install when no type is known yet, and stored in
            // the static field for later statements.
            if(dbType==null) {
		    dbType=getdbType();
		    dbtype=dbType;
	    }

            // Oracle types use the Oracle driver with an oci URL; ODBC uses the JDBC-ODBC bridge.
            // Any other type leaves the URL empty, so getConnection fails and the exception is
            // rethrown.
            if(isOracle(dbType) || isOracle8i(dbtype))
            {
                Class.forName("oracle.jdbc.OracleDriver");
                url="jdbc:oracle:oci:@"+connectString;
            }
            else if (isMSSQL(dbType))
            {
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
                url="jdbc:odbc:"+connectString;
            }

            debug("Url="+url);
            try
            {
                conn = DriverManager.getConnection(url, userid, password);
            }
            catch(Exception eConnection)
            {
                debug("Exception on connection. Message="+eConnection.getMessage() +". Retry other connection string.");
                // Oracle only: a failed connection is retried once with an oci8 URL; other types
                // rethrow at once.
                if(isOracle(dbType) || isOracle8i(dbtype))
                {
                    url = "jdbc:oracle:oci8:@"+connectString;
                    debug("Retry Url="+url);
                    conn = DriverManager.getConnection(url, userid, password);
                }
                else
                {
                    throw new Exception(eConnection.getMessage());
                }
            }
            // Autocommit is turned off, so every caller must commit or roll back; reserveSequence,
            // updateRepository and processSQLFile each do.
            conn.setAutoCommit(false);
        }
        catch(ClassNotFoundException eNotFound)
        {
            debug("Exception on class not found connection. Retry on other drivers");
            // When the current Oracle driver class is missing, the older driver class with an oci8
            // URL is tried before giving up.
            if(isOracle(dbType) || isOracle8i(dbtype))
            {
                try
                {
                    Class.forName("oracle.jdbc.driver.OracleDriver");
                    url = "jdbc:oracle:oci8:@"+connectString;
                    conn = DriverManager.getConnection(url, userid, password);
                    conn.setAutoCommit(false);
                }
                catch(Exception ex)
                {
			ex.printStackTrace();
			showProgress("Connection error: "+ex.getMessage());
			throw new Exception(ex.getMessage());
                }
            }
            else
            {
	    	    showProgress("Connection error: "+eNotFound.getMessage());
                throw new Exception(eNotFound.getMessage());
            }
        }
        catch(Exception ex)
        {
            debug("Exception on connection");
            ex.printStackTrace();
	    showProgress("Connection error: "+ex.getMessage());
            throw new Exception(ex.getMessage());
        }

        return conn;
    }
    private boolean isOracle(String dbType)
    {
        return("oracle".equalsIgnoreCase(dbType));
    }

    private boolean isOracle8i(String dbType)
    {
        return("oracle8i".equalsIgnoreCase(dbType));
    }

    private boolean isMSSQL( String dbType)
    {
        return( "odbc".equalsIgnoreCase( dbType ));
    }
	
    private void processSQLFile()
    {
	if(!hasSql) {
	    return;
	}
	
    	showProgress(STR_INSTALLING_SQL);

        Connection conn=null;
        boolean err=false;
        try
        {
            populateConnectString();

	    debug(dbtype);
	    debug(userId);
	    debug(connStr);

	    conn=getConnection(dbtype, userId, password, connStr);
		
	    String sqlFileName="";
	    // Only "oracle" and "odbc" types have a default script, so an oracle8i type fails here
	    // unless -sql names a file; even then the exception below is thrown before the file is
	    // read.
	    if(isOracle(dbtype))
	    {
		sqlFileName="oracle.repository_upgrade.sql";
	    }
	    else if(isMSSQL(dbtype))
	    {
		sqlFileName="mssql.repository_upgrade.sql";
	    }
	    else
	    {
		throw new Exception("This database type ["+dbtype+"] is not supported");
	    }
			
	    String line="";
	    PreparedStatement stmt = null;

	    String strFilePath = strVICPath + "/sql/" + sqlFileName;
	    // A path given with -sql replaces the default script under <install>/sql.
	    if(hasSql && !strSqlFile.equalsIgnoreCase("")) {
		strFilePath=strSqlFile;
	    }
			
	    BufferedReader rdr = new BufferedReader(new FileReader(strFilePath));
	    int lastIndex;
	    while((line=rdr.readLine())!=null)
	    {
		// Only lines that begin with INSERT (any case, after leading blanks) run, so each INSERT
		// must fit on one line; everything else, including comments, is skipped.
		if(!line.trim().toUpperCase().startsWith("INSERT"))
		    continue;
		// Everything from the last ";" on is dropped: "INSERT INTO T VALUES (1); -- note" runs as
		// "INSERT INTO T VALUES (1)".
		if((lastIndex=line.lastIndexOf(";"))>0)
		{
		    line=line.substring(0, lastIndex);
		}
				
		stmt = conn.prepareStatement(line);
		debug("SQL="+line);
		try
		{
		    // A failing statement is reported only in debug output and the script goes on, so rows
		    // that already exist do not stop the upgrade.
		    stmt.executeUpdate();
		}
		catch(SQLException eSQL)
		{
		    debug(eSQL.getMessage());
		}
		stmt.close();
	    }
	    rdr.close();
		    
	    showProgress(STR_COMPLETE_SQL);
        } catch(Exception e) {
            // A failure here does not end the process or undo file changes; the database work is
            // rolled back and the user is told to run the script by hand.
            System.out.println("Unable to update the repository: "+e.getMessage());
	    System.out.println("Please manually run the SQL script to update the repository.");
            err=true;
	} finally {
            try{
                if(err) {
			    conn.rollback();
		    } else {
		    	conn.commit();
		    }
                if(conn!=null)conn.close();
            }catch(Exception eSQL) {}
        }	
    }
    
    /**
     * Acts only with -ssl. The INFOHOME property is set to the install path here because
     * checkVICPath cleared it.
     */
    private void processSSL() {
    	if(hasSSL) {
    		showProgress(STR_SSL);
    		
    		System.setProperty(STR_INFOHOME_ENV,strVICPath);   // XmlExt reads the path from it
    		XmlExt xmlE=new XmlExt();
    		xmlE.invokeXml();
    	}
    }
    
    /**
     * Acts only with -sch and passes "-i <install>", plus "-k <type>" once a database type is
     * known.
     */
    private void processScheduler() {
	if(hasScheduler)
	{
	    showProgress(STR_Scheduler);
	    ScheduleMigrate schem = new ScheduleMigrate();
	    String[] argss = new String[2];
	    argss[0]="-i";
	    argss[1]=strVICPath;
	    if(dbtype!=null)
	    {
                argss = new String[4];
                argss[0]="-i";
                argss[1]=strVICPath;
		argss[2]="-k";
		argss[3]=dbtype;
	    }
		
	    schem.handleService(argss);
	}
    }
	
    /*-------------------------------------------------------------------------
                    main
    -------------------------------------------------------------------------*/
    public static void main(String[] args) {
        
        // vecConf must exist before any step, because HandleError calls rollbackAll, which reads
        // its size.
        vecConf=new Vector();
        String strSepe=System.getProperty("file.separator");
        
        if(strSepe!=null)
            STR_SYSTEM_SEPE=strSepe;
        
        try {
            PatchForReport patchf=new PatchForReport();
            
            // checkParamValid returns true or ends the process, so this check is a second guard.
            if(!patchf.checkParamValid(args)) {
                System.out.println(STR_ARGS);   // invalid arguments
                System.exit(-1);
            }
            
            // Timestamps are made before any log file name or log line needs them.
            patchf.getDate();
            patchf.showProgress(STR_START);

            // Every later step builds paths from strVICPath, so the install directory is settled
            // first.
            patchf.checkVICPath(null);   // set variable for server installation location
            
            if(STR_N_PATCHNUMBER!=null) {
                if(patchf.continuePatch(STR_N_PATCHNUMBER)) {
                    // The install log goes into the patch's own backup folder, next to the backups
                    // it describes.
                    patchf.createLogFile(strVICPath+STR_SYSTEM_SEPE+STR_ORI_BACKUP+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+"backup_"+strTempDate+".log");
                    if(!patchf.stopServer())
                        // the Reporter server must be shut down first.
                    	patchf.HandleError(STR_SHUTDOWN_SERVER);
                    
                    // Server files and templates are handled together, then the SQL script, and
                    // only after these the servlet files.
                    if((STR_VIC_PATCH!=null)||(STR_TEMPLATES_PATCH!=null)) {
                        patchf.processVICpatch(STR_VIC_PATCH,STR_TEMPLATES_PATCH);
                        patchf.processSQLFile();
                    }
                    
                    // The servlet directory is asked for only when a servlet archive was given.
                    if(STR_SERVLET_PATCH!=null) {
                        patchf.checkServletPath(null);   // servlet patch is able to be process
                        patchf.processServletPatch(STR_SERVLET_PATCH);
                    }
                    
                    if(STR_CONF_PATCH!=null)
                        // classpath and content patch is able to be process
                        patchf.processConf(STR_CONF_PATCH);
                    
		    // processScheduler and processSSL run on every install and return at once unless -sch
		    // or -ssl was given.
		    patchf.processScheduler();
                    
			patchf.processSSL();
				   
                } else
                    System.exit(-1);
            }
            
            // -r and -n are exclusive, so at most one of the install and rollback branches runs in
            // a process.
            if(STR_R_PATCHNUMBER!=null) {
                patchf.checkServletPath(null);
                patchf.processRollback(STR_R_PATCHNUMBER);
            }
            patchf.showProgress(STR_SUCCESS);
        } catch(Exception e) {
            // An exception that reaches main is printed without a rollback and without the failure
            // message.
            e.printStackTrace();
        }
    }   // End of main(String[]) block

    /**
     * Prints to the console only, never to the log file, and only when -d was given.
     */
    private void debug(String msg)
    {
	if(debug)
	    System.out.println(msg);
    }
}   // End of file
