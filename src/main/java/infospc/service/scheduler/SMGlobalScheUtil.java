/*
 * Translates the text of a Windows "at" job into a ScheduleTime. convertScheduleTimeForNT takes
 * the text after the first colon of the Schedule and Time of day lines and turns the 12-hour clock
 * into 0-23. It then picks the frequency, count and day codes from the schedule text; any parse
 * failure or unknown text gives null.
 */
package infospc.service.scheduler;

import com.viador.services.schedule.ScheduleTime;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class SMGlobalScheUtil {

    /**
     * Day names as "at" prints them, in order from Sunday, so a name's index is its day number:
     * "Th" gives 4.
     */
    private static final List DAYS = Arrays.asList(new String[] {"Su", "M", "T", "W", "Th", "F", "S"});

    /**
     * Converts the six lines of Windows' "at <id>" (Task ID, Status, Schedule, Time of day,
     * Interactive, Command) into the codes SchedulerNT.addSchedule reads. Returns null when the
     * schedule or the time can't be converted, so the old job is kept.
     */
    public static ScheduleTime convertScheduleTimeForNT(String[] ss) {
        ScheduleTime time = new ScheduleTime();
        try {
            String schedule = ss[2].substring(ss[2].indexOf(':') + 1).trim();
            // Splitting on colon and space turns " 10:30 PM" into 10, 30 and PM.
            StringTokenizer st = new StringTokenizer(ss[3].substring(ss[3].indexOf(':') + 1), ": ");
            int hour = Integer.parseInt(st.nextToken());
            int minute = Integer.parseInt(st.nextToken());
            String ampm = st.nextToken();
            if (hour < 1 || hour > 12 || minute < 0 || minute > 59) {
                return null;
            }
            if ("PM".equalsIgnoreCase(ampm)) {
                // hour % 12 maps 12 to 0, so 12 PM gives 12 and 12 AM gives 0, while 3 PM gives 3
                // % 12 + 12 = 15.
                time.setHour(hour % 12 + 12);
            } else if ("AM".equalsIgnoreCase(ampm)) {
                time.setHour(hour % 12);
            } else {
                return null;
            }
            time.setMinute(minute);

            // Today and Tomorrow both become one run with day 0.
            if (schedule.equals("Today") || schedule.equals("Tomorrow")) {
                time.setFrequency(1);
                time.setCount(1);
                time.setDay(0);
            } else if (schedule.startsWith("Next ")) {
                time.setFrequency(1);
                time.setCount(1);
                // "Next 15" gives one run on day 15; text that is not a number throws and yields
                // null.
                time.setDay(Integer.parseInt(schedule.substring(5).trim()));
            } else if (schedule.equals("Each M T W Th F S Su")) {
                time.setFrequency(5);
            } else if (schedule.equals("Each M T W Th F")) {
                time.setFrequency(9);
            } else if (schedule.equals("Each S Su")) {
                time.setFrequency(10);
            } else if (schedule.startsWith("Each ")) {
                String day = schedule.substring(5).trim();
                if (DAYS.contains(day)) {
                    // weekly on one day, 0 being Sunday
                    time.setFrequency(7);
                    time.setDay(DAYS.indexOf(day));
                } else {
                    // Any other "Each" text must be a single number: "Each 15" gives frequency 6
                    // and day 15, while "Each 1 15" fails parseInt and returns null.
                    time.setFrequency(6);
                    time.setDay(Integer.parseInt(day));
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            // This also catches a time line with too few tokens, such as one without AM or PM.
            return null;
        }
        return time;
    }
}
