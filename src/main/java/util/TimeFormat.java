package util;

public class TimeFormat {

    /**
     * Minutes and seconds, e.g. 125 gives "2m 5s".
     */
    public static String formatSeconds(int seconds) {
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }
}
