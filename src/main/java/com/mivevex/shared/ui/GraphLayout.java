/*
 * Computes pixel geometry for a graph of Graphs.GraphData: an origin inset by margins, one x step
 * per bin, a y scale rounded to tidy axis values, data points and labels for both axes. The
 * constructor does all the scaling once, and the getters and inner label classes only read those
 * final fields. xFromBin and binFromX convert between bin index and x pixel, so a touch position
 * can be mapped back to a GraphPoint.
 */
package com.mivevex.shared.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.artistapp.data.Graphs;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.platform.Localization;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.DateUtils;
import com.google.j2objc.annotations.ObjectiveCName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GraphLayout {
  /**
   * Where the constructor and XAxisLabel use these margins, they multiply them by the display
   * density.
   */
  private static final float DATA_HORIZONTAL_MARGIN = 26.f;

  private static final float X_AXIS_TICK_LENGTH = 5.f;
  private static final float X_AXIS_LABEL_OFFSET = 8.f;
  private static final float X_AXIS_BOTTOM_MARGIN = 30.f;
  private static final float X_AXIS_BOTTOM_MARGIN_OVERVIEW = 22.f;

  private static final float BAR_GAP = 1.f;
  private static final float MAX_BAR_WIDTH = 40.f;

  private static final float Y_AXIS_LABEL_OFFSET = 5.f;
  private static final float Y_AXIS_LABEL_LEFT_MARGIN = 7.f;

  private static final SimpleDateFormat sDayMonthFormat;
  private static final SimpleDateFormat sMonthYearFormat;
  private static final SimpleDateFormat sYearFormat;
  static {
    TimeZone utc = TimeZone.getTimeZone("UTC");
    Locale locale = Locale.getDefault();
    Localization localization = Platform.getLocalization();

    String dayTemplate = localization.getBestDateTimePattern("dMMM");
    sDayMonthFormat = new SimpleDateFormat(dayTemplate, locale);
    sDayMonthFormat.setTimeZone(utc);

    String monthTemplate = localization.getBestDateTimePattern("MMMyyyy");
    sMonthYearFormat = new SimpleDateFormat(monthTemplate, locale);
    sMonthYearFormat.setTimeZone(utc);

    String yearTemplate = localization.getBestDateTimePattern("yyyy");
    sYearFormat = new SimpleDateFormat(yearTemplate, locale);
    sYearFormat.setTimeZone(utc);
  }


  private final float mDisplayDensity;
  private final Graphs.GraphData mGraphData;
  private final float mBottomMargin;
  private final float mViewHeight;
  private final Point mOrigin;
  private final int mYOffset;
  private final float mXScale;
  private final float mYScale;
  private final Point[] mDataPoints;
  private final int mMaxValue;
  private final int mMidValue;
  private final boolean mOverviewMode;

  @ObjectiveCName("initWithWidth:height:displayDensity:data:overviewMode:")
  public GraphLayout(float viewWidth, float viewHeight, float displayDensity, @NonNull Graphs.GraphData graphData, boolean overviewMode) {
    mViewHeight = viewHeight;
    mGraphData = graphData;
    mOverviewMode = overviewMode;
    mDisplayDensity = displayDensity;
    final Graphs.GraphPoint[] points = mGraphData.getPoints();
    mBottomMargin = (mOverviewMode ? X_AXIS_BOTTOM_MARGIN_OVERVIEW : X_AXIS_BOTTOM_MARGIN) * displayDensity;
    // The origin is the bottom-left corner of the data area. It is indented by the horizontal
    // margin plus, outside overview mode, room for the y labels. Its y is also the full y-axis
    // length in pixels.
    mOrigin = new Point(displayDensity * (DATA_HORIZONTAL_MARGIN + (mOverviewMode ? 0.f : Y_AXIS_LABEL_LEFT_MARGIN)), mViewHeight - mBottomMargin);
    // Pixels per bin, so the first and last bins land on the two margins. For example, width 400,
    // density 1, not overview, 5 points: (400 - 33 - 26) / 4 = 85.25. Math.max(2, ...) keeps the
    // divisor at least 1.
    mXScale = (viewWidth - mOrigin.x - displayDensity * DATA_HORIZONTAL_MARGIN) / (Math.max(2, points.length) - 1);

    float yAxisLength = mOrigin.y;
    int yDivisions = 2;
    // With a currency, values are divided by 100 for the axis math and the results are multiplied
    // back. This keeps mYOffset, mMaxValue and mMidValue in the data's own units.
    final int multiplier = mGraphData.getCurrency() == null ? 1 : 100;
    if (mGraphData.getMaximumValue() == 0) {
      mYScale = yDivisions * multiplier;
      mYOffset = 0;
      mMaxValue = yDivisions * multiplier;
      mMidValue = multiplier;
    } else {
      int maxValue = (int) Math.ceil(mGraphData.getMaximumValue() / (double) multiplier);
      // Rounds the maximum up to a tidy even value. For 1234, the normalizer is 10^(int)log10(617)
      // = 100, giving 1300. For 7, the normalizer is 1, and 7 is odd, so it becomes 8.
      if (!overviewMode) {
        double normalizer = Math.pow(10.f, (int) Math.log10(.5 * maxValue));
        maxValue = (int) (Math.ceil(maxValue / normalizer) * normalizer);
        if (maxValue % yDivisions != 0) {
          maxValue++;
        }
      }
      float yScale = yAxisLength / maxValue;
      int yAxisMinimumSegmentCount = 2;
      // yDivisions comes out as maxValue (up to float rounding), so yScale is pixels per axis
      // unit.
      yDivisions = (int) Math.ceil(yAxisLength / yScale);
      yScale = yAxisLength / yDivisions;

      int minValue = (int) Math.floor(mGraphData.getMinimumValue() / (double) multiplier);
      // When the minimum is above half the axis, the axis starts at a rounded offset instead of
      // zero. For example, with 1300 divisions and a minimum of 900, the normalizer is 100 and the
      // offset is (9 - 1) * 100 = 800; 1300 - 800 = 500 is even, so the axis spans 500 units from
      // 800.
      if (minValue > .5 * yDivisions) {
        double normalizer = Math.pow(10.f, (int) Math.log10(minValue));
        minValue = (int) ((Math.floor(minValue / normalizer) - 1) * normalizer);
        if ((yDivisions - minValue) % yAxisMinimumSegmentCount != 0) {
          minValue--;
        }
        float minToSegmentCountRatio = yAxisLength / (float)(yDivisions - minValue);
        mYOffset = minValue * multiplier;
        yDivisions = (int) Math.ceil(yAxisLength / minToSegmentCountRatio);
        yScale = yAxisLength / yDivisions;
      } else {
        mYOffset = 0;
      }

      // Dividing by the multiplier turns pixels per axis unit into pixels per raw data unit, which
      // is what yFromValue uses.
      mYScale = yScale / multiplier;
      mMaxValue = multiplier * yDivisions;
      // In that example with no currency, mMidValue is 800 + 500 / 2 = 1050, which yFromValue
      // places at origin.y / 2, the midY used by getYAxisLabels.
      mMidValue = mYOffset + multiplier * yDivisions / yAxisMinimumSegmentCount;
    }

    mDataPoints = new Point[points.length];
    for (int i = 0; i < points.length; i++) {
      mDataPoints[i] = new Point(xFromBin(i), yFromValue(points[i].value));
    }
  }

  @NonNull
  public Point getOrigin() {
    return mOrigin;
  }

  @NonNull
  public YAxisLabel[] getYAxisLabels() {
    // Two labels are made: one at the top (y 0) and one in the middle. Their text is null in
    // overview mode or when every value is zero.
    float midY = (mViewHeight - mBottomMargin) / 2;
    boolean displayValueLabels = !mOverviewMode && mGraphData.getMaximumValue() != 0;
    return new YAxisLabel[]{
        new YAxisLabel(mMaxValue, 0.f, displayValueLabels),
        new YAxisLabel(mMidValue, midY, displayValueLabels),
    };
  }

  @NonNull
  public XAxisLabel[] getXAxisLabels() {
    int nBins = mGraphData.getPoints().length;
    XAxisLabel[] result;
    // Overview mode labels only the first and last bins, using the days-ago template filled with
    // 30 and the today string; this needs at least one point.
    if (mOverviewMode) {
      Localization l10n = Platform.getLocalization();
      result = new XAxisLabel[] {
          new XAxisLabel(mGraphData.getPoints()[0].date, xFromBin(0),
              String.format(l10n.getLocalizedDaysAgoTemplate(), 30)),
          new XAxisLabel(mGraphData.getPoints()[nBins - 1].date, xFromBin(nBins - 1),
              l10n.getLocalizedTodayString())
      };
    } else {
      // Spreads up to four labels evenly. For example, 12 bins give bins 0, round(3.67) = 4,
      // round(7.33) = 7 and 11. With one bin, 0f / 0 is NaN and Math.round returns 0; with no bins
      // the array is empty.
      int nLabels = nBins <= 4 ? nBins : nBins < 10 ? 3 : 4;
      result = new XAxisLabel[nLabels];
      for (int i = 0; i < nLabels; i++) {
        int bin = Math.round((float) i * (nBins - 1) / (nLabels - 1));
        Graphs.GraphPoint point = mGraphData.getPoints()[bin];
        result[i] = new XAxisLabel(point.date, xFromBin(bin));
      }
    }

    return result;
  }

  @NonNull
  public Point[] getDataPoints() {
    return mDataPoints;
  }

  public boolean shouldDrawDataPoints() {
    return mGraphData.getMaximumValue() > 0;
  }

  public float getBarWidth() {
    return Math.min(MAX_BAR_WIDTH, mXScale - BAR_GAP * mDisplayDensity);
  }

  private float yFromValue(int value) {
    return mOrigin.y - mYScale * (value - mYOffset);
  }

  public float xFromBin(int bin) {
    return mOrigin.x + mXScale * bin;
  }

  public int binFromX(float x) {
    // Inverse of xFromBin, rounded to the nearest bin and clamped. For example, origin.x 33,
    // xScale 10 and x 57 give round(2.4) = 2, and any x left of the origin gives 0.
    return Math.min(mGraphData.getPoints().length - 1, Math.max(0, Math.round((x - mOrigin.x) / mXScale)));
  }

  @NonNull
  public Graphs.GraphPoint graphPointFromX(float x) {
    return mGraphData.getPoints()[binFromX(x)];
  }

  @NonNull
  @ObjectiveCName("makeLocalizedPopupLabelWithDate:")
  public String makeLocalizedPopupDateLabel(@NonNull Date date) {
    // Week bins show a day-month range and quarter bins a month-year range, each ending at the bin
    // size's end date; any unlisted bin size throws AssertionError.
    switch (mGraphData.getBinSize()) {
      case DAY:
      case MONTH:
        return makeLocalizedDateLabel(date);
      case WEEK:
        return Platform.getLocalization().formatDayMonthRange(date, mGraphData.getBinSize().makeEndDate(date));
      case QUARTER:
        return Platform.getLocalization().formatMonthYearRange(date, mGraphData.getBinSize().makeEndDate(date));
      case YEAR:
        return sYearFormat.format(date);
    }
    throw new AssertionError("Unknown bin size");
  }

  @NonNull
  private String makeLocalizedDateLabel(@NonNull Date date) {
    if (mGraphData.getBinSize() == Graphs.GraphBinSize.DAY) {
      return isToday(date) ?
          Platform.getLocalization().getLocalizedTodayString() : sDayMonthFormat.format(date);
    } else {
      return sMonthYearFormat.format(date);
    }
  }

  @NonNull
  @ObjectiveCName("makeLocalizedLabelWithValue:")
  public String makeLocalizedValueLabel(long value) {
    Currency currency = mGraphData.getCurrency();
    return currency == null ?
        Platform.getLocalization().formatInteger(value) : Money.formatShort(value, currency);
  }

  private static boolean isToday(@NonNull Date date) {
    // True for any time at or after UTC midnight this morning, so future dates also count as
    // today.
    Calendar midnightUTC = DateUtils.getUTCMidnightThisMorning();
    return date.getTime() >= midnightUTC.getTimeInMillis();
  }

  public class XAxisLabel {
    private final Date date;

    private final Point tickStart;
    private final Point tickEnd;
    private final Point labelTopCenter;
    private final String localizedDateLabel;

    private XAxisLabel(@NonNull Date date, float x) {
      this(date, x, makeLocalizedDateLabel(date));
    }

    private XAxisLabel(@NonNull Date date, float x, @NonNull String label) {
      this.date = date;
      localizedDateLabel = label;
      // The tick starts on the x axis (origin.y) and extends down by the tick length, and the
      // label's top sits lower at the label offset, both scaled by density.
      tickStart = new Point(x, mViewHeight - mBottomMargin);
      tickEnd = new Point(x, mViewHeight - (mBottomMargin - mDisplayDensity * X_AXIS_TICK_LENGTH));
      labelTopCenter = new Point(x, mViewHeight - (mBottomMargin - mDisplayDensity * X_AXIS_LABEL_OFFSET));
    }

    @NonNull
    public Date getDate() {
      return date;
    }

    @NonNull
    public Point getTickStart() {
      return tickStart;
    }

    @NonNull
    public Point getTickEnd() {
      return tickEnd;
    }

    @NonNull
    public Point getLabelTopCenter() {
      return labelTopCenter;
    }

    @NonNull
    public String getLocalizedDateLabel() {
      return localizedDateLabel;
    }
  }

  public class YAxisLabel {
    private final float y;
    private final Point labelOrigin;
    private final String localizedLabel;

    private YAxisLabel(int value, float y, boolean showLabel) {
      this.y = y;
      labelOrigin = new Point(Y_AXIS_LABEL_LEFT_MARGIN, Y_AXIS_LABEL_OFFSET + y);
      localizedLabel = showLabel ? makeLocalizedValueLabel(value) : null;
    }

    @Nullable
    public String getLocalizedLabel() {
      return localizedLabel;
    }

    public float getY() {
      return y;
    }

    @NonNull
    public Point getLabelOrigin() {
      return labelOrigin;
    }
  }

  public static class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
      this.x = x;
      this.y = y;
    }

    public float getX() {
      return x;
    }

    public float getY() {
      return y;
    }
  }
}
