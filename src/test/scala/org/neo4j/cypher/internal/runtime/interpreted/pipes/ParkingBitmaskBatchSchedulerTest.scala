/*
 * Drives ParkingBitmaskBatchScheduler through insertRow, pollReadyBatch, completeBatch and
 * admitParked, with LongValue raids and a sink that records each (slot, batch) placement in order.
 * Two helpers build the common setup: a dispatched batch that owns raid 1, and an open batch
 * forced to wait for it. The tests cover batch choice, parking and re-admission, forced dispatch,
 * forced placement without cycles, memory release, parking budget derivation, duplicate raids,
 * FIFO parking, strikes, hot-queue draining and forced-poll order.
 */
package org.neo4j.cypher.internal.runtime.interpreted.pipes

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.neo4j.cypher.internal.runtime.interpreted.pipes.BatchScheduler.BACKPRESSURE
import org.neo4j.cypher.internal.runtime.interpreted.pipes.BatchScheduler.encodeParked
import org.neo4j.memory.CountingMemoryTracker
import org.neo4j.values.AnyValue
import org.neo4j.values.LongValue

import scala.collection.mutable.ArrayBuffer

class ParkingBitmaskBatchSchedulerTest {

  private val memoryTracker = new CountingMemoryTracker
  private val placed = ArrayBuffer.empty[(Int, Int)]
  /**
   * Shared by the helpers and the assertions; JUnit's default lifecycle gives each test a fresh
   * instance, so it starts empty every time.
   */
  private val sink: ParkedRowSink = (slot, batchIdx) => placed += ((slot, batchIdx))

  private def scheduler(
    batchSize: Int,
    maxBatches: Int = 8,
    parkingBudget: Int = 8,
    strikeLimit: Int = ParkingBitmaskBatchScheduler.DEFAULT_STRIKE_LIMIT,
    hotQueueCap: Int = 0
  ) = new ParkingBitmaskBatchScheduler(batchSize, 4, maxBatches, parkingBudget, memoryTracker, strikeLimit, hotQueueCap)

  private def row(raids: Long*): Array[AnyValue] = raids.map(LongValue(_): AnyValue).toArray

  /** Places a row in a batch of its own and dispatches it, so the batch runs and owns the raids. */
  private def running(s: ParkingBitmaskBatchScheduler, raids: Long*): Int = {
    val idx = s.insertRow(row(raids: _*))
    // The row is alone and not full, so only a forced poll dispatches it, and the poll must return
    // the batch the row joined.
    assertEquals(idx, s.pollReadyBatch(true))
    idx
  }

  /** Parks a row on raid 1 of a running batch and force-places it: the new batch waits for the running one. */
  private def waitingBatch(s: ParkingBitmaskBatchScheduler): (Int, Int) = {
    val owner = running(s, 1)
    // Raid 1 is owned by a running batch, so this row parks.
    s.insertRow(row(1))
    s.admitParked(true, sink)
    (owner, placed.last._2)
  }

  @Test
  def zeroEdgePlacementJoinsOwnerElseCleanBatchElseFreshBatch(): Unit = {
    val s = scheduler(batchSize = 2, maxBatches = 3)
    val (_, waiting) = waitingBatch(s)
    assertEquals(1, waiting)
    // A batch that waits for another is not clean, so a row without owners opens a fresh batch.
    assertEquals(2, s.insertRow(row(2)))
    assertEquals(1, s.insertRow(row(1)))
    assertEquals(2, s.insertRow(row(3)))
    // Batch 0 runs, and batches 1 and 2 each hold two rows, so with all 3 slots in use the row is
    // refused rather than parked.
    assertEquals(BACKPRESSURE, s.insertRow(row(4)))
    assertEquals(0, s.parkedCount)
  }

