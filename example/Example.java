import mobi.torvarix.utils.ByteBuffer;

/**
 * Appends an int, a C string and a UTF-8 string to part 002's ByteBuffer, prints the hex dump and
 * reads the values back. Run from the root after the build, as the README says.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    ByteBuffer buffer = new ByteBuffer();
    buffer.appendInt(2026);
    buffer.appendCString("hello");
    buffer.appendUTF8String("caf\u00e9");

    // The values are removed below in the order they were appended, which is also their order in
    // the dump.
    System.out.println("dump:   " + buffer.getHexDump());
    System.out.println("int:    " + buffer.removeInt());
    System.out.println("C:      " + buffer.removeCString());
    System.out.println("UTF-8:  " + buffer.removeUTF8String());
  }
}
