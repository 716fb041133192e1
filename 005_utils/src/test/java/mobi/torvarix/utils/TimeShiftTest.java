/*
 * Checks that a two-minute TimeShift measures 120000 ms and adds that to a date, and that TimeUnit
 * accepts negative amounts.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class TimeShiftTest {

  @Test
  public void shiftsAndMeasuresFixedLengthUnits() {
    TimeShift shift = new TimeShift(TimeUnit.minutes, 2);
    assertEquals(120000L, shift.getMilliseconds());
    assertEquals(1000L + 120000L, shift.shift(new Date(1000)).getTime());
    assertEquals(-3000L, TimeUnit.seconds.milliseconds(-3));
  }
}
