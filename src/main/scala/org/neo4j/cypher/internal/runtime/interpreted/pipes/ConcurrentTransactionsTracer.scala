package org.neo4j.cypher.internal.runtime.interpreted.pipes

import org.neo4j.cypher.internal.util.attribution.Id
import org.neo4j.cypher.result.ConcurrentTransactionsProfile

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Function
import java.util.function.LongSupplier

/**
 * Hooks for recording concurrency and queueing behaviour of a single CONCURRENT TRANSACTIONS
 * operator. Tracers are handed out by [[QueryTracers]], one per operator id.
 *
 * There are two callers:
 *  - the producer fires events for operator init, batch creation and retry;
 *  - the worker tasks fire batch start / inner transaction started / committed / batch finish events.
 *
 * Producer and worker callbacks may run concurrently, so implementations must be thread-safe.
 */
trait ConcurrentTransactionsTracer {

  /** Producer: operator just opened with this concurrency cap. */
  def onProducerInit(concurrencyLimit: Long): Unit

  /** Producer: a new batch was just added to the queue. */
  def onProducerBatchReady(batch: TransactionBatch): Unit

  /** Worker: the batch's task has started executing. */
  def onWorkerBatchStarted(batch: TransactionBatch): Unit

  /** Worker: an inner transaction is about to be opened. */
  def onWorkerInnerTransactionStarted(): Unit

  /** Worker: an inner transaction has been committed. */
  def onWorkerInnerTransactionCommitted(): Unit

  /** Worker: the batch's task has finished executing. */
  def onWorkerBatchFinished(batch: TransactionBatch): Unit

  /** Producer: a previously generated batch is about to be re-submitted. */
  def onProducerBatchRetried(batch: TransactionBatch): Unit

  /** Build a snapshot of the current counters. Safe to call multiple times. */
  def snapshot(): ConcurrentTransactionsProfile
}

object ConcurrentTransactionsTracer {
  val NULL: ConcurrentTransactionsTracer = new ConcurrentTransactionsTracer {
    override def onProducerInit(concurrencyLimit: Long): Unit = {}
    override def onProducerBatchReady(batch: TransactionBatch): Unit = {}
    override def onWorkerBatchStarted(batch: TransactionBatch): Unit = {}
    override def onWorkerInnerTransactionStarted(): Unit = {}
    override def onWorkerInnerTransactionCommitted(): Unit = {}
    override def onWorkerBatchFinished(batch: TransactionBatch): Unit = {}
    override def onProducerBatchRetried(batch: TransactionBatch): Unit = {}
    // Callers of snapshot must handle null when tracing is off.
    override def snapshot(): ConcurrentTransactionsProfile = null
  }

  /**
   * Only differences between nanoTime readings are meaningful, never their absolute values.
   */
  private[pipes] val SYSTEM_CLOCK: LongSupplier = () => System.nanoTime()

