package valdetor.util;

import java.util.Date;

public class DateUtil {
    private static final long MS_PER_MINUTE = 60L * 1000, MS_PER_DAY = 24 * 60 * MS_PER_MINUTE;

    public static Date addMinutes(Date dt, int nMinutes) {
        return new Date(dt.getTime() + nMinutes * MS_PER_MINUTE);
    }

    /** Whole days from dtFrom to dtTo; negative when dtTo is earlier. */
    public static long daysBetweenDates(Date dtFrom, Date dtTo) {
        return (dtTo.getTime() - dtFrom.getTime()) / MS_PER_DAY;
    }
}
