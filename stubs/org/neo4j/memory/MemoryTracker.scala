// Stand-in for outside code: the memory tracker the scheduler charges its heap to, and a counting
// tracker a caller can hand in and read back.
package org.neo4j.memory

trait MemoryTracker {
  def allocateHeap(bytes: Long): Unit

  def releaseHeap(bytes: Long): Unit
}

class CountingMemoryTracker extends MemoryTracker {
  private var heap = 0L

  /** Bytes allocated and not yet released. */
  def heapUsed: Long = heap

  override def allocateHeap(bytes: Long): Unit = heap += bytes

  override def releaseHeap(bytes: Long): Unit = heap -= bytes
}
