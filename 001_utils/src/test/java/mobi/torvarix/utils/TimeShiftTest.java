/*
 * Checks that TimeShift moves a Date, a java.sql.Date and a Calendar by an amount of a TimeUnit,
 * forward or backward.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class TimeShiftTest {

  @Test
  public void shiftsDatesAndCalendars() {
    assertEquals(5 * 60000L, new TimeShift(TimeUnit.minutes, 5).shift(new Date(0)).getTime());

    java.sql.Date date = new java.sql.Date(10 * 86400000L);
    java.sql.Date shifted = new TimeShift(TimeUnit.d, -3).shift(date);
    // A java.sql.Date comes back as a new object, and the original keeps its 10 days.
    assertNotSame(date, shifted);
    assertEquals(10 * 86400000L, date.getTime());
    assertEquals(7 * 86400000L, shifted.getTime());

    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(0);
    // A Calendar is shifted in place: 0 minus 2 hours is -7,200,000 ms.
    new TimeShift(TimeUnit.h, -2).shift(cal);
    assertEquals(-2 * 3600000L, cal.getTimeInMillis());
  }
}
