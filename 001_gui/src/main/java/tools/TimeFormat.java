package tools;

/**
 * Formats a duration in milliseconds after a pattern in which "hh", "mm" and "ss" stand for the
 * hours, minutes and seconds of the duration, e.g. "hh.mm.ss" gives "01.02.03" for 3723000 ms.
 */
public class TimeFormat {

    private final String pattern;

    public TimeFormat(String pattern) {
        this.pattern = pattern;
    }

    public String format(long millis) {
        long sec = Math.max(0, millis) / 1000;
        return pattern.replace("hh", String.format("%02d", sec / 3600))
                .replace("mm", String.format("%02d", (sec / 60) % 60))
                .replace("ss", String.format("%02d", sec % 60));
    }
}