  /** Raw counter snapshot that can be merged across tracers. */
  private[pipes] case class RawStats(
    // worker-side
    peakConcurrency: Long,
    totalWorkerNanos: Long,
    firstStartNanos: Long,
    lastEndNanos: Long,
    // producer-side queue
    peakQueuedBatches: Long,
    queuedIntegralNanos: Long,
    firstReadyNanos: Long,
    lastQueuedEventNanos: Long,
    // queue-wait time (readyNanos → startNanos)
    peakStartGapNanos: Long,
    totalStartGapNanos: Long,
    startGapSamples: Long,
    // limit + event counters
    concurrencyLimit: Long,
    batchesQueued: Long,
    batchesStarted: Long,
    innerTransactionsStarted: Long,
    innerTransactionsCommitted: Long,
    retries: Long
  ) {

    /**
     * Peaks and the limit take the max and counts are summed. peakConcurrency is therefore the
     * largest per-operator peak, not a combined peak across operators.
     */
    def merge(other: RawStats): RawStats =
      RawStats(
        peakConcurrency = math.max(this.peakConcurrency, other.peakConcurrency),
        totalWorkerNanos = this.totalWorkerNanos + other.totalWorkerNanos,
        firstStartNanos = math.min(this.firstStartNanos, other.firstStartNanos),
        lastEndNanos = math.max(this.lastEndNanos, other.lastEndNanos),
        peakQueuedBatches = math.max(this.peakQueuedBatches, other.peakQueuedBatches),
        queuedIntegralNanos = this.queuedIntegralNanos + other.queuedIntegralNanos,
        // Take min of non-zero values so the span covers all tracers.
        firstReadyNanos = minSet(this.firstReadyNanos, other.firstReadyNanos),
        lastQueuedEventNanos = math.max(this.lastQueuedEventNanos, other.lastQueuedEventNanos),
        peakStartGapNanos = math.max(this.peakStartGapNanos, other.peakStartGapNanos),
        totalStartGapNanos = this.totalStartGapNanos + other.totalStartGapNanos,
        startGapSamples = this.startGapSamples + other.startGapSamples,
        concurrencyLimit = math.max(this.concurrencyLimit, other.concurrencyLimit),
        batchesQueued = this.batchesQueued + other.batchesQueued,
        batchesStarted = this.batchesStarted + other.batchesStarted,
        innerTransactionsStarted = this.innerTransactionsStarted + other.innerTransactionsStarted,
        innerTransactionsCommitted = this.innerTransactionsCommitted + other.innerTransactionsCommitted,
        retries = this.retries + other.retries
      )

    // minSet returns the smaller of the two values, ignoring zeros (used to merge firstReadyNanos
    // across tracers where one side may not have observed an event yet).
    private def minSet(a: Long, b: Long): Long =
      if (a == 0L) b
      else if (b == 0L) a
      else math.min(a, b)

    def toProfile: ConcurrentTransactionsProfile = {
      val concurrencySpan = lastEndNanos - firstStartNanos
      // This is the time-weighted mean of batches running at once. For example, 300 ns of worker
      // time over a 100 ns span gives 3.0.
      val avgConcurrency = if (concurrencySpan <= 0L) 0.0 else totalWorkerNanos.toDouble / concurrencySpan
      val queuedSpanEnd =
        // The queue span runs from the first ready event to whichever is later: the last queue
        // event or the last batch finish.
        math.max(lastEndNanos, lastQueuedEventNanos)
      val avgQueued =
        // For example, an integral of 40 ns over a 20 ns span gives an average depth of 2.0.
        if (firstReadyNanos == 0L || queuedSpanEnd <= firstReadyNanos) 0.0
        else queuedIntegralNanos.toDouble / (queuedSpanEnd - firstReadyNanos)
      val avgStartGapNanos =
        if (startGapSamples <= 0L) 0.0
        else totalStartGapNanos.toDouble / startGapSamples
      new ConcurrentTransactionsProfile(
        peakConcurrency,
        avgConcurrency,
        peakQueuedBatches,
        avgQueued,
        peakStartGapNanos,
        avgStartGapNanos,
        concurrencyLimit,
        batchesQueued,
        batchesStarted,
        innerTransactionsStarted,
        innerTransactionsCommitted,
        retries
      )
    }
  }
}

/**
 * Recording implementation backed by atomic counters.
 *
 * Concurrency model:
 *  - Worker-side counters (`inFlight`, `totalWorkerNanos`, `peak`, ...) are atomics updated
 *    with compare-and-set loops, safe under arbitrary worker concurrency.
 *  - The queue counters (`batchesQueued`, `queuedCount`, `peakQueued`, `queuedIntegralNanos`, ...)
 *    are plain fields guarded by `queuedLock`.
 */
