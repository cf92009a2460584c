/*
 * Runs a ParkingBitmaskBatchScheduler over rows taken from the arguments or the default list,
 * printing each batch as it runs and then the traced profile. Rows go in input order, and on
 * backpressure the loop frees room before it retries the same row. `batches` and `parked` record
 * which rows sit in each batch index and each parking slot, and the sink moves a parked row into
 * its batch. After the last row, it keeps admitting and dispatching with force until nothing is
 * parked or batched.
 */
package example

import org.neo4j.cypher.internal.runtime.interpreted.pipes.BatchScheduler.BACKPRESSURE
import org.neo4j.cypher.internal.runtime.interpreted.pipes.BatchScheduler.decodeParked
import org.neo4j.cypher.internal.runtime.interpreted.pipes.ParkedRowSink
import org.neo4j.cypher.internal.runtime.interpreted.pipes.ParkingBitmaskBatchScheduler
import org.neo4j.cypher.internal.runtime.interpreted.pipes.RecordingQueryTracers
import org.neo4j.cypher.internal.runtime.interpreted.pipes.TransactionBatch
import org.neo4j.cypher.internal.util.attribution.Id
import org.neo4j.memory.CountingMemoryTracker
import org.neo4j.values.AnyValue
import org.neo4j.values.LongValue

import scala.collection.mutable.ArrayBuffer

/**
 * Plays the operator that runs inner transactions concurrently: splits rows into batches whose raids
 * do not clash and runs each batch in an inner transaction, one after another.
 *
 * Arguments: `[--batch-size N] [row ...]`, a row being its raids separated by commas, e.g. `1,2 3 1 4,5`.
 */
object ConcurrentTransactionsExample {
  private val DEFAULT_ROWS = List("1,2", "3", "1", "4,5", "2,3", "6", "1,6", "7")
  /**
   * Also sizes `batches`, which is indexed by the batch indices the scheduler returns.
   */
  private val MAX_BATCHES = 4

  def main(args: Array[String]): Unit = {
    // `--batch-size` is only recognised as the first argument; without it the size is 2.
    val (batchSize, rowArgs) = args.toList match {
      case "--batch-size" :: n :: rest => (n.toInt, rest)
      case rest                        => (2, rest)
    }
    val rows = (if (rowArgs.isEmpty) DEFAULT_ROWS else rowArgs).toIndexedSeq
    // "1,2" gives a row of two raids; a part that is not a number throws NumberFormatException.
    val raids = rows.map(_.split(',').map(raid => LongValue(raid.trim.toLong): AnyValue))

    // The widest row sets the raids per row, which is 2 for the default rows.
    val scheduler = new ParkingBitmaskBatchScheduler(
      batchSize,
      raids.map(_.length).max,
      MAX_BATCHES,
      ParkingBitmaskBatchScheduler.effectiveParkingBudget(0, MAX_BATCHES, batchSize),
      new CountingMemoryTracker
    )
    val tracers = new RecordingQueryTracers()
    val tracer = tracers.concurrentTransactions(Id(1))
    // A limit of 1, since `run` executes batches one at a time.
    tracer.onProducerInit(1)

    // The rows of each batch index, and the row waiting in each parking slot.
    val batches = Array.fill(MAX_BATCHES)(ArrayBuffer.empty[Int])
    val parked = new Array[Int](scheduler.parkingCapacity)
    // The sink must read `parked(slot)` here, because placing frees the slot for reuse.
    val sink: ParkedRowSink = (slot, batchIdx) => batches(batchIdx) += parked(slot)

    def run(batchIdx: Int): Unit = {
      val batch = new TransactionBatch
      tracer.onProducerBatchReady(batch)
      tracer.onWorkerBatchStarted(batch)
      tracer.onWorkerInnerTransactionStarted()
      println(s"batch $batchIdx: " + batches(batchIdx).map(row => s"row $row (${rows(row)})").mkString(", "))
      tracer.onWorkerInnerTransactionCommitted()
      tracer.onWorkerBatchFinished(batch)
      // The row list is cleared before `completeBatch` frees the index, so a reused index starts
      // empty.
      batches(batchIdx).clear()
      scheduler.completeBatch(batchIdx)
      // A completion can free raids that parked rows wait on, so those rows are offered batches
      // straight away.
      scheduler.admitParked(false, sink)
    }

    /** Runs every batch the scheduler dispatches; returns whether any ran. */
    def dispatch(force: Boolean): Boolean = {
      var ran = false
      var batchIdx = scheduler.pollReadyBatch(force)
      while (batchIdx >= 0) {
        run(batchIdx)
        ran = true
        batchIdx = scheduler.pollReadyBatch(force)
      }
      ran
    }

    for (row <- rows.indices) {
      var code = scheduler.insertRow(raids(row))
      while (code == BACKPRESSURE) {
        // The steps run in order: full ready batches, then forced partial ones, and only when
        // neither runs anything, a forced admission of parked rows.
        if (!dispatch(false) && !dispatch(true)) scheduler.admitParked(true, sink)
        code = scheduler.insertRow(raids(row))
      }
      // A non-negative code is a batch index; anything else left after the loop is a parked code.
      if (code >= 0) batches(code) += row
      else parked(decodeParked(code)) = row
    }
    while (scheduler.hasParkedRows || batches.exists(_.nonEmpty)) {
      scheduler.admitParked(true, sink)
      dispatch(true)
    }

    val profile = tracers.aggregateSnapshot()
    println("profile:")
    // Prints every field of the profile case class as a name and value pair.
    profile.productElementNames.zip(profile.productIterator).foreach { case (name, value) => println(s"  $name: $value") }
    scheduler.close()
  }
}
