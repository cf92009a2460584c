package org.neo4j.cypher.internal.runtime.interpreted.pipes

/**
 * A batch of rows run in one inner transaction. The producer stamps `readyNanos` and a worker
 * stamps `startNanos`, each read from the other thread, hence volatile. 0 means "not stamped".
 */
class TransactionBatch {
  @volatile var readyNanos: Long = 0L
  @volatile var startNanos: Long = 0L
}
