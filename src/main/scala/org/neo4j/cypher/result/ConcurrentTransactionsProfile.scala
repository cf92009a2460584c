package org.neo4j.cypher.result

/**
 * Profile of how a CONCURRENT TRANSACTIONS operator queued and ran its batches, as built by the
 * tracer's snapshot. Averages are time-weighted; gaps are in nanoseconds.
 */
case class ConcurrentTransactionsProfile(
  peakConcurrency: Long,
  avgConcurrency: Double,
  peakQueuedBatches: Long,
  avgQueuedBatches: Double,
  peakStartGapNanos: Long,
  avgStartGapNanos: Double,
  concurrencyLimit: Long,
  batchesQueued: Long,
  batchesStarted: Long,
  innerTransactionsStarted: Long,
  innerTransactionsCommitted: Long,
  retries: Long
)
