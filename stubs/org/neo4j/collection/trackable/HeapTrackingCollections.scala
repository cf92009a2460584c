// Stand-in for outside code: factories for collections that charge their heap to a memory tracker.
package org.neo4j.collection.trackable

import org.neo4j.memory.MemoryTracker

object HeapTrackingCollections {
  def newMap[K, V](memoryTracker: MemoryTracker): HeapTrackingUnifiedMap[K, V] =
    new HeapTrackingUnifiedMap[K, V](memoryTracker)

  def newArrayDeque[T](memoryTracker: MemoryTracker): HeapTrackingArrayDeque[T] =
    new HeapTrackingArrayDeque[T](memoryTracker)
}
