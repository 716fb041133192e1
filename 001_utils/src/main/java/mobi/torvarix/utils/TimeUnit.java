/*
 * Maps several spellings of each time unit to one Calendar field, so valueOf can parse names such
 * as "min" or "d", and add passes the amount to Calendar.add.
 */
package mobi.torvarix.utils;

import java.util.Calendar;

public enum TimeUnit {
  second(Calendar.SECOND),seconds(Calendar.SECOND),sec(Calendar.SECOND),s(Calendar.SECOND),
  minute(Calendar.MINUTE),minutes(Calendar.MINUTE),min(Calendar.MINUTE),m(Calendar.MINUTE),
  hour(Calendar.HOUR),hours(Calendar.HOUR),h(Calendar.HOUR),
  day(Calendar.DAY_OF_YEAR),days(Calendar.DAY_OF_YEAR),d(Calendar.DAY_OF_YEAR),
  week(Calendar.WEEK_OF_YEAR),weeks(Calendar.WEEK_OF_YEAR),w(Calendar.WEEK_OF_YEAR),
  month(Calendar.MONTH),monthes(Calendar.MONTH),mon(Calendar.MONTH),
  year(Calendar.YEAR),years(Calendar.YEAR),y(Calendar.YEAR),
  ;
  int calendarUnit;

  TimeUnit(int calendarUnit){
    this.calendarUnit=calendarUnit;
  }

  public void add(int amount,Calendar cal) {
    // Negative amounts move backwards, and Calendar carries any overflow into the larger fields.
    cal.add(calendarUnit,amount);
  }
}
