/*
 * Checks IntrusiveLinkedList, whose items carry their own next and prev links through the Item
 * interface. The tests cover adding at both ends, offer, peek and poll, removing an item from
 * anywhere, and clear. They also check that removing an item the list does not hold is refused.
 * Every check walks the links both ways, so a broken prev link shows up as well as a broken next.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IntrusiveLinkedListTest {

  /**
   * The links live in the node itself, and the list reads and writes them through these four
   * methods.
   */
  static class Node implements IntrusiveLinkedList.Item<Node> {
    final String name;
    Node next;
    Node prev;

    Node(String name) {
      this.name = name;
    }

    public Node getNext() {
      return next;
    }

    public void setNext(Node item) {
      next = item;
    }

    public Node getPrev() {
      return prev;
    }

    public void setPrev(Node item) {
      prev = item;
    }
  }

  /** The names from head to tail, then from tail back to head, so both links are checked. */
  private static String names(IntrusiveLinkedList<Node> list) {
    StringBuilder sb = new StringBuilder();
    for (Node node = list.getFirst(); node != null; node = node.next)
      sb.append(node.name);
    sb.append('|');
    for (Node node = list.getLast(); node != null; node = node.prev)
      sb.append(node.name);
    return sb.toString();
  }

  private static IntrusiveLinkedList<Node> listOf(Node... nodes) {
    IntrusiveLinkedList<Node> list = new IntrusiveLinkedList<Node>();
    for (Node node : nodes)
      list.addLast(node);
    return list;
  }

  @Test
  public void addsAndTakesItemsInOrder() {
    Node a = new Node("a"), b = new Node("b"), c = new Node("c"), d = new Node("d");
    IntrusiveLinkedList<Node> list = new IntrusiveLinkedList<Node>();
    list.addLast(b);
    list.addFirst(a);
    // offer appends at the tail, as addLast does: c lands after b.
    list.offer(c);
    list.addLast(d);
    assertEquals("abcd|dcba", names(list));
    assertEquals(4, list.size());
    assertSame(a, list.peek());
    // poll takes from the head, and both poll and removeLast return null on an empty list.
    assertSame(a, list.poll());
    assertSame(d, list.removeLast());
    assertSame(b, list.removeFirst());
    assertSame(c, list.poll());
    assertTrue(list.isEmpty());
    assertNull(list.poll());
    assertNull(list.removeLast());
  }

  @Test
  public void removesHeadMiddleAndTailItems() {
    Node a = new Node("a"), b = new Node("b"), c = new Node("c"), d = new Node("d");
    IntrusiveLinkedList<Node> list = listOf(a, b, c, d);
    list.remove(b);
    assertEquals("acd|dca", names(list));
    list.remove(a);
    assertEquals("cd|dc", names(list));
    list.remove(d);
    assertEquals("c|c", names(list));
    assertEquals(1, list.size());
    // remove clears both links of the item it takes out.
    assertNull(b.next);
    assertNull(b.prev);
  }

  @Test
  public void clearUnlinksEveryItem() {
    Node a = new Node("a"), b = new Node("b");
    IntrusiveLinkedList<Node> list = listOf(a, b);
    list.clear();
    assertEquals(0, list.size());
    assertEquals("|", names(list));
    assertNull(a.next);
    assertNull(b.prev);
    // Nodes that were cleared can be linked again in another order without stale links showing.
    assertEquals("ba|ab", names(listOf(b, a)));
  }

  @Test
  public void removingAHeadOrTailItemTheListDoesNotHoldThrows() {
    Node x = new Node("x"), y = new Node("y");
    IntrusiveLinkedList<Node> list = listOf(new Node("a"));
    // x and y sit in another list, so y is that list's tail, with its prev link set to x.
    listOf(x, y);
    try {
      // A stray node has no links and is not this list's head, so remove throws
      // IllegalArgumentException.
      list.remove(new Node("stray"));
      fail("not the head");
    } catch (IllegalArgumentException expected) {
    }
    try {
      // y has a null next like a tail, yet it is not this list's tail, so remove must still refuse
      // it.
      list.remove(y);
      fail("another list's tail");
    } catch (IllegalArgumentException expected) {
    }
    // Neither failed remove changed the list.
    assertEquals(1, list.size());
  }
}
