// Stand-in for outside code: an array deque that charges its tracker per element and gives it all
// back on close.
package org.neo4j.collection.trackable

import org.neo4j.memory.HeapEstimator
import org.neo4j.memory.MemoryTracker

class HeapTrackingArrayDeque[T] private[trackable] (memoryTracker: MemoryTracker) {
  private val deque = new java.util.ArrayDeque[T]()
  private var charged = HeapTrackingArrayDeque.SHALLOW_SIZE
  memoryTracker.allocateHeap(charged)

  private def charge(bytes: Long): Unit = {
    memoryTracker.allocateHeap(bytes)
    charged += bytes
  }

  def addLast(element: T): Unit = {
    deque.addLast(element)
    charge(HeapTrackingArrayDeque.ELEMENT_SIZE)
  }

  /** Removes and returns the first element, or null when empty. */
  def pollFirst(): T = {
    if (!deque.isEmpty) charge(-HeapTrackingArrayDeque.ELEMENT_SIZE)
    deque.pollFirst()
  }

  def peekFirst(): T = deque.peekFirst()

  def isEmpty: Boolean = deque.isEmpty

  def size: Int = deque.size

  def close(): Unit = {
    deque.clear()
    memoryTracker.releaseHeap(charged)
    charged = 0L
  }
}

object HeapTrackingArrayDeque {
  private val SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(classOf[java.util.ArrayDeque[_]])
  // One reference slot, doubled for the spare capacity the backing array keeps as it grows.
  private val ELEMENT_SIZE = 8L
}
