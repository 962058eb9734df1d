package com.mivevex.artistapp.data;

import com.google.gson.annotations.SerializedName;
import com.mivevex.shared.util.BCLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class Graphs {

  public static final BCLog LOG = BCLog.DATA_LOG;

  public final SeriesGroup firstSeries = new SeriesGroup();
  public final SeriesGroup secondSeries = new SeriesGroup();
  public final SeriesGroup thirdSeries = new SeriesGroup();

  public static com.mivevex.shared.util.WeakObservable graphsObservable = new com.mivevex.shared.util.WeakObservable("graphs");

  static {
    FanFilter.filtersObservable.addObserver(new Observer() {
      @Override
      public void update(Observable o, Object arg) {
        if (arg instanceof String) {
          graphsObservable.notifyObservers(
            arg.toString().toUpperCase(Locale.US)
          );
        }
      }
    });
  }

  public boolean updateSeries(GsonSerialization serialization) {
    boolean changed = false;
    changed = firstSeries.updateSeries(serialization.getFirstSection()) | changed;
    changed = secondSeries.updateSeries(serialization.getSecondSection()) | changed;
    changed = thirdSeries.updateSeries(serialization.getThirdSection()) | changed;
    return changed;
  }

  public static class SeriesGroup {
    public GraphData data;
    public GraphData fixedLengthData;
    public GraphData stagingData;

    public final boolean updateSeries(GsonSerialization.Section section) {
      boolean changed = data == null;

      if (!changed) {
        int dataLen = data.points.length;
        int sectionLen = section.getPrimary().values.length;
        changed = dataLen != sectionLen;
      }

      if (!changed && data.points.length > 0) {
        Point oldPrim0 = data.points[0];
        int oldPrimN = data.points[data.points.length - 1].value;

        int updatePrimN = (int) section.getPrimary().values[section.getPrimary().values.length - 1];

        changed = !oldPrim0.date.equals(section.getPrimary().date) || oldPrimN != updatePrimN;
      }
      data = new GraphData(section.getPrimary());
      stagingData = new GraphData(section.getSecondary());
      fixedLengthData = new GraphData(data, 30);


      return changed;
    }

  }

  static public class Point {
    public final Date date;
    public final int value;

    public Point(Date date, int value) {
      this.date = date;
      this.value = value;
    }
  }

  static public class GraphData {
    public final Granularity granularity;
    public final Point[] points;
    public final Currency currency;
    public final int minValue;
    public final int maxValue;
    public final int total;

    // copy padded with zero points, or trimmed, to numPoints points
    public GraphData(GraphData data, int numPoints) {
      if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
        LOG.verbose("Copying", data, "with", data.points.length, "points for fixedLength =", numPoints);
      }

      granularity = data.granularity;
      currency = data.currency;

      int padLen = numPoints - data.points.length;
      GregorianCalendar calendar = null;

      if (padLen == 0) {
        points = data.points;
      } else if (padLen < 0) {
        points = Arrays.copyOfRange(data.points, data.points.length - numPoints, data.points.length);
      } else {
        points = new Point[numPoints];
        calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (data.points.length == 0) {
          LOG.info("Copy source has no data; using current time as 30-day origin");
          calendar.setTimeInMillis(new Date().getTime());
        } else {
          calendar.setTimeInMillis(data.points[data.points.length - 1].date.getTime());
        }
        calendar.add(granularity.calendarField, -numPoints);
      }

      int total = 0;
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;

      for (int i = 0; i < points.length; i++) {
        if (i < padLen) {
          points[i] = new Point(calendar.getTime(), 0);
          calendar.add(granularity.calendarField, granularity.calendarIncrement);
        } else if (padLen > 0) {
          points[i] = data.points[i - padLen];
        }
        if (points[i].value < min) {
          min = (int) points[i].value;
        }
        if (points[i].value > max) {
          max = (int) points[i].value;
        }
        total += (int) points[i].value;
      }
      this.minValue = min;
      this.maxValue = max;
      this.total = total;
    }

    @Override
    public String toString() {
      return "<GraphData "+(currency == null ? "" : currency.getCurrencyCode()+" ")+
        points.length+" "+granularity+">";
    }

    public GraphData(GsonSerialization.Payload section) {
      this.granularity = section.granularity != null ? section.granularity : Granularity.DAY;

      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
      calendar.setTimeInMillis(section.date.getTime());

      points = new Point[section.values.length];
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      int total = 0;
      for (int i = 0; i < points.length; i++) {
        if (section.values[i] < min) {
          min = (int) section.values[i];
        }
        if (section.values[i] > max) {
          max = (int) section.values[i];
        }
        total += (int) section.values[i];
        points[i] = new Point(calendar.getTime(), (int) section.values[i]);
        calendar.add(granularity.calendarField, granularity.calendarIncrement);
      }

      minValue = min;
      maxValue = max;
      this.total = total;

      currency = section.currency;
    }

  }

  static public class GsonSerialization {
    public static class Payload {
      public long values[];
      public Date date;
      public Granularity granularity;
      public Currency currency;
    }

    public static class Section {
      public Payload primary;
      public Payload secondary;

      public GsonSerialization.Payload getPrimary() {
        return primary;
      }
      public GsonSerialization.Payload getSecondary() {
        return secondary;
      }
    }
    public Section firstSection;
    public Section secondSection;
    public Section thirdSection;

    public Section getFirstSection() {
      return firstSection;
    }
    public Section getSecondSection() {
      return secondSection;
    }
    public Section getThirdSection() {
      return thirdSection;
    }

  }

  public enum Granularity {
    @SerializedName("day") DAY(Calendar.DAY_OF_MONTH, 1),
    @SerializedName("week") WEEK(Calendar.WEEK_OF_MONTH, 1),
    @SerializedName("month") MONTH(Calendar.MONTH, 1),
    @SerializedName("quarter") QUARTER(Calendar.MONTH, 3),
    @SerializedName("year") YEAR(Calendar.YEAR, 1);

    public final int calendarField;
    public final int calendarIncrement; // # of this field to add to move an existing date by one point

    Granularity(int field, int increment) {
      calendarField = field;
      calendarIncrement = increment;
    }

    public Date makeEndDate(Date start) {
      GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      calendar.setTime(start);
      calendar.add(calendarField, calendarIncrement);
      calendar.add(Calendar.MILLISECOND, -1);
      return calendar.getTime();
    }
  }
}
