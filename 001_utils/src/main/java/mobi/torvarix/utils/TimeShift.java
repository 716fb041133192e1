/*
 * Pairs a TimeUnit with a signed amount and applies it to Calendar, Date or java.sql.Date values
 * through calendar arithmetic in the default time zone.
 */
package mobi.torvarix.utils;

import java.util.Calendar;
import java.util.Date;

public class TimeShift {
  TimeUnit unit;
  int amount;

  public TimeShift(TimeUnit unit, int amount) {
    this.unit=unit;
    this.amount=amount;
  }

  public void shift(Calendar cal) {
    unit.add(amount,cal);
  }

  public Date shift(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    unit.add(amount,cal);
    return cal.getTime();
  }
  public java.sql.Date shift(java.sql.Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    unit.add(amount,cal);
    return new java.sql.Date(cal.getTimeInMillis());
  }

  public long getMilliseconds() {
    Calendar cal = Calendar.getInstance();
    long tm = cal.getTimeInMillis();
    unit.add(amount,cal);
    // The length is measured from the current moment, so a month shift returns different
    // millisecond counts depending on today's month.
    return cal.getTimeInMillis()-tm;
  }


  public TimeUnit getUnit() {
    return unit;
  }

  public int getAmount() {
    return amount;
  }
}
