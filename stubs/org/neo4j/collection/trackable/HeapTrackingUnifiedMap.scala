// Stand-in for outside code: a hash map that charges its tracker per entry and gives it all back
// on close.
package org.neo4j.collection.trackable

import org.neo4j.memory.HeapEstimator
import org.neo4j.memory.MemoryTracker

class HeapTrackingUnifiedMap[K, V] private[trackable] (memoryTracker: MemoryTracker) {
  private val map = new java.util.HashMap[K, V]()
  private var charged = HeapTrackingUnifiedMap.SHALLOW_SIZE
  memoryTracker.allocateHeap(charged)

  private def charge(bytes: Long): Unit = {
    memoryTracker.allocateHeap(bytes)
    charged += bytes
  }

  /** The value for `key`, or null (0 for a primitive value type) when there is none. */
  def get(key: K): V = map.get(key)

  def containsKey(key: K): Boolean = map.containsKey(key)

  // The size before and after tells whether an entry was added or removed, in one lookup.
  def put(key: K, value: V): V = {
    val sizeBefore = map.size
    val previous = map.put(key, value)
    if (map.size > sizeBefore) charge(HeapTrackingUnifiedMap.ENTRY_SIZE)
    previous
  }

  def remove(key: K): V = {
    val sizeBefore = map.size
    val previous = map.remove(key)
    if (map.size < sizeBefore) charge(-HeapTrackingUnifiedMap.ENTRY_SIZE)
    previous
  }

  def values(): java.util.Collection[V] = map.values()

  def close(): Unit = {
    map.clear()
    memoryTracker.releaseHeap(charged)
    charged = 0L
  }
}

object HeapTrackingUnifiedMap {
  private val SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(classOf[java.util.HashMap[_, _]])
  // A hash node (header, hash, key, value and next) plus its slot in the table.
  private val ENTRY_SIZE = 32L + 4L
}
