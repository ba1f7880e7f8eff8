/*
 * Stand-in for Windows itself: runs the class named by the first argument with the others as if
 * on Windows, so that ScheduleMigrate takes its SchedulerNT branch (with stubs/at on PATH).
 * Usage: java WindowsLauncher ScheduleMigrate -i <home> [-k dbtype]
 */
public class WindowsLauncher {

    public static void main(String[] args) throws Exception {
        // Process support reads os.name once, when first used; start it before os.name changes.
        Runtime.getRuntime().exec("true").waitFor();
        System.setProperty("os.name", "Windows 2000");
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        Class.forName(args[0]).getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {rest});
    }
}