class RecordingConcurrentTransactionsTracer(clock: LongSupplier = ConcurrentTransactionsTracer.SYSTEM_CLOCK)
    extends ConcurrentTransactionsTracer {

  private val started = new AtomicInteger(0)
  private val peak = new AtomicInteger(0)
  private val inFlight = new AtomicInteger(0)
  /**
   * Long.MaxValue marks "no batch started yet", so the first min-CAS always wins and merge can use
   * a plain min. If nothing ever starts, lastEndNanos minus this is negative and toProfile reports
   * an average concurrency of 0.
   */
  private val firstStartNanos = new AtomicLong(Long.MaxValue)
  private val lastEndNanos = new AtomicLong(0L)
  private val totalWorkerNanos = new AtomicLong(0L)
  /**
   * This is volatile because the producer writes it and raw may read it from another thread.
   */
  @volatile private var concurrencyLimit = 0L

  // Queue tracking, guarded by queuedLock.
  private val queuedLock = new Object
  private var queuedCount = 0
  private var peakQueued = 0
  private var queuedIntegralNanos = 0L
  /**
   * Here 0 means "no batch ready yet", unlike firstStartNanos. That is why merge needs minSet for
   * this field.
   */
  private var firstReadyNanos = 0L
  private var lastQueuedEventNanos = 0L
  private var batchesQueued = 0L

  // Start gap = startNanos - readyNanos. Updated from the worker side (onWorkerBatchStarted):
  // an AtomicLong peak with compareAndSet, totals as atomic adds.
  private val peakStartGapNanos = new AtomicLong(0L)
  private val totalStartGapNanos = new AtomicLong(0L)
  private val startGapSamples = new AtomicLong(0L)

  private val innerTxStarted = new AtomicLong(0L)
  private val innerTxCommitted = new AtomicLong(0L)
  private val retries = new AtomicLong(0L)

  override def onProducerInit(concurrencyLimit: Long): Unit =
    this.concurrencyLimit = concurrencyLimit

  override def onProducerBatchReady(batch: TransactionBatch): Unit = {
    val now = clock.getAsLong
    // Stamp the batch so the worker can measure its queue wait.
    batch.readyNanos = now
    // Advance the time-integral up to `now` before counting this arrival
    // so the queue's previous value is accounted for from the last event to now.
    queuedLock.synchronized {
      if (firstReadyNanos == 0L) firstReadyNanos = now
      advanceQueuedIntegral(now)
      queuedCount += 1
      if (queuedCount > peakQueued) peakQueued = queuedCount
      batchesQueued += 1
    }
  }

  override def onWorkerBatchStarted(batch: TransactionBatch): Unit = {
    val now = clock.getAsLong
    batch.startNanos = now
    started.incrementAndGet()

    var fs = firstStartNanos.get
    // The loop retries until another thread has stored an earlier time or our CAS succeeds.
    while (now < fs && !firstStartNanos.compareAndSet(fs, now)) fs = firstStartNanos.get

    val current = inFlight.incrementAndGet()
    var pPrev = peak.get
    // Same pattern: the peak only ever grows, to the highest in-flight count seen.
    while (current > pPrev && !peak.compareAndSet(pPrev, current)) pPrev = peak.get

    queuedLock.synchronized {
      advanceQueuedIntegral(now)
      // This keeps the depth from going below zero when starts outnumber ready events.
      if (queuedCount > 0) queuedCount -= 1
    }

    // Queue wait = startNanos - readyNanos. Skip if readyNanos was never stamped,
    // since `0L` would otherwise inflate the metric.
    val ready = batch.readyNanos
    if (ready > 0L) {
      val gap = now - ready
      // Negative gaps are dropped, so they neither lower the total nor count as a sample.
      if (gap >= 0L) {
        totalStartGapNanos.addAndGet(gap)
        var gPrev = peakStartGapNanos.get
        while (gap > gPrev && !peakStartGapNanos.compareAndSet(gPrev, gap)) gPrev = peakStartGapNanos.get
        startGapSamples.incrementAndGet()
      }
    }
  }

  override def onWorkerInnerTransactionStarted(): Unit =
    innerTxStarted.incrementAndGet()

  override def onWorkerInnerTransactionCommitted(): Unit =
    innerTxCommitted.incrementAndGet()

  override def onProducerBatchRetried(batch: TransactionBatch): Unit =
    retries.incrementAndGet()

  override def onWorkerBatchFinished(batch: TransactionBatch): Unit = {
    val now = clock.getAsLong
    val start = batch.startNanos
    // Resetting startNanos to 0 keeps a second finish for the same batch from adding worker time
    // twice. A batch that never started adds no time, but it still moves lastEndNanos and
    // decrements inFlight.
    if (start != 0L) {
      totalWorkerNanos.addAndGet(now - start)
      batch.startNanos = 0L
    }

    var le = lastEndNanos.get
    while (now > le && !lastEndNanos.compareAndSet(le, now)) le = lastEndNanos.get

    inFlight.decrementAndGet()
  }

  // Caller must hold queuedLock.
  private def advanceQueuedIntegral(now: Long): Unit = {
    // The first event only sets the timestamp. Before any arrival the depth is 0, so there is no
    // area to add yet.
    if (lastQueuedEventNanos == 0L) {
      lastQueuedEventNanos = now
    } else if (now > lastQueuedEventNanos) {
      // This is an area under the queue-depth curve. For example, 2 batches queued for 5 ns adds
      // 10. A clock reading not later than the last event adds nothing.
      queuedIntegralNanos += (now - lastQueuedEventNanos) * queuedCount
      lastQueuedEventNanos = now
    }
  }

  private[pipes] def raw: ConcurrentTransactionsTracer.RawStats = {
    // Snapshot the queue counters under the queue lock so we don't see a torn set.
    val (rawPeakQueued, rawQueuedIntegral, rawFirstReady, rawLastQueuedEvent, rawBatchesQueued) =
      queuedLock.synchronized {
        // Close the integral up to "now" so the snapshot reflects the latest queue depth.
        if (queuedCount > 0) {
          advanceQueuedIntegral(clock.getAsLong)
        }
        (peakQueued.toLong, queuedIntegralNanos, firstReadyNanos, lastQueuedEventNanos, batchesQueued)
      }
    // The worker atomics are read one by one outside the lock. A snapshot taken during execution
    // may mix values from slightly different moments.
    ConcurrentTransactionsTracer.RawStats(
      peakConcurrency = peak.get,
      totalWorkerNanos = totalWorkerNanos.get,
      firstStartNanos = firstStartNanos.get,
      lastEndNanos = lastEndNanos.get,
      peakQueuedBatches = rawPeakQueued,
      queuedIntegralNanos = rawQueuedIntegral,
      firstReadyNanos = rawFirstReady,
      lastQueuedEventNanos = rawLastQueuedEvent,
      peakStartGapNanos = peakStartGapNanos.get,
      totalStartGapNanos = totalStartGapNanos.get,
      startGapSamples = startGapSamples.get,
      concurrencyLimit = concurrencyLimit,
      batchesQueued = rawBatchesQueued,
      batchesStarted = started.get,
      innerTransactionsStarted = innerTxStarted.get,
      innerTransactionsCommitted = innerTxCommitted.get,
      retries = retries.get
    )
  }

  override def snapshot(): ConcurrentTransactionsProfile = raw.toProfile
}

