/*
 * Encodes a T onto a ByteBuffer and decodes one back from it.
 */
package mobi.torvarix.utils;

public interface Serializer<T> {
  public void encode(ByteBuffer buffer, T value) throws Exception;
  public T decode(ByteBuffer buffer) throws Exception;
}
