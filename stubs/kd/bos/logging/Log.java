// Stand-in for the host platform: a logger that prints to stderr.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        print("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        print("WARN", message, args);
    }

    public void error(String message, Throwable error) {
        print("ERROR", message + " " + error, new Object[0]);
    }

    public void error(String message, Object... args) {
        print("ERROR", message, args);
    }

    private void print(String level, String message, Object[] args) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        for (Object arg : args) {
            int at = text.indexOf("{}");
            String shown = arg instanceof Object[] ? java.util.Arrays.toString((Object[]) arg) : String.valueOf(arg);
            if (at < 0) {
                text.append(' ').append(shown);
            } else {
                text.replace(at, at + 2, shown);
            }
        }
        System.err.println(level + " " + name + " - " + text);
    }
}
