package com.mivevex.shared.platform;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.mivevex.shared.network.exception.UploadException;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Date;

/**
 * Utility tools for dealing with localized content (strings, DateTimePattern, etc).
 */
public interface Localization {

  /**
   * Get DateTimePattern to distinctly represent a date for the given skeleton in the local locale.
   *
   * @param skeleton a term, or term equivalent to a date-time skeleton ("Hmm", "MMMd", etc).
   * @return date-time pattern specific to locale, consumable by SimpleDateFormat, etc.
   */
  @NonNull
  String getBestDateTimePattern(@NonNull String skeleton);

  /**
   * Takes a long, so values past the int range are accepted.
   */
  @NonNull
  @ObjectiveCName("formatInteger:")
  String formatInteger(long value);

  /**
   * @return string indicating now ("just now").
   */
  @NonNull
  String getLocalizedJustNowString();

  /**
   * @return "today".
   */
  @NonNull
  String getLocalizedTodayString();

  /**
   * @return "yesterday".
   */
  @NonNull
  String getLocalizedYesterdayString();

  /**
   * @return localized template for a number of days ago.
   */
  @NonNull
  String getLocalizedDaysAgoTemplate();

  /**
   * @return localized template for a number of hours ago.
   */
  @NonNull
  String getLocalizedHrAgoTemplate();

  /**
   * @return localized template for a number of minutes ago.
   */
  @NonNull
  String getLocalizedMinAgoTemplate();

  /**
   * Get a nicely formatted day range string for a given pair of start / end dates.
   *
   * @return formatted string representing a range of two dates.
   */
  @MainThread
  @NonNull
  String formatDayMonthRange(@NonNull Date startDate, @NonNull Date endDate);

  /**
   * Get a nicely formatted month year range string for a given pair start / end dates.
   *
   * @return formatted string representing a range of two dates.
   */
  @MainThread
  @NonNull
  String formatMonthYearRange(@NonNull Date startDate, @NonNull Date endDate);

  /**
   * Retrieves list of preferred locale identifiers - suitable for passing to servers,
   * particularly as the locales parameter to an API request.
   *
   * @return list of preferred locale identifiers in order of preference.
   */
  @NonNull
  String[] getPreferredLocales();

  /**
   * Create a localized formatted string displaying an UploadException.
   * @param uploadException Exception to explain.
   * @return Localized detailed explanation string
   */
  @NonNull
  @ObjectiveCName("getLocalizedUploadExceptionMessage:")
  String getLocalizedUploadExceptionMessage(@NonNull UploadException uploadException);
}
