/*
 * Pairs a TimeUnit with an amount and applies the shift through TimeUnit.add. The Date overloads
 * work on a fresh default-zone Calendar and return new objects without changing the argument.
 */
package mobi.torvarix.utils;

import java.util.Calendar;
import java.util.Date;

public class TimeShift {
  TimeUnit unit;
  int amount;

  public TimeShift(TimeUnit unit, int amount) {
    this.unit = unit;
    this.amount = amount;
  }

  public void shift(Calendar cal) {
    unit.add(amount, cal);
  }

  public Date shift(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    unit.add(amount, cal);
    return cal.getTime();
  }

  public java.sql.Date shift(java.sql.Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    unit.add(amount, cal);
    return new java.sql.Date(cal.getTimeInMillis());
  }

  /**
   * The result is measured from the current moment, so it can vary for months, years or days that
   * cross a clock change.
   */
  public long getMilliseconds() {
    return unit.milliseconds(amount);
  }

  public TimeUnit getUnit() {
    return unit;
  }

  public int getAmount() {
    return amount;
  }
}
