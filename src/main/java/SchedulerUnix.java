import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handle schedule Migration for Unix platforms, through crontab
 * 
 */
public class SchedulerUnix extends SchedulerOS {

	String JOB_SCHE_BATCH_FILE = "schedule";

	String JOB_RUNNER_BATCH_FILE = "runjob.sh";

	final static String OS_CRONTAB_CMD = "crontab";

	/**
	 * Each crontab line that runs an old schedule script is rewritten to run runjob.sh at the
	 * same time, and the result installed as the new crontab.
	 */
	public void migration() {
		printbat(vecoldfile);
		printOut("will getSchedules....");
		String command = OS_CRONTAB_CMD + " -l";
		try {
			BufferedReader dp = Exec(command);
			Vector vecLines = new Vector();
			boolean changed = false;
			String line;
			while ((line = dp.readLine()) != null) {
				String strFile = null;
				if (line.indexOf(JOB_SCHE_BATCH_FILE) != -1) {
					strFile = getJobID(line);
				}
				if (strFile != null) {
					strFile = sInfohome + SYSTEM_SEP + "websqlbr" + SYSTEM_SEP + "user"
							+ SYSTEM_SEP + strFile;
					printOut("Create job file...." + strFile);
					createJob(strFile);
					StringTokenizer st = new StringTokenizer(line);
					StringBuffer buf = new StringBuffer();
					// The first five tokens are the cron time fields, e.g. "0 10 * * 1-5", so the
					// new command runs at the same times as the old one.
					for (int i = 0; i < 5 && st.hasMoreTokens(); i++) {
						buf.append(st.nextToken()).append(" ");
					}
					buf.append(sInfohome + SYSTEM_SEP + "bin" + SYSTEM_SEP + JOB_RUNNER_BATCH_FILE
							+ " " + getProp("-NO") + " " + getProp("-U"));
					line = buf.toString();
					printOut("Add scheduler...." + line);
					changed = true;
				}
				vecLines.add(line);
			}
			dp.close();

			// With no changed line the crontab is not reinstalled.
			if (changed) {
				File ftab = File.createTempFile("crontab", ".txt");
				PrintWriter pw = new PrintWriter(ftab);
				for (int i = 0; i < vecLines.size(); i++) {
					pw.println(vecLines.elementAt(i));
				}
				pw.close();
				command = OS_CRONTAB_CMD + " " + ftab.getPath();
				printOut("Install crontab....");
				dp = Exec(command);
				// The loop reads the install command's output until it ends, so the temp file is
				// not deleted while crontab may still be reading it.
				while (dp.readLine() != null) {
				}
				dp.close();
				ftab.delete();
			}
		} catch (Exception e) {
			log(0, "Exception (1) in scheduling: " + command + " :" + e.getMessage());
			e.printStackTrace();
		}
	}
}
