/*
 * Moves existing Windows at jobs that run a schedule batch script onto a new command line.
 * migration lists the current at jobs and picks those whose line mentions "schedule" and ends in
 * ".bat". It queries each one by id and passes the six-line detail to HandleScheduler, which
 * writes a job file, turns the detail into a ScheduleTime and calls EditScheduler. EditScheduler
 * adds a replacement at job that runs runjob.bat through addSchedule, and deletes the old job
 * through delsche only after the add reports an id. Paths, logging, properties and job-file
 * creation come from SchedulerOS members.
 */
import com.viador.services.schedule.ScheduleDefinition;
import com.viador.services.schedule.ScheduleTime;

import infospc.service.scheduler.SMGlobalScheUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Handle schedule Migration for Windows platforms
 * 
 */
public class SchedulerNT extends SchedulerOS {

	/**
	 * Substring that a listed at job must contain to be migrated.
	 */
	String JOB_SCHE_BATCH_FILE = "schedule";

	String JOB_RUNNER_BATCH_FILE = "runjob.bat";

	/**
	 * OS commands for scheduling...
	 */
	final static String OS_AT_CMD = "at";
	
	/**
	 * Base command: run alone it lists the jobs; followed by an id it shows one job.
	 */
	String os_atcmd1 = OS_AT_CMD;
	
	/**
	 * handle the migration
	 *
	 */
	public void migration() {
		printbat(vecoldfile);
		printOut("will getSchedules....");
		String command = os_atcmd1;
		try {
			// Exec is inherited and returns the command's output as a reader over lines.
			BufferedReader dp = Exec(command);

			String line;
			log(1, "getsche() exec done.");
			line = dp.readLine();
			String id;
			int row_cnt = 0;
			while (line != null) {
				// Lines without "schedule", or not ending in ".bat" after trimming, such as
				// headers, are skipped.
				int iTemp = line.indexOf(JOB_SCHE_BATCH_FILE);
				if (iTemp==-1 || !line.trim().endsWith(".bat")) {
					line = dp.readLine();
					continue;					
				}
				
				StringTokenizer st = new StringTokenizer(line);
				id = null;
				// The first token starting with a digit is taken as the job id; if no token does,
				// id is left holding the last token.
				while (st.hasMoreTokens()) {
					id = st.nextToken();
					if (Character.isDigit(id.charAt(0))) {
						break;
					}
				}
				if (id == null) {
					line = dp.readLine();
					continue;
				}
				row_cnt++;

				// fails on a non-numeric job id
				Long.parseLong(id);
				// The parsed id is appended to the at command to fetch that job's details. A parse
				// failure has already jumped to the catch, which ends the scan of all remaining
				// jobs.
				command = os_atcmd1 + " " + id;

				BufferedReader dp1 = Exec(command);
				String line1 = null;
				ArrayList al = new ArrayList(6);
				// Blank lines are dropped so the detail lines index consistently; a job with fewer
				// than six non-blank lines is skipped.
				while ((line1 = dp1.readLine()) != null) {
					if (!line1.trim().equals("")) {
						al.add(line1);
					}
				}
				dp1.close();
				if (al.size() >= 6) {
					String ss[] = new String[6];
					for (int j = 0; j < 6; j++) {
						ss[j] = (String) al.get(j);
					}
					// The sixth non-blank line holds the job's command. getJobID reduces it to a
					// path, and a null result skips the job.
					String strFile = ss[5];

					printDebug("command: " + strFile);

					strFile = getJobID(strFile);

					if (strFile != null) {
						// A result r from getJobID becomes sInfohome/websqlbr/user/r.
						strFile = sInfohome + SYSTEM_SEP + "websqlbr"
								+ SYSTEM_SEP + "user" + SYSTEM_SEP + strFile;
						printDebug("handle scheduler: " + strFile);
						HandleScheduler(strFile, ss, id);
					}
				}

				line = dp.readLine();
			}
			dp.close();

		} catch (Exception e) {
			// Any exception ends migration here; it is logged and printed, not rethrown.
			String err_msg = "Exception (1) in scheduling: " + command + " :"
					+ e.getMessage();
			log(0, err_msg);
			e.printStackTrace();
		}
	}

