package org.neo4j.cypher.internal.runtime.interpreted.pipes

import org.neo4j.values.AnyValue

/**
 * Splits a stream of rows into batches whose inner transactions can run concurrently. Each row
 * carries its raids, the resources it writes; rows that share a raid never run at the same time.
 */
trait BatchScheduler {

  /**
   * Places a row. Returns the index (>= 0) of the batch it joined, `BACKPRESSURE` when it was
   * neither placed nor parked, or `encodeParked(slot)` when it waits in `slot` until
   * `ParkedRowSink.place(slot, batch)` is called for it.
   */
  def insertRow(rowRaids: Array[AnyValue]): Int

  /** Dispatches a ready batch and returns its index, or -1. With `force`, a batch that is not full may go. */
  def pollReadyBatch(force: Boolean): Int

  /** The caller reports that a dispatched batch has finished. Its slot becomes free. */
  def completeBatch(batchIdx: Int): Unit

  /** Re-admits parked rows into batches. With `force`, every parked row is placed if batches allow. */
  def admitParked(force: Boolean, sink: ParkedRowSink): Unit

  def parkingCapacity: Int

  def hasParkedRows: Boolean

  def close(): Unit
}

object BatchScheduler {

  /** `insertRow` result: no batch or parking slot is free; dispatch, complete or admit, then retry. */
  final val BACKPRESSURE = -1

  /** `insertRow` result for a row parked in `slot`; below `BACKPRESSURE`, so never a batch index. */
  def encodeParked(slot: Int): Int = -2 - slot

  /** The slot of a code returned by `encodeParked`. */
  def decodeParked(code: Int): Int = -2 - code
}
