package org.neo4j.cypher.internal.runtime.interpreted.pipes

import org.neo4j.collection.trackable.HeapTrackingCollections
import org.neo4j.collection.trackable.HeapTrackingUnifiedMap
import org.neo4j.memory.MemoryTracker
import org.neo4j.values.AnyValue

/**
 * Batch table and dependency graph shared by the bitmask batch schedulers. Batch state is kept in
 * bitmasks with one bit per batch index:
 *  - active: from allocation until the caller completes the batch;
 *  - open: from allocation until the batch is dispatched, so rows may still join it;
 *  - ready: open, holding a row, and with no unfinished dependency.
 *
 * A batch runs only after every batch it depends on has completed. `raidLastWriter` remembers the
 * batch that last took each raid; the batch's sequence tells a live owner from an entry left by a
 * completed or reused slot.
 */
abstract class AbstractBitmaskBatchScheduler(
  batchSize: Int,
  raidsPerRow: Int,
  maxBatches: Int,
  memoryTracker: MemoryTracker,
) extends BatchScheduler {

  /** Number of longs in each bitmask. */
  protected final val ROW_WORDS: Int = (maxBatches + 63) >> 6

  protected final val activeBatchesMask = new Array[Long](ROW_WORDS)
  protected final val openBatchesMask = new Array[Long](ROW_WORDS)
  protected final val readyBatchesMask = new Array[Long](ROW_WORDS)

  protected final val batchFillCount = new Array[Int](maxBatches)

  /** Bumped each time a slot is allocated, so every use of a slot has a sequence of its own. */
  protected final val batchSequence = new Array[Long](maxBatches)

  /** raid -> `(sequence << 16) | (idx + 1)` of the batch that last took it; `get` gives 0 for none. */
  protected final val raidLastWriter: HeapTrackingUnifiedMap[AnyValue, Long] =
    HeapTrackingCollections.newMap[AnyValue, Long](memoryTracker)

  /** `raidLastWriter` values of the raids in `lastWriterScratchFor`, index by index. */
  protected final val lastWriterScratch = new Array[Long](raidsPerRow)
  protected var lastWriterScratchFor: Array[AnyValue] = null

  /** `dependents(d)` has the bit of every batch that waits for batch `d` to complete. */
  private val dependents = Array.ofDim[Long](maxBatches, ROW_WORDS)

  /** Number of unfinished batches each batch waits for. */
  private val pendingDeps = new Array[Int](maxBatches)

  /** Live owners collected by `resolveDependencies` and not yet linked. */
  private val reqDeps = new Array[Long](ROW_WORDS)

  /** Called when slot `idx` is taken by a new batch. */
  protected def onBatchAllocated(idx: Int): Unit

  /** Called when batch `idx` has completed, after its slot is freed. */
  protected def releaseBatchReservations(idx: Int): Unit

  /** Takes a free slot as an open batch, or returns -1 when all `maxBatches` are active. */
  protected def allocateNewBatch(): Int = {
    var w = 0
    while (w < ROW_WORDS) {
      val free = ~activeBatchesMask(w)
      if (free != 0L) {
        val idx = (w << 6) + java.lang.Long.numberOfTrailingZeros(free)
        if (idx >= maxBatches) return -1
        setBit(activeBatchesMask, idx)
        setBit(openBatchesMask, idx)
        batchSequence(idx) += 1L
        batchFillCount(idx) = 0
        onBatchAllocated(idx)
        return idx
      }
      w += 1
    }
    -1
  }

  /** The lowest open batch with room and no dependency, or -1. */
  protected def firstCleanOpenBatchWithRoom(): Int = {
    var idx = nextSetBit(openBatchesMask, 0)
    while (idx >= 0 && (batchFillCount(idx) >= batchSize || pendingDeps(idx) > 0)) {
      idx = nextSetBit(openBatchesMask, idx + 1)
    }
    idx
  }

  protected def isReady(idx: Int): Boolean = hasBit(readyBatchesMask, idx)

  /**
   * Counts a row placed in batch `idx`. `wasReady` is the readiness before the row was placed and
   * `addedDep` tells whether the row gave the batch a dependency.
   */
  protected def bumpFillCount(idx: Int, addedDep: Boolean, wasReady: Boolean): Unit = {
    batchFillCount(idx) += 1
    // A batch becomes ready with its first row when it waits for nothing.
    if (!wasReady && !addedDep && pendingDeps(idx) == 0) setBit(readyBatchesMask, idx)
  }

  /** Dispatches the lowest ready batch that holds `batchSize` rows, or returns -1. */
  protected def pollFilledReadyBatch(): Int = {
    var idx = nextSetBit(readyBatchesMask, 0)
    while (idx >= 0 && batchFillCount(idx) < batchSize) {
      idx = nextSetBit(readyBatchesMask, idx + 1)
    }
    if (idx >= 0) {
      clearBit(readyBatchesMask, idx)
      clearBit(openBatchesMask, idx)
    }
    idx
  }

  /**
   * Fills `lastWriterScratch` for `raids` and collects their live owners as the row's required
   * dependencies.
   */
  protected def resolveDependencies(raids: Array[AnyValue]): Unit = {
    lastWriterScratchFor = raids
    var i = 0
    while (i < raids.length) {
      val enc = raidLastWriter.get(raids(i))
      lastWriterScratch(i) = enc
      val idx = (enc & 0xFFFFL).toInt - 1
      if (idx != -1 && hasBit(activeBatchesMask, idx) && batchSequence(idx) == (enc >>> 16)) {
        setBit(reqDeps, idx)
      }
      i += 1
    }
  }

  /**
   * Picks the batch for a row whose dependencies were resolved: the lowest open owner with room
   * that no batch waits for, else a fresh batch; -1 when there is none. Edges only ever point into
   * the chosen batch, so a batch that nothing waits for cannot close a cycle.
   */
  protected def selectBatchByAffinity(): Int = {
    var idx = nextSetBit(reqDeps, 0)
    while (idx >= 0) {
      if (hasBit(openBatchesMask, idx) && batchFillCount(idx) < batchSize && nextSetBit(dependents(idx), 0) < 0) {
        return idx
      }
      idx = nextSetBit(reqDeps, idx + 1)
    }
    allocateNewBatch()
  }

  /**
   * Makes batch `idx` wait for every required dependency other than itself, then drops them.
   * Returns whether any edge was added; a ready batch that gains one stops being ready.
   */
  protected def linkDependencies(idx: Int, wasReady: Boolean): Boolean = {
    var added = false
    var dep = nextSetBit(reqDeps, 0)
    while (dep >= 0) {
      if (dep != idx && !hasBit(dependents(dep), idx)) {
        setBit(dependents(dep), idx)
        pendingDeps(idx) += 1
        added = true
      }
      dep = nextSetBit(reqDeps, dep + 1)
    }
    clearReqDeps()
    if (added && wasReady) clearBit(readyBatchesMask, idx)
    added
  }

  protected def clearReqDeps(): Unit = java.util.Arrays.fill(reqDeps, 0L)

  override def completeBatch(batchIdx: Int): Unit = {
    clearBit(activeBatchesMask, batchIdx)
    releaseBatchReservations(batchIdx)
    val waiting = dependents(batchIdx)
    var idx = nextSetBit(waiting, 0)
    while (idx >= 0) {
      pendingDeps(idx) -= 1
      if (pendingDeps(idx) == 0) setBit(readyBatchesMask, idx)
      idx = nextSetBit(waiting, idx + 1)
    }
    java.util.Arrays.fill(waiting, 0L)
  }

  override def close(): Unit = raidLastWriter.close()

  private def hasBit(mask: Array[Long], idx: Int): Boolean = (mask(idx >> 6) & (1L << idx)) != 0L

  private def setBit(mask: Array[Long], idx: Int): Unit = mask(idx >> 6) |= 1L << idx

  private def clearBit(mask: Array[Long], idx: Int): Unit = mask(idx >> 6) &= ~(1L << idx)

  /** The lowest index at or above `from` whose bit is set in `mask`, or -1. */
  private def nextSetBit(mask: Array[Long], from: Int): Int = {
    var w = from >> 6
    if (w >= ROW_WORDS) return -1
    // A long shift uses only the low 6 bits of `from`.
    var word = mask(w) & (-1L << from)
    while (word == 0L) {
      w += 1
      if (w == ROW_WORDS) return -1
      word = mask(w)
    }
    (w << 6) + java.lang.Long.numberOfTrailingZeros(word)
  }
}