	/**
	 * The replacement at job is added first, then the old job schid is deleted. When the new job
	 * can't be added, the old one is kept.
	 */
	private void EditScheduler(String schid, ScheduleDefinition sch) {
		// The user and job number are read through the inherited getProp and placed after
		// runjob.bat on the new command line.
		String strUser = getProp("-U");
		String strNo = getProp("-NO");
		String strcomand = sInfohome + SYSTEM_SEP + "bin" + SYSTEM_SEP
				+ "runjob.bat  " + strNo + "  " + strUser;
		printOut("Add scheduler...." + strcomand);
		String strResult = addSchedule(strUser, sch, strcomand);
		// Every failure message from addSchedule starts with "Error:", so only a reported id lets
		// the delete go ahead.
		if (!strResult.startsWith("Id=")) {
			printOut(strResult);
			return;
		}
		printOut("Delete scheduler...." + schid);
		// The message returned by delsche is not checked here.
		delsche(strUser, schid);

	}

	/**
	 * createJob runs before the time conversion, so the job file is written even when
	 * convertScheduleTimeForNT returns null and no at job is changed.
	 */
	private void HandleScheduler(String strFile, String[] ss, String id) {

		printOut("Create job file....");
		createJob(strFile);
		printDebug("Create job file finish....");

		ScheduleTime time = SMGlobalScheUtil.convertScheduleTimeForNT(ss);
		printDebug("Create job file finish....1");
		if (time != null) {
			printDebug("Create job file finish....2");
			ScheduleDefinition scheDef = new ScheduleDefinition();
			printDebug("Create job file finish....3");
			scheDef.setTime(time);
			printDebug("Create job file finish....4");
			EditScheduler(id, scheDef);
			printDebug("Create job file finish....5");
		}

	}

	
	private String delsche(String user, String sched_id) {

		Runtime rt = Runtime.getRuntime();

		// Id 3, for example, gives "at 3 /delete".
		String command = os_atcmd1 + " " + sched_id + " /delete";

		try {
			log(1, "delsche() user: " + user + " exec: " + command);

			Process p = rt.exec(command);

			String line = null;
			log(1, "delsche() exec done.");
			InputStream is = p.getInputStream();
			BufferedReader dp = new BufferedReader(new InputStreamReader(is));
			// Standard output is read to the end before waitFor so the child cannot block on a
			// full pipe. The exit code is not examined, so any run that throws nothing returns
			// "Deleted!".
			line = dp.readLine();

			while (line != null) {
				line = dp.readLine();
			}
			dp.close();
			p.getErrorStream().close();
			p.getOutputStream().close();
			p.waitFor();
			return "Deleted!";
		} catch (Exception e) {
			String err_msg = "Exception (1) in scheduling delsche(): " + command
					+ " :" + e.getMessage();
			log(0, err_msg);
			e.printStackTrace();
		}
		return "Error: unable to remove job. Unable to execute OS command (1).  Please contact your system administrator for details.";
	}

	

