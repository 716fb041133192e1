/*
 * Keeps a doubly linked list whose elements carry their own prev and next links through Item, so
 * no node objects are allocated and removing a known element takes constant time. head, tail and
 * size are updated together by the add and remove methods. peek, poll and offer give
 * first-in-first-out queue use on top of removeFirst and addLast.
 */
package mobi.torvarix.utils;

public class IntrusiveLinkedList<T extends IntrusiveLinkedList.Item> {

  public static interface Item<T> {
      Item getNext();
      void setNext(T item);
      Item getPrev();
      void setPrev(T item);
  }

  T head=null;
  T tail=null;
  int size = 0;

  public boolean isEmpty() {
    return head == null;
  }

  public int size() {
    return size;
  }

  /**
   * The item's links are overwritten, so it must not already be in a list.
   */
  public void addFirst(T item) {
    if(head==null) {
      tail = item;
      head = item;
      item.setNext(null);
      item.setPrev(null);
    } else {
      item.setPrev(null);
      item.setNext(head);
      head.setPrev(item);
      head = item;
    }
    size++;
  }

  public void addLast(T item) {
    if (head == null) {
      tail = item;
      head = item;
      item.setNext(null);
      item.setPrev(null);
    } else {
      item.setPrev(tail);
      item.setNext(null);
      tail.setNext(item);
      tail = item;
    }
    size++;
  }

  public T getFirst() {
    return head;
  }

  public T removeFirst() {
    if (head == null) return null;
    T item = head;
    remove(item);
    return item;
  }

  public T getLast() {
    return tail;
  }

  public T removeLast() {
    if (tail == null) return null;
    T item = tail;
    remove(item);
    return item;
  }

  /**
   * An item with no prev must be head and one with no next must be tail, else
   * IllegalArgumentException is thrown; the removed item leaves with both links null.
   */
  public void remove(T item) {
    if (item.getPrev() == null) {
      if (head != item)
        throw new IllegalArgumentException("Call to remove head item from list that not contains it");
      head = (T)head.getNext();
      if (head == null) {
        tail = null;
      } else {
        head.setPrev(null);
      }
      item.setNext(null);
    } else if (item.getNext() == null) {
      if (tail != item)
        throw new IllegalArgumentException("Call to remove tail item from list that not contains it");
      tail = (T)tail.getPrev();
      if (tail == null) {
        head = null;
      } else {
        tail.setNext(null);
      }
      item.setPrev(null);
    } else {
      item.getPrev().setNext(item.getNext());
      item.getNext().setPrev(item.getPrev());
      item.setNext(null);
      item.setPrev(null);
    }
    size--;
  }

  /**
   * Unlinks every element so each can later be added to another list.
   */
  public void clear() {
    T current = head;
    while (current != null) {
      T tmp = (T)current.getNext();
      current.setNext(null);
      current.setPrev(null);
      current = tmp;
    }
    tail = null;
    head = null;
    size = 0;
  }

  public T peek() {
    return getFirst();
  }

  public T poll() {
    return removeFirst();
  }

  public void offer(T item) {
    addLast(item);
  }
}
