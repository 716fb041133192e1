/*
 * Gives each calendar field several alias names. A count of the unit can be added to a Calendar,
 * or measured as the milliseconds that count spans starting now.
 */
package mobi.torvarix.utils;

import java.util.Calendar;

public enum TimeUnit {

  ms(Calendar.MILLISECOND),
  millisecond(Calendar.MILLISECOND),
  milliseconds(Calendar.MILLISECOND),

  second(Calendar.SECOND),
  seconds(Calendar.SECOND),
  sec(Calendar.SECOND),
  s(Calendar.SECOND),

  minute(Calendar.MINUTE),
  minutes(Calendar.MINUTE),
  min(Calendar.MINUTE),
  m(Calendar.MINUTE),

  /**
   * HOUR is the 12-hour field, but Calendar.add still moves by whole hours.
   */
  hour(Calendar.HOUR),
  hours(Calendar.HOUR),
  h(Calendar.HOUR),

  day(Calendar.DAY_OF_YEAR),
  days(Calendar.DAY_OF_YEAR),
  d(Calendar.DAY_OF_YEAR),

  week(Calendar.WEEK_OF_YEAR),
  weeks(Calendar.WEEK_OF_YEAR),
  w(Calendar.WEEK_OF_YEAR),

  month(Calendar.MONTH),
  monthes(Calendar.MONTH),
  mon(Calendar.MONTH),

  year(Calendar.YEAR),
  years(Calendar.YEAR),
  y(Calendar.YEAR);

  int calendarUnit;

  TimeUnit(int calUnit) {
    calendarUnit = calUnit;
  }

  public void add(int number, Calendar c) {
    c.add(calendarUnit, number);
  }

  /**
   * Adds the count to a Calendar set to now and returns the difference. One month gives 28 to 31
   * days depending on today, and a day across a daylight-saving change gives 23 or 25 hours.
   */
  public long milliseconds(int number) {
    Calendar c = Calendar.getInstance();
    long now = c.getTimeInMillis();
    c.add(calendarUnit, number);
    return c.getTimeInMillis() - now;
  }

}
