/*
 * Date arithmetic, relative and absolute date display, and conversion between epoch seconds and a
 * fixed text pattern. Four locale-aware formatters are built once at class load and shared by all
 * callers, so each use locks the formatter. formatRelativeTime hands anything before local
 * midnight to formatRelativeDay, which falls back to an absolute formatter past one week. The text
 * conversion pair uses a per-thread formatter instead of locks.
 */
package com.mivevex.shared.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.platform.Localization;
import com.mivevex.shared.platform.Platform;
import com.google.j2objc.annotations.ObjectiveCName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
  /**
   * kk is hour 1-24 and zzz a zone name; parsing honours the zone written in the text, while
   * formatting uses the default zone.
   */
  private static final String DATE_FORMAT = "dd MMM yyyy kk:mm:ss zzz";

  /**
   * Shared across threads; SimpleDateFormat keeps mutable state while formatting, so callers lock
   * the instance as formatAbsoluteDay and formatRelativeDay do.
   */
  public static final SimpleDateFormat localDayMonthYearFormat;     // "dMMMMyyyy"
  public static final SimpleDateFormat localHourMinuteFormat;       // "jmma"
  public static final SimpleDateFormat localMediumDayMonYearFormat; // "dMMMyyyy"
  public static final SimpleDateFormat localShortDMYFormat;         // "dMyy"

  static {
    // Patterns are resolved and bound to the default locale once, at class load, so a later locale
    // change is not picked up.
    String datePattern = Platform.getLocalization().getBestDateTimePattern("dMMMMyyyy");
    localDayMonthYearFormat = new SimpleDateFormat(datePattern, Locale.getDefault());

    String timePattern = Platform.getLocalization().getBestDateTimePattern("jmma");
    localHourMinuteFormat = new SimpleDateFormat(timePattern, Locale.getDefault());

    datePattern = Platform.getLocalization().getBestDateTimePattern("dMMMyyyy");
    localMediumDayMonYearFormat = new SimpleDateFormat(datePattern, Locale.getDefault());

    datePattern = Platform.getLocalization().getBestDateTimePattern("dMyy");
    localShortDMYFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
  }

  public static final long DAY = 86400000;

  @NonNull
  @ObjectiveCName("date:addTime:")
  public static Date add(@NonNull Date d, long millisec) {
    return new Date(d.getTime() + millisec);
  }

  @NonNull
  public static Date truncateDay(@NonNull Date d) {
    long time = d.getTime();
    // Integer division drops the remainder, giving a multiple of DAY since the epoch, which is
    // midnight UTC rather than local midnight; e.g. 90,000,000 ms becomes 86,400,000.
    return new Date(time / DAY * DAY);
  }

  @NonNull
  public static Date reinterpretAsLocalTime(@NonNull Date d) {
    // Subtracts the default zone's offset at that instant, daylight time included; with a +2 h
    // offset, 12:00 UTC becomes 10:00 UTC, which reads 12:00 locally.
    return add(d, -TimeZone.getDefault().getOffset(d.getTime()));
  }

  @NonNull
  public static Date reinterpretAsUTC(@NonNull Date d) {
    return add(d, TimeZone.getDefault().getOffset(d.getTime()));
  }

  @ObjectiveCName("timeBetweenDate:andDate:")
  public static long timeBetween(@NonNull Date d1, @NonNull Date d2) {
    return d2.getTime() - d1.getTime();
  }

  @ObjectiveCName("timeSinceDate:")
  public static long timeSince(@NonNull Date date) {
    return timeBetween(date, new Date());
  }

  @ObjectiveCName("date:isOlderThanTime:")
  public static boolean olderThan(@Nullable Date when, long maxMillis) {
    // A null date counts as older than any limit; a date exactly maxMillis old does not.
    return (when == null || timeSince(when) > maxMillis);
  }

  @NonNull
  @ObjectiveCName("formatAbsoluteDay:")
  public static String formatAbsoluteDay(@NonNull Date date) {
    synchronized (localDayMonthYearFormat) {
      return localDayMonthYearFormat.format(date);
    }
  }

  @NonNull
  @ObjectiveCName("formatRelativeDay:")
  public static String formatRelativeDay(@NonNull Date date) {
    return formatRelativeDay(date, localDayMonthYearFormat);
  }

  @NonNull
  @ObjectiveCName("formatRelativeDay:absoluteFormat:")
  public static String formatRelativeDay(@NonNull Date date, @NonNull SimpleDateFormat absoluteDateFormat) {
    long now = new Date().getTime();
    long today, yesterday, lastWeek;

    // Future dates return a fixed untranslated string instead of going through the localization.
    if (date.getTime() > now) {
      BCLog.DATA_LOG.warn("got a future date", date);
      return "future";
    }

    today = getLocalMidnightThisMorning().getTimeInMillis();
    Localization localized = Platform.getLocalization();
    if (today <= date.getTime()) {
      return localized.getLocalizedTodayString();
    }

    yesterday = today - DAY;
    if (yesterday <= date.getTime()) {
      return localized.getLocalizedYesterdayString();
    }

    lastWeek = today - 7 * DAY;
    if (lastWeek <= date.getTime()) {
      // Whole days before this morning's midnight, plus one; a date 30 hours before midnight gives
      // 1 + 1 = 2, and the exact lower bound gives 8.
      int daysAgo = (int) ((today - date.getTime()) / DAY) + 1;
      return String.format(localized.getLocalizedDaysAgoTemplate(), daysAgo);
    }

    synchronized (absoluteDateFormat) {
      return absoluteDateFormat.format(date);
    }
  }

  @NonNull
  @ObjectiveCName("formatRelativeTime:")
  public static String formatRelativeTime(@NonNull Date date) {
    return formatRelativeTime(date, localMediumDayMonYearFormat);     // No need to pass this, but we want a sane default
  }

  @NonNull
  @ObjectiveCName("formatRelativeTime:absoluteFormat:")
  public static String formatRelativeTime(@NonNull Date date, @NonNull SimpleDateFormat absoluteDateFormat) {
    long today = getLocalMidnightThisMorning().getTimeInMillis();
    if (today <= date.getTime()) {
      long age = timeSince(date);
      Localization localized = Platform.getLocalization();
      // Only dates since local midnight reach here, so a future date has a negative age and lands
      // in the just-now branch; counts are floored, so 90 minutes gives 1 hour.
      if (age < 60 * 1000) {
        return localized.getLocalizedJustNowString();
      } else if (age < 60 * 60 * 1000) {
        return String.format(localized.getLocalizedMinAgoTemplate(), age / (60 * 1000));
      } else {
        return String.format(localized.getLocalizedHrAgoTemplate(), age / (60 * 60 * 1000));
      }

    } else {
      return formatRelativeDay(date, absoluteDateFormat);
    }
  }

  private static final ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      // US locale keeps month and zone names fixed whatever the device language, and the
      // ThreadLocal gives each thread its own instance because the formatter keeps mutable state.
      return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }
  };

  @ObjectiveCName("parseJSONDate:")
  public static long parseJSONDate(String str) {
    if (str == null) {
      return -1L;
    }

    try {
      Date d = df.get().parse(str);
      // Result is in epoch seconds with milliseconds truncated; -1 signals null or unparseable
      // input, matching toJSONDate's treatment of negative values as absent.
      return d.getTime() / 1000L;

    } catch (ParseException e) {
      return -1L;
    }
  }

  @Nullable
  @ObjectiveCName("toJSONDate:")
  public static String toJSONDate(long seconds) {
    if (seconds < 0) {
      return null;
    }
    Date d = new Date(seconds * 1000L);
    return df.get().format(d);
  }

  /**
   * @return this morning, at local midnight-ish
   */
  @NonNull
  public static Calendar getLocalMidnightThisMorning() {
    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.MINUTE, 0);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MILLISECOND, 0);
    return today;
  }

  /**
   * @return this morning, at UTC midnight-ish
   */
  @NonNull
  public static Calendar getUTCMidnightThisMorning() {
    Calendar today = Calendar.getInstance();
    // The zone is set before reloading the time so the fields are recomputed in GMT; near midnight
    // the resulting day can differ from the local day.
    today.setTimeZone(TimeZone.getTimeZone("GMT"));
    today.setTimeInMillis(System.currentTimeMillis());

    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.MINUTE, 0);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MILLISECOND, 0);
    return today;
  }
}