	/**
	 * Builds one at command from the ScheduleTime. It returns "Id=<new id>" on success, otherwise
	 * a message starting with "Error:".
	 */
	private String addSchedule(String user, ScheduleDefinition scheDef,
			String scommand) {

		if ((user == null) || user.trim().equals("") || (scheDef == null)) {

			log(1, "Error: invalid arguments sent to addSchedule() (1): user: "
					+ user + "  job_s: " + scheDef);

			return "Error: unable to schedule job. Invalid arguments passed (1).  Please contact your system administrator for details.";
		}

		user = user.trim();

		ScheduleTime scheTime = scheDef.getTime();

		log(1, ">>" + scommand);

		String command = "";
		int s_hour, s_min;

		Runtime rt = Runtime.getRuntime();

		// Frequency 0 runs once, one minute from now. At 14:59 this gives "at 15:0 cmd"; minutes
		// are not zero-padded, and the hour wraps, so 23:59 gives "at 0:0".
		if (scheTime.getFrequency() == 0) {
			Calendar this_time = Calendar.getInstance();

			this_time.add(Calendar.MINUTE, 1);

			s_min = this_time.get(Calendar.MINUTE);
			s_hour = this_time.get(Calendar.HOUR_OF_DAY);

			command = os_atcmd1 + " " + s_hour + ":" + s_min + " " + scommand;
		} else if (scheTime.getCount() == 1
				|| scheTime.getFrequency() == 1) {

			// A count or frequency of 1 is a single run: day 15 at 9:30 gives "at 9:30 /next:15
			// cmd", and a day outside 1..31 drops the /next part.
			if (scheTime.getDay() >= 1 && scheTime.getDay() <= 31) {
				command = os_atcmd1 + " " + scheTime.getHour() + ":"
						+ scheTime.getMinute() + " /next:" + scheTime.getDay()
						+ " " + scommand;
			} else {
				command = os_atcmd1 + " " + scheTime.getHour() + ":"
						+ scheTime.getMinute() + " " + scommand;
			}

		} else {

			String s_day = null;
			// The default branch maps day 0..6 to Su..S, so day 3 at 8:00 gives "at 8:0 /every:W
			// cmd"; any other day is written as its number. Frequency 6 uses the day number, 5
			// every day, 9 weekdays and 10 weekends.
			switch (scheTime.getFrequency()) {
			default:
				switch (scheTime.getDay()) {
				case 0:
					s_day = "Su";
					break;
				case 1:
					s_day = "M";
					break;
				case 2:
					s_day = "T";
					break;
				case 3:
					s_day = "W";
					break;
				case 4:
					s_day = "Th";
					break;
				case 5:
					s_day = "F";
					break;
				case 6:
					s_day = "S";
					break;
				default:
					s_day = String.valueOf(scheTime.getDay());
				}
				break;
				
			case 6:
				s_day = String.valueOf(scheTime.getDay());
				break;
				
			case 5:
				s_day = "M,T,W,Th,F,S,Su";
				break;
				
			case 9:
				s_day = "M,T,W,Th,F";
				break;
			case 10:
				s_day = "S,Su";
			}

			command = os_atcmd1 + " " + scheTime.getHour() + ":"
					+ scheTime.getMinute() + " /every:" + s_day + " "
					+ scommand;
		}

		String id = null;
		boolean gotid = false;
		try {
			log(1, "addSchedule() user: " + user + " exec: " + command);

			Process p = rt.exec(command);

			String line = null;
			log(1, "addSchedule() exec done.");
			InputStream is = p.getInputStream();
			BufferedReader dp = new BufferedReader(new InputStreamReader(is));
			line = dp.readLine();
			// Each output line containing "=" yields the text after the first "=", trimmed and cut
			// at its first space. The last such line wins, so "... ID = 7" gives id "7".
			while (line != null) {
				if (line.indexOf("=") != -1) {
					gotid = true;
					String s1 = line.substring(line.indexOf("=") + 1)
							.trim();
					int t2 = s1.indexOf(" ");
					if (t2 != -1) {
						id = s1.substring(0, t2);
					} else {
						id = s1;
					}
				}
				line = dp.readLine();
			}
			dp.close();
			p.getErrorStream().close();
			p.getOutputStream().close();
			p.waitFor();
			// Output with no "=" line counts as a failure even though the command ran.
			if (!gotid) {

				String err_msg = "Unable to get scheduler ID. addSchedule() (3): "
						+ command;

				log(0, err_msg);

				return "Error: unable to schedule job. Unable to get new job id (3).  Please contact your system administrator for details.";
			}
			return "Id=" + id;
		} catch (Exception e) {
			String err_msg = "Exception (4) in scheduling addSchedule(): "
					+ command + " :" + e.getMessage();
			log(0, err_msg);
			e.printStackTrace();
		}

		return "Error: unable to schedule job. Unable to execute OS command (4).  Please contact your system administrator for details.";
	}
	
	 /**
	  * Calls createJob with a fixed path; any exception is ignored.
	  */
	 public static void main(String[] args) {
		 SchedulerNT sched = new SchedulerNT();
		 try {
			 sched.createJob("c:\\qwe.bat");
		 } catch(Exception ex) {
			 
		 }
		 
	 }
		 
}