/**
 * Registry of [[ConcurrentTransactionsTracer]] instances, one per operator [[Id]].
 */
trait QueryTracers {
  def concurrentTransactions(operatorId: Id): ConcurrentTransactionsTracer

  def aggregateSnapshot(): ConcurrentTransactionsProfile
}

object QueryTracers {
  val NULL: QueryTracers = new QueryTracers {
    override def concurrentTransactions(operatorId: Id): ConcurrentTransactionsTracer =
      ConcurrentTransactionsTracer.NULL

    override def aggregateSnapshot(): ConcurrentTransactionsProfile = null
  }
}

class RecordingQueryTracers(clock: LongSupplier = ConcurrentTransactionsTracer.SYSTEM_CLOCK)
    extends QueryTracers {

  private val tracers = new ConcurrentHashMap[Id, RecordingConcurrentTransactionsTracer]()

  private val newTracer: Function[Id, RecordingConcurrentTransactionsTracer] =
    _ => new RecordingConcurrentTransactionsTracer(clock)

  override def concurrentTransactions(operatorId: Id): ConcurrentTransactionsTracer =
    // The same operator id always gets the same tracer, created at most once.
    tracers.computeIfAbsent(operatorId, newTracer)

  override def aggregateSnapshot(): ConcurrentTransactionsProfile = {
    // This returns null when no operator has requested a tracer. Past this check, combined is set
    // by the first tracer visited.
    if (tracers.isEmpty) return null
    var combined: ConcurrentTransactionsTracer.RawStats = null
    // This iteration is weakly consistent, so a tracer registered concurrently may or may not be
    // included.
    tracers.values().forEach { tracer =>
      val raw = tracer.raw
      combined = if (combined == null) raw else combined.merge(raw)
    }
    combined.toProfile
  }
}