  @Test
  def conflictingRowParksAndIsReadmittedWhenItsOwnerCompletes(): Unit = {
    val s = scheduler(batchSize = 2)
    val owner = running(s, 1)
    val code = s.insertRow(row(1))
    // Parked codes sit below BACKPRESSURE, and the first row takes slot 0.
    assertTrue(code < BACKPRESSURE)
    assertEquals(0, BatchScheduler.decodeParked(code))
    assertTrue(s.hasParkedRows)

    s.admitParked(false, sink)
    // Nothing is placed while the owner still runs.
    assertTrue(placed.isEmpty)
    s.completeBatch(owner)
    s.admitParked(false, sink)
    assertEquals(Seq((0, 0)), placed)
    assertFalse(s.hasParkedRows)
    // The scheduler counted one re-admission check across the two admitParked calls.
    assertEquals(1, s.reAdmissionChecks)
  }

  @Test
  def dispatchGivesFullReadyBatchesAndForceClosesOthers(): Unit = {
    val s = scheduler(batchSize = 2)
    s.insertRow(row(1))
    s.insertRow(row(2))
    s.insertRow(row(3))
    // Rows 1 and 2 fill batch 0 and row 3 opens batch 1, so only batch 0 is full.
    assertEquals(0, s.pollReadyBatch(false))
    assertEquals(-1, s.pollReadyBatch(false))
    assertEquals(1, s.pollReadyBatch(true))
    assertEquals(-1, s.pollReadyBatch(true))
    // The forced batch is closed: a row on its raid now parks.
    assertTrue(s.insertRow(row(3)) < BACKPRESSURE)
  }

  @Test
  def endOfInputPlacesEveryParkedRowWithDependencyEdges(): Unit = {
    val s = scheduler(batchSize = 4)
    val owner = running(s, 1)
    val open = s.insertRow(row(2))
    s.insertRow(row(1, 2))
    s.insertRow(row(1))
    // Both rows need raid 1, which the running batch holds.
    assertEquals(2, s.parkedCount)

    s.admitParked(true, sink)
    // Both rows join the open batch, which now waits for the running one.
    assertEquals(Seq((0, open), (1, open)), placed)
    assertFalse(s.hasParkedRows)
    // The open batch now depends on the owner, so even a forced poll finds nothing.
    assertEquals(-1, s.pollReadyBatch(true))
    s.completeBatch(owner)
    assertEquals(open, s.pollReadyBatch(true))
  }

  @Test
  def forcePlacementNeverFormsADependencyCycle(): Unit = {
    val s = scheduler(batchSize = 2)
    val (owner, waiting) = waitingBatch(s)
    val other = s.insertRow(row(2, 3))
    // Raids of two open batches: forced, the row fills `waiting`, which now also waits for `other`.
    s.insertRow(row(1, 2))
    s.admitParked(true, sink)
    // Joining `other` would make it wait for `waiting`, its own dependent.
    s.insertRow(row(1, 3))
    s.admitParked(true, sink)
    val fresh = placed.last._2

    s.completeBatch(owner)
    val ran = ArrayBuffer.empty[Int]
    var idx = s.pollReadyBatch(true)
    while (idx >= 0) {
      ran += idx
      s.completeBatch(idx)
      idx = s.pollReadyBatch(true)
    }
    // `other` depends on nothing, `waiting` needs `owner` and `other`, and `fresh` needs both of
    // those.
    assertEquals(Seq(other, waiting, fresh), ran)
  }

  @Test
  def closeGivesBackAllMemoryWithRowsStillParked(): Unit = {
    val s = scheduler(batchSize = 1)
    running(s, 1)
    s.insertRow(row(1, 2))
    s.insertRow(row(2))
    s.insertRow(row(3))
    // The parked rows and the scheduler's tracked collections hold charged heap.
    assertTrue(memoryTracker.heapUsed > 0L)
    s.close()
    assertEquals(0L, memoryTracker.heapUsed)
  }

  @Test
  def parkingBudgetIsConfiguredOrDerivedFlooredAndCapped(): Unit = {
    // A positive budget is used as given.
    assertEquals(10, ParkingBitmaskBatchScheduler.effectiveParkingBudget(10, 256, 100))
    // 256 × 100 = 6400.
    assertEquals(6400, ParkingBitmaskBatchScheduler.effectiveParkingBudget(0, 256, 100))
    // 2 × 10 = 20 is raised to the floor of 64.
    assertEquals(64, ParkingBitmaskBatchScheduler.effectiveParkingBudget(-1, 2, 10))
    assertEquals(
      ParkingBitmaskBatchScheduler.MAX_DERIVED_PARKING_BUDGET,
      ParkingBitmaskBatchScheduler.effectiveParkingBudget(0, 65535, 100_000)
    )
  }

