/*
 * Tests the recording concurrent-transactions tracer against a settable clock, using `at` to fix
 * each event's timestamp. The tests check peaks, time-weighted averages and counts for one
 * operator, one tracer per operator id with merged snapshots, the NULL tracer that ignores
 * everything, start gaps that need a ready stamp, a queue integral closed at snapshot time, and
 * how raw profiles merge.
 */
package org.neo4j.cypher.internal.runtime.interpreted.pipes

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.neo4j.cypher.internal.util.attribution.Id

import java.util.function.LongSupplier

class ConcurrentTransactionsTracerTest {

  private var now = 0L
  private val clock: LongSupplier = () => now

  /**
   * `event` is by-name, so it runs only after `now` holds the new time.
   */
  private def at[T](time: Long)(event: => T): T = {
    now = time
    event
  }

  @Test
  def tracingOneOperatorGivesPeaksAveragesAndCounts(): Unit = {
    val tracer = new RecordingConcurrentTransactionsTracer(clock)
    val (a, b) = (new TransactionBatch, new TransactionBatch)
    tracer.onProducerInit(4)
    at(10)(tracer.onProducerBatchReady(a))
    at(20)(tracer.onProducerBatchReady(b))
    at(30)(tracer.onWorkerBatchStarted(a))
    at(60)(tracer.onWorkerBatchStarted(b))
    tracer.onWorkerInnerTransactionStarted()
    tracer.onWorkerInnerTransactionCommitted()
    tracer.onProducerBatchRetried(b)
    at(70)(tracer.onWorkerBatchFinished(a))
    at(110)(tracer.onWorkerBatchFinished(b))

    val profile = tracer.snapshot()
    // Both batches run together between 60 and 70.
    assertEquals(2L, profile.peakConcurrency)
    // 40 + 50 ns of worker time over the span 30..110.
    assertEquals(90.0 / 80, profile.avgConcurrency, 1e-9)
    // Both batches are queued between 20 and 30.
    assertEquals(2L, profile.peakQueuedBatches)
    // Depth 1 over 10..20, 2 over 20..30, 1 over 30..60: 60 ns over the span 10..110.
    assertEquals(60.0 / 100, profile.avgQueuedBatches, 1e-9)
    // Queue waits of 20 and 40 ns.
    assertEquals(40L, profile.peakStartGapNanos)
    // The mean of the waits 30 - 10 = 20 and 60 - 20 = 40.
    assertEquals(30.0, profile.avgStartGapNanos, 1e-9)
    assertEquals(4L, profile.concurrencyLimit)
    assertEquals(2L, profile.batchesQueued)
    assertEquals(2L, profile.batchesStarted)
    // The transaction counts come from their own events, not from the two batches.
    assertEquals(1L, profile.innerTransactionsStarted)
    assertEquals(1L, profile.innerTransactionsCommitted)
    // One retry is counted for b, even though b has already started.
    assertEquals(1L, profile.retries)
  }

  @Test
  def registryGivesOneTracerPerOperatorAndMergesTheirSnapshots(): Unit = {
    val tracers = new RecordingQueryTracers(clock)
    // No operator has a tracer yet, so there is nothing to aggregate.
    assertNull(tracers.aggregateSnapshot())

    val first = tracers.concurrentTransactions(Id(1))
    // The same id gives back the same tracer.
    assertSame(first, tracers.concurrentTransactions(Id(1)))
    val second = tracers.concurrentTransactions(Id(2))
    first.onProducerInit(2)
    second.onProducerInit(8)
    at(10)(first.onProducerBatchReady(new TransactionBatch))
    at(20)(second.onProducerBatchReady(new TransactionBatch))

    val profile = tracers.aggregateSnapshot()
    // 8 rather than 2 + 8, so limits merge by maximum.
    assertEquals(8L, profile.concurrencyLimit)
    assertEquals(2L, profile.batchesQueued)
    // Each tracer peaks at 1 queued batch on its own, and the merge takes the larger peak instead
    // of adding overlapping queues.
    assertEquals(1L, profile.peakQueuedBatches)
  }

