/*
 * Maps unit names, with several aliases each, to byte multipliers in powers of 1024, so an amount
 * in a unit can be turned into bytes.
 */
package mobi.torvarix.utils;

public enum StoreUnit {
  b( 1L ),
  bytes( 1L ),
  kb( 1024L ),
  kbyte( 1024L ),
  kbytes( 1024L ),
  kilobyte( 1024L ),
  kilobytes( 1024L ),
  mb( 1024 * 1024L ),
  mbyte( 1024 * 1024L ),
  mbytes( 1024 * 1024L ),
  megabyte( 1024 * 1024L ),
  megabytes( 1024 * 1024L ),
  gb( 1024 * 1024 * 1024L ),
  gbyte( 1024 * 1024 * 1024L ),
  gbytes( 1024 * 1024 * 1024L ),
  gigabyte( 1024 * 1024 * 1024L ),
  gigabytes( 1024 * 1024 * 1024L ),
  tb( 1024 * 1024 * 1024 * 1024L ),
  tbyte( 1024 * 1024 * 1024 * 1024L ),
  tbytes( 1024 * 1024 * 1024 * 1024L ),
  terabyte( 1024 * 1024 * 1024 * 1024L ),
  terabytes( 1024 * 1024 * 1024 * 1024L ),
  pb( 1024L * 1024 * 1024 * 1024 * 1024 ),
  pbyte( 1024L * 1024 * 1024 * 1024 * 1024 ),
  pbytes( 1024L * 1024 * 1024 * 1024 * 1024 ),
  petabyte( 1024L * 1024 * 1024 * 1024 * 1024 ),
  petabytes( 1024L * 1024 * 1024 * 1024 * 1024 );

  long multiplier;

  StoreUnit( long multiplier ) {
    this.multiplier = multiplier;
  }

  /**
   * amount is widened to long before multiplying, so mb.getBytes(3) gives 3145728 without int
   * overflow.
   */
  public long getBytes( int amount ) {
    return multiplier * amount;
  }

}
