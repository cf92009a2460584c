package org.neo4j.cypher.internal.runtime.interpreted.pipes

/** Receives parked rows as the scheduler re-admits them. */
trait ParkedRowSink {

  /** The row parked in `slot` now belongs to batch `batchIdx`; the slot is free again. */
  def place(slot: Int, batchIdx: Int): Unit
}