  @Test
  def tracingOffIgnoresEveryEvent(): Unit = {
    val tracer = QueryTracers.NULL.concurrentTransactions(Id(1))
    assertSame(ConcurrentTransactionsTracer.NULL, tracer)
    val batch = new TransactionBatch
    tracer.onProducerInit(4)
    tracer.onProducerBatchReady(batch)
    tracer.onWorkerBatchStarted(batch)
    tracer.onWorkerBatchFinished(batch)
    // A disabled tracer leaves the batches unstamped.
    assertEquals(0L, batch.readyNanos)
    assertEquals(0L, batch.startNanos)
    assertNull(tracer.snapshot())
    assertNull(QueryTracers.NULL.aggregateSnapshot())
  }

  @Test
  def startGapNeedsAReadyStampAndASecondFinishAddsNoWorkerTime(): Unit = {
    val tracer = new RecordingConcurrentTransactionsTracer(clock)
    val unstamped = new TransactionBatch
    at(100)(tracer.onWorkerBatchStarted(unstamped))
    at(130)(tracer.onWorkerBatchFinished(unstamped))
    at(200)(tracer.onWorkerBatchFinished(unstamped))

    val raw = tracer.raw
    // `readyNanos` is still 0, so there is no wait to measure.
    assertEquals(0L, raw.startGapSamples)
    assertEquals(0L, raw.peakStartGapNanos)
    // Only 100..130 counts; the finish at 200 adds no time but still moves the last end to 200.
    assertEquals(30L, raw.totalWorkerNanos)
    assertEquals(200L, raw.lastEndNanos)
  }

  @Test
  def snapshotClosesTheQueueIntegralUpToNow(): Unit = {
    val tracer = new RecordingConcurrentTransactionsTracer(clock)
    at(10)(tracer.onProducerBatchReady(new TransactionBatch))
    at(20)(tracer.onProducerBatchReady(new TransactionBatch))
    // Depth 1 over 10..20, then 2 over 20..50.
    assertEquals(70L, at(50)(tracer.raw).queuedIntegralNanos)
    // `now` is still 50, so the span is 10..50 = 40.
    assertEquals(70.0 / 40, tracer.snapshot().avgQueuedBatches, 1e-9)
  }

  @Test
  def mergeTakesMaxOfPeaksSumOfCountsAndSmallestNonZeroStart(): Unit = {
    val idle = new RecordingConcurrentTransactionsTracer(clock)
    val early = new RecordingConcurrentTransactionsTracer(clock)
    val late = new RecordingConcurrentTransactionsTracer(clock)
    val batches = Array.fill(3)(new TransactionBatch)
    at(10)(early.onProducerBatchReady(batches(0)))
    at(20)(late.onProducerBatchReady(batches(1)))
    at(30)(late.onProducerBatchReady(batches(2)))
    at(40)(late.onWorkerBatchStarted(batches(1)))
    at(50)(early.onWorkerBatchStarted(batches(0)))

    // The idle tracer's zero stamps must not pull the first-ready or first-start times down to 0.
    val merged = late.raw.merge(idle.raw).merge(early.raw)
    assertEquals(10L, merged.firstReadyNanos)
    assertEquals(40L, merged.firstStartNanos)
    assertEquals(1L, merged.peakConcurrency)
    // The gaps are 40 - 20 = 20 for late and 50 - 10 = 40 for early.
    assertEquals(2L, merged.peakQueuedBatches)
    assertEquals(3L, merged.batchesQueued)
    assertEquals(2L, merged.batchesStarted)
    assertEquals(2L, merged.startGapSamples)
    assertEquals(40L, merged.peakStartGapNanos)
    assertEquals(60L, merged.totalStartGapNanos)
  }
}