  @Test
  def duplicateRaidsInARowCountOnce(): Unit = {
    val s = scheduler(batchSize = 2)
    val owner = running(s, 1)
    // More raids than the 4 per row, but only one distinct.
    assertEquals(encodeParked(0), s.insertRow(row(1, 1, 1, 1, 1)))
    s.completeBatch(owner)
    s.admitParked(false, sink)
    assertEquals(Seq((0, 0)), placed)
    assertEquals(0, s.parkedCount)
  }

  @Test
  def newRowParksBehindRowsParkedOnItsRaidsAndTheBudgetGivesBackpressure(): Unit = {
    val s = scheduler(batchSize = 2, parkingBudget = 2)
    val owner = running(s, 1)
    s.insertRow(row(1))
    s.completeBatch(owner)
    // Raid 1 is free now, but a row is parked on it.
    assertEquals(encodeParked(1), s.insertRow(row(1)))
    // With a budget of 2, both slots are in use.
    assertEquals(BACKPRESSURE, s.insertRow(row(1)))
    assertEquals(2, s.parkedPeak)

    s.admitParked(false, sink)
    // Both rows go to batch 0, the freed and reused slot, which has room for 2.
    assertEquals(Seq((0, 0), (1, 0)), placed)
  }

  @Test
  def blockedRowTakesOneStrikePerWakeEpochAndIsForcePlacedAtTheLimit(): Unit = {
    val s = scheduler(batchSize = 1, strikeLimit = 2)
    val first = running(s, 1, 2)
    val second = running(s, 3)
    // Forced admission places this row in batch `third`, which waits for `second`.
    s.insertRow(row(3))
    s.admitParked(true, sink)
    val third = placed.last._2
    s.insertRow(row(1, 2, 3))

    // One completion wakes raids 1 and 2: one epoch, one strike.
    s.completeBatch(first)
    s.admitParked(false, sink)
    // Raid 3 is still held, so the row stays parked with one strike.
    assertEquals(1, s.parkedCount)
    assertEquals(0L, s.strikeouts)

    s.completeBatch(second)
    s.admitParked(false, sink)
    assertEquals(0, s.parkedCount)
    // The second wake leaves the row blocked by `third` and gives it its second strike, which
    // reaches the limit.
    assertEquals(1L, s.strikeouts)
    // The earlier forced admission plus this strikeout.
    assertEquals(2L, s.forcePlacedRows)
    val forced = placed.last._2
    assertEquals(third, s.pollReadyBatch(true))
    assertEquals(-1, s.pollReadyBatch(true))
    s.completeBatch(third)
    // The forced row's batch waits for `third` and is dispatched only after `third` completes.
    assertEquals(forced, s.pollReadyBatch(true))
  }

  @Test
  def hotQueueIsDrainedFromTheFifoHeadUntilUnderTheCap(): Unit = {
    val s = scheduler(batchSize = 1, hotQueueCap = 1)
    running(s, 1)
    s.insertRow(row(1))
    s.insertRow(row(1))
    s.admitParked(false, sink)
    // Two rows parked on raid 1 exceed the cap of 1, so the head row in slot 0 goes to batch 1
    // while its owner still runs.
    assertEquals(Seq((0, 1)), placed)
    assertEquals(1L, s.hotDrainedRows)
    assertEquals(1, s.parkedCount)
  }

  @Test
  def forcedPollTakesTheFullestReadyBatchAndBreaksTiesTowardTheLowestIndex(): Unit =
    for ((rows, expected) <- Seq(1 -> 1, 2 -> 2)) {
      val s = scheduler(batchSize = 4)
      val (owner, _) = waitingBatch(s)
      // The waiting batch is not clean, so these rows open batch 2: one row ties with the waiting
      // batch's single row, and two rows beat it.
      for (raid <- 2 until 2 + rows) assertEquals(2, s.insertRow(row(raid)))
      s.completeBatch(owner)
      assertEquals(expected, s.pollReadyBatch(true))
      assertEquals(3 - expected, s.pollReadyBatch(true))
    }
}
