/*
 * Maps several spellings of each size unit to a byte multiplier that is a power of 1024, and
 * getBytes multiplies a count by it.
 */
package mobi.torvarix.utils;

public enum StoreUnit {

  b(1),
  bytes(1),
  kb(1024),
  kbytes(1024),
  kilobytes(1024),
  mb(1024 * 1024),
  mbytes(1024 * 1024),
  megabytes(1024 * 1024),
  gb(1024 * 1024 * 1024),
  gbytes(1024 * 1024 * 1024),
  gigabytes(1024 * 1024 * 1024),
  /**
   * The cast must come before the multiplying, because 1024^4 overflows int. The values up to gb
   * (2^30) still fit.
   */
  tb((long) 1024 * 1024 * 1024 * 1024),
  tbytes((long) 1024 * 1024 * 1024 * 1024),
  terabytes((long) 1024 * 1024 * 1024 * 1024),
  pb((long) 1024 * 1024 * 1024 * 1024 * 1024),
  pbytes((long) 1024 * 1024 * 1024 * 1024 * 1024),
  petabytes((long) 1024 * 1024 * 1024 * 1024 * 1024);

  long multiplier;

  StoreUnit(long mult) {
    multiplier = mult;
  }

  public long getBytes(int count) {
    return multiplier * count;
  }

}
