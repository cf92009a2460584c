package org.neo4j.cypher.internal.runtime.interpreted.pipes

import org.neo4j.collection.trackable.HeapTrackingArrayDeque
import org.neo4j.collection.trackable.HeapTrackingCollections
import org.neo4j.collection.trackable.HeapTrackingUnifiedMap
import org.neo4j.cypher.internal.runtime.interpreted.pipes.BatchScheduler.BACKPRESSURE
import org.neo4j.cypher.internal.runtime.interpreted.pipes.ParkingBitmaskBatchScheduler.ParkedEntry
import org.neo4j.cypher.internal.util.AssertionRunner
import org.neo4j.memory.HeapEstimator
import org.neo4j.memory.HeapEstimator.shallowSizeOfObjectArray
import org.neo4j.memory.MemoryTracker
import org.neo4j.util.VisibleForTesting
import org.neo4j.values.AnyValue

/**
 * Parking variant of the bitmask batch scheduler. A row that cannot be placed
 * without dependency edges (one of its raids is owned by a batch that is closed
 * or full, or its raids are owned by two or more open batches) is parked
 * instead of being inserted with edges. Parked rows are re-admitted as
 * zero-edge placements once a batch holding one of their raids completes.
 *
 * Fairness via per-raid FIFO with head-of-queue check:
 *   `parkQueues[raid]` holds the parked entries waiting on `raid`, in arrival
 *   order. A parked entry is in the queue of every one of its raids. On wake,
 *   an entry is only considered when it is at the head of every one of its
 *   queues. If it is still blocked it collects at most one strike per wake
 *   epoch; at the strike limit it is force-placed with dependency edges.
 *
 * If any raid's queue grows beyond the hot-queue cap, parked rows are drained
 * from the global FIFO head with dependency edges until no queue is over the
 * cap. With `force`, every parked row is drained that way.
 *
 * `parkedRowCount <= parkingBudget` holds at all times: when the budget is
 * exhausted, `park` returns `BACKPRESSURE`. A placement failure leaves the row
 * parked, so no parked row is silently dropped.
 */
class ParkingBitmaskBatchScheduler(
  batchSize: Int,
  raidsPerRow: Int,
  maxBatches: Int = 256,
  parkingBudget: Int,
  memoryTracker: MemoryTracker,
  strikeLimit: Int = ParkingBitmaskBatchScheduler.DEFAULT_STRIKE_LIMIT,
  /**
   * Per-raid queue length above which the raid counts as "hot". While any
   * raid is hot, `admitParked` drains parked rows from the global FIFO head
   * with dependency edges. When not positive, defaults to
   * `max(64, 4 * batchSize)`, capped at `parkingBudget`.
   */
  hotQueueCap: Int = 0,
) extends AbstractBitmaskBatchScheduler(
  batchSize,
  raidsPerRow,
  maxBatches,
  memoryTracker,
) {

  require(parkingBudget > 0, s"parkingBudget must be > 0, got $parkingBudget")

  /** Hot-raid promotion threshold. See constructor comment. */
  private val effectiveHotQueueCap: Int =
    // The result is at least 1 because `parkingBudget > 0`. Example: batchSize 32 gives max(64,
    // 128) = 128, and a budget of 100 lowers it to 100. A queue holds each entry once and never
    // more than `parkedRowCount <= parkingBudget` entries. So when the cap equals the budget, no
    // queue can go hot.
    if (hotQueueCap > 0) hotQueueCap
    else math.toIntExact(math.min(math.max(64L, batchSize.toLong * 4L), parkingBudget.toLong))

  // ----------------------- Parking state -----------------------

  /**
   * raid -> parked entries waiting on it, in FIFO arrival order. The value is
   * a single `ParkedEntry` while only one entry waits on the raid, and a
   * `HeapTrackingArrayDeque[ParkedEntry]` once two or more share it. Every
   * parked entry whose `raids` contains `raid` is in this queue exactly once.
   * Queues are removed when they become empty.
   */
  private val parkQueues: HeapTrackingUnifiedMap[AnyValue, AnyRef] =
    HeapTrackingCollections.newMap[AnyValue, AnyRef](memoryTracker)

  /** Parked entries in FIFO insertion order, threaded through the entries' globalPrev/globalNext slots. null = empty. */
  private var parkedHead: ParkedEntry = null
  private var parkedTail: ParkedEntry  = null
  private var parkedRowCount = 0

  /** Free-slot stack. A parked row's slot is held until re-admission. */
  private val freeSlots: Array[Int] = {
    val slots = new Array[Int](parkingBudget)
    var s = 0
    // The stack is filled with budget-1 down to 0, so the lowest slot is popped first. Example
    // with budget 4: the array is [3, 2, 1, 0], top is 4, and the first pop returns slot 0.
    while (s < parkingBudget) { slots(s) = parkingBudget - 1 - s; s += 1 }
    slots
  }
  private var freeSlotsTop = parkingBudget

  /**
   * RAIDs whose owning batch was just released — candidates for re-admission.
   * Populated by `releaseBatchReservations`; drained by `admitParked`. Dedup is
   * intentionally skipped: the re-wake logic on each head re-checks queue order,
   * so duplicate entries here cost a `HeapTrackingUnifiedMap` lookup apiece but
   * do not affect correctness.
   */
  private val wakeQueue: HeapTrackingArrayDeque[AnyValue] =
    HeapTrackingCollections.newArrayDeque[AnyValue](memoryTracker)

  // ----------------------- Per-batch raid lists -----------------------

  /**
   * Per-batch list of RAIDs this batch holds the "last writer" claim on.
   * Drained on batch completion by `releaseBatchReservations`: each raid that
   * still has parked entries is pushed onto `wakeQueue`.
   *
   * Slots are allocated lazily (null until the batch first records a raid) and
   * reused across batches in the same slot; since completion polls the list
   * until empty, reuse is safe — `onBatchAllocated` re-asserts that.
   */
  private val batchRaids = new Array[HeapTrackingArrayDeque[AnyValue]](maxBatches)

  // ----------------------- Hot-raid count -----------------------

  /**
   * Number of distinct raids whose queue currently exceeds `effectiveHotQueueCap`.
   * Updated incrementally on per-raid queue add/remove. While `> 0`,
   * `admitParked` drains parked rows from the global FIFO head.
   */
  private var overCapQueues = 0

  // ----------------------- OOM protection -----------------------

  private val parkingFixedHeap: Long =
    HeapEstimator.sizeOfIntArray(parkingBudget) +
      HeapEstimator.shallowSizeOfObjectArray(maxBatches)
  // This charges the `freeSlots` array and the `batchRaids` slot array up front. `close` releases
  // exactly this amount.
  memoryTracker.allocateHeap(parkingFixedHeap)

  /** Monotonic admission ticket counter; each parked entry keeps its row's ticket. */
  private var ticketCounter: Long = 0L

  /**
   * Heap-accounting bookkeeping for parked entries. Each `park()` adds the
   * exact charged amount; each `removeParked()` subtracts it. Whatever is
   * still charged is released in `close()`.
   */
  private var parkedEntriesHeap: Long = 0L

  /**
   * Monotonic counter incremented by `releaseBatchReservations` on every batch
   * completion. Used as a "time" coordinate for strike counting: a parked
   * entry whose wake-up attempt finds it blocked counts one strike per
   * epoch (`lastStrikeEpoch != wakeEpoch` before increment). At strike
   * limit, force-placement breaks the head-of-queue tie.
   */
  private var wakeEpoch: Long = 0L

  // ----------------------- Diagnostics -----------------------

  private var _parkedPeak: Int = 0

  private var _reAdmissionChecks: Long = 0L

  private var _strikeouts: Long = 0L

  @VisibleForTesting
  private[pipes] def parkedCount: Int = parkedRowCount

  @VisibleForTesting
  private[pipes] def parkedPeak: Int = _parkedPeak

  @VisibleForTesting
  private[pipes] def reAdmissionChecks: Long = _reAdmissionChecks

  @VisibleForTesting
  private[pipes] def strikeouts: Long = _strikeouts

  private var _forcePlacedRows: Long = 0L

  @VisibleForTesting
  private[pipes] def forcePlacedRows: Long = _forcePlacedRows

  private var _hotDrainedRows: Long = 0L

  @VisibleForTesting
  private[pipes] def hotDrainedRows: Long = _hotDrainedRows

  // ----------------------- Owner resolution results -----------------------

  /** Filled by `resolveOwners`. */
  private var resolvedBlockedOwner: Boolean = false
  private var resolvedOpenOwnerIdx: Int = -1
  private var resolvedOpenOwnerCount: Int = 0

  override def parkingCapacity: Int = parkingBudget

  override def hasParkedRows: Boolean = parkedRowCount > 0

  // ----------------------- Row insertion -----------------------

  def insertRow(rowRaids: Array[AnyValue]): Int = {
    // Raids are deduplicated so that each entry appears in a raid's queue exactly once, and so
    // `lastWriterScratch(i)` lines up with `raids(i)`.
    val raids = dedupRaids(rowRaids)
    val ticket = ticketCounter
    // The ticket is used up even when the row ends with `BACKPRESSURE` and is neither placed nor
    // parked.
    ticketCounter += 1L

    // FIFO-fairness fast path: if the row touches any raid that currently
    // has a parked entry, the incoming row **must** wait at the back of the
    // queue rather than jumping ahead by inserting directly.
    if (parkedRowCount > 0) {
      var i = 0
      val n = raids.length
      while (i < n) {
        // This looks up the deduplicated raids. `rowRaids` is passed on only so `park` can tell
        // whether the array must be copied.
        if (parkQueues.containsKey(raids(i))) {
          return park(rowRaids, raids, ticket)
        }
        i += 1
      }
    }

    resolveOwners(raids)
    // Zero-edge placement is possible when no owner is blocked and at most
    // one open batch owns any of the raids: join that owner, else a clean
    // open batch with room, else a fresh batch. Otherwise the row is parked.
    if (!resolvedBlockedOwner && resolvedOpenOwnerCount < 2) {
      if (resolvedOpenOwnerCount == 1) {
        val idx = resolvedOpenOwnerIdx
        recordZeroEdgePlacement(raids, idx)
        return idx
      }
      val cleanIdx = firstCleanOpenBatchWithRoom()
      if (cleanIdx >= 0) {
        recordZeroEdgePlacement(raids, cleanIdx)
        return cleanIdx
      }
      val freshIdx = allocateNewBatch()
      if (freshIdx >= 0) {
        recordZeroEdgePlacement(raids, freshIdx)
        return freshIdx
      }
      // No batch slot is free. The row is neither placed nor parked.
      return BACKPRESSURE
    }
    park(rowRaids, raids, ticket)
  }

  /**
   * Park a row whose raids conflict with the current frontier, OR the incoming
   * row touches a raid that already has parked entries (so the incoming row
   * must queue rather than jump ahead).
   *
   * NO batch-graph edge is inserted — the row is a candidate for re-admission
   * as a zero-edge placement once its raids are released.
   */
  private def park(
    rowRaids: Array[AnyValue],
                   dedupedRaids: Array[AnyValue],
                   ticket: Long
  ): Int = {
    // The check comes before any state changes. It also guarantees `freeSlotsTop > 0` below,
    // because each parked row holds exactly one slot.
    if (parkedRowCount >= parkingBudget) {
      // OOM defense: the parking budget is exhausted.
      return BACKPRESSURE
    }
    val raids =
      // `dedupRaids` hands back the caller's own array when there are no duplicates. The entry
      // outlives this call, so it takes a private copy. Later writes to `rowRaids` then cannot
      // change a parked entry's raids.
      if (dedupedRaids eq rowRaids) java.util.Arrays.copyOf(dedupedRaids, dedupedRaids.length)
      else dedupedRaids

    freeSlotsTop -= 1
    val slot = freeSlots(freeSlotsTop)
    val entry = new ParkedEntry(slot, ticket, raids)

    // Install into every raid's conflict queue (FIFO).
    var i = 0
    val n = raids.length
    while (i < n) {
      val raid = raids(i)
      parkQueues.get(raid) match {
        case null =>
          parkQueues.put(raid, entry)
        case lone: ParkedEntry =>
          val queue = HeapTrackingCollections.newArrayDeque[ParkedEntry](memoryTracker)
          queue.addLast(lone)
          queue.addLast(entry)
          parkQueues.put(raid, queue)
          // A queue is counted as hot exactly when it grows from cap to cap + 1, so each queue
          // adds at most one to `overCapQueues`. In this branch the new deque has size 2, so the
          // count rises here only when the cap is 1.
          if (queue.size == effectiveHotQueueCap + 1) overCapQueues += 1
        case queue: HeapTrackingArrayDeque[_] =>
          queue.asInstanceOf[HeapTrackingArrayDeque[ParkedEntry]].addLast(entry)
          if (queue.size == effectiveHotQueueCap + 1) overCapQueues += 1
      }
      i += 1
    }

    // Append to the global FIFO list.
    if (parkedTail == null) {
      parkedHead = entry
      parkedTail = entry
    } else {
      parkedTail.globalNext = entry
      entry.globalPrev = parkedTail
      parkedTail = entry
    }
    parkedRowCount += 1
    if (parkedRowCount > _parkedPeak) _parkedPeak = parkedRowCount

    // `removeParked` recomputes this same amount from `entry.raids.length`, so charge and release
    // always match.
    val entryHeap = ParkingBitmaskBatchScheduler.PARKED_ENTRY_SHALLOW_SIZE +
      shallowSizeOfObjectArray(raids.length)
    memoryTracker.allocateHeap(entryHeap)
    parkedEntriesHeap += entryHeap

    // The return value is the parked slot, not a batch index. The batch is reported later through
    // `sink.place(slot, batch)`.
    BatchScheduler.encodeParked(slot)
  }

  /**
   * Unlink a parked entry from every conflict queue, the global FIFO, and
   * free its slot. Caller is responsible for already-resolved scheduling
   * state (claim ≤ 1 verified, or about to be force-placed).
   */
  private def removeParked(entry: ParkedEntry): Unit = {
    var i = 0
    val n = entry.raids.length
    while (i < n) {
      val raid = entry.raids(i)
      val q = parkQueues.get(raid)
      // INVARIANT: every wake-up path (admitZeroEdge, drainAll,
      // drainWhileOverCap) only ever calls removeParked on the head of
      // every queue of entry.raids. Removing an entry from a non-head
      // position would leave a stale entry behind and silently corrupt
      // cross-raid FIFO order.
      if (AssertionRunner.ASSERTIONS_ENABLED && (q == null || !headOf(q).eq(entry))) {
        // This check runs only when assertions are enabled. Without it, the poll below would
        // remove a different entry than `entry`.
        throw new AssertionError("Parked entry must be removed at the head of all of its queues")
      }
      q match {
        case _: ParkedEntry =>
          parkQueues.remove(raid)
        case queue: HeapTrackingArrayDeque[_] =>
          val cast = queue.asInstanceOf[HeapTrackingArrayDeque[ParkedEntry]]
          cast.pollFirst()
          // This undoes the increment in `park`: after the poll, size == cap means the queue was
          // at cap + 1. Example with cap 64: 65 -> 64 clears the hot mark. A lone `ParkedEntry` is
          // never counted, because the cap is always at least 1.
          if (cast.size == effectiveHotQueueCap) overCapQueues -= 1
          if (cast.isEmpty) {
            parkQueues.remove(raid)
            cast.close()
          }
      }
      i += 1
    }

    // Unlink from the global FIFO list.
    if (entry.globalPrev == null) parkedHead = entry.globalNext
    else entry.globalPrev.globalNext = entry.globalNext
    // Both ends are handled, so removing the only entry empties the list (head and tail both
    // become null).
    if (entry.globalNext == null) parkedTail = entry.globalPrev
    else entry.globalNext.globalPrev = entry.globalPrev
    entry.globalPrev = null
    entry.globalNext = null

    freeSlots(freeSlotsTop) = entry.slot
    freeSlotsTop += 1
    parkedRowCount -= 1

    // Balance the heap charged in park().
    val entryHeap = ParkingBitmaskBatchScheduler.PARKED_ENTRY_SHALLOW_SIZE +
      shallowSizeOfObjectArray(entry.raids.length)
    memoryTracker.releaseHeap(entryHeap)
    parkedEntriesHeap -= entryHeap
  }

  // ----------------------- Wake-up hooks -----------------------

  override protected def releaseBatchReservations(completedBatchIdx: Int): Unit = {
    // Advance the strike-counting epoch: each release event is a "wake
    // tick" for the parked entries.
    wakeEpoch += 1L
    // Walk the batch's owned RAID list until empty. Each raid that still
    // has parked entries is pushed onto the wake queue for re-admission
    // triage. The actual placement happens in `admitParked`, gated by a
    // head-of-queue check; this method only signals "raid X may have
    // unblocked entries."
    val list = batchRaids(completedBatchIdx)
    if (list != null) {
      while (!list.isEmpty) {
        val raid = list.pollFirst()
        // The list is drained completely even for raids with no waiters. `onBatchAllocated`
        // requires the list to be empty before the slot is reused.
        if (parkQueues.containsKey(raid)) {
          wakeQueue.addLast(raid)
        }
      }
    }
  }

  // ----------------------- Re-admission -----------------------

  override def admitParked(force: Boolean, sink: ParkedRowSink): Unit = {
    // Hot-overflow drain runs first: while some raid's queue exceeds the
    // hot threshold, parked rows are drained from the global FIFO head.
    // If that drain runs out of batches, nothing else is admitted.
    if (overCapQueues > 0) {
      // When the drain finds no batch, `wakeQueue` is left untouched, so every pending wake signal
      // survives until the next call.
      if (!drainWhileOverCap(sink)) return
    }
    if (force) {
      // Force mode: place every parked row with dependency edges, in FIFO
      // order, until no batch is available.
      drainAll(sink)
    } else {
      admitZeroEdge(sink)
    }
  }

  /** Walk the wake queue and try to admit any parked entries that are now zero-edge. */
  private def admitZeroEdge(sink: ParkedRowSink): Unit = {
    while (!wakeQueue.isEmpty) {
      val candidateRaid = wakeQueue.peekFirst()
      val q = parkQueues.get(candidateRaid)
      if (q == null) {
        // Queue empty / removed -- silent skip.
        wakeQueue.pollFirst()
      } else {
        val head = headOf(q)
        // The wake signal is dropped. The entry is looked at again only when a later batch release
        // pushes one of its raids back onto `wakeQueue`.
        if (!isHeadOfAllQueues(head)) {
          // Head-of-queue discipline: not our turn on this roll.
          wakeQueue.pollFirst()
        } else {
          _reAdmissionChecks += 1L
          resolveOwners(head.raids)
          if (!resolvedBlockedOwner && resolvedOpenOwnerCount < 2) {
            // Zero-edge insertion is possible. Borrow the open owner, a
            // clean open batch with room, or a fresh batch slot.
            val ownerBatchIdx =
              if (resolvedOpenOwnerCount == 1) resolvedOpenOwnerIdx
              else {
                val cleanIdx = firstCleanOpenBatchWithRoom()
                if (cleanIdx >= 0) cleanIdx else allocateNewBatch()
              }
            if (ownerBatchIdx < 0) {
              // No room to fabricate; defer the rest of the wake queue until the next call.
              return
            }
            // This must precede `removeParked`. It reuses the `lastWriterScratch` filled by
            // `resolveOwners(head.raids)` above, which `updateRaidTracking` asserts.
            recordZeroEdgePlacement(head.raids, ownerBatchIdx)
            removeParked(head)
            // `removeParked` has already pushed `head.slot` back onto the free stack. A `park`
            // made from inside `place` could be handed the same slot.
            sink.place(head.slot, ownerBatchIdx)
            // The wake queue head is kept: the raid's next parked entry is tried next.
          } else {
            // Still blocked. Strike accounting.
            if (head.lastStrikeEpoch != wakeEpoch) {
              head.lastStrikeEpoch = wakeEpoch
              head.strikes += 1
            }
            if (head.strikes >= strikeLimit) {
              // Force-place: insert head.raids with dependency edges.
              val ownerBatchIdx = insertWithDependencies(head.raids)
              if (ownerBatchIdx < 0) {
                // The entry stays parked and the wake signal stays queued, to be retried on the
                // next call.
                return
              }
              _strikeouts += 1L
              _forcePlacedRows += 1L
              removeParked(head)
              sink.place(head.slot, ownerBatchIdx)
              // The wake queue head is kept: the raid's next parked entry is tried next.
            } else {
              // Not yet at strike limit; just drop this wake signal and
              // wait for the next release to mint a wake event.
              wakeQueue.pollFirst()
            }
          }
        }
      }
    }
  }

  /** Force-place every parked entry with dependency edges, in FIFO order, until no batch is available. */
  private def drainAll(sink: ParkedRowSink): Unit = {
    while (parkedHead != null) {
      val entry = parkedHead
      val ownerBatchIdx = insertWithDependencies(entry.raids)
      // When no batch is available, the loop stops with the current head and everything behind it
      // still parked.
      if (ownerBatchIdx < 0) return
      _forcePlacedRows += 1L
      removeParked(entry)
      sink.place(entry.slot, ownerBatchIdx)
    }
  }

  // ----------------------- Hot-raid detection -----------------------

  /**
   * Drain parked rows in FIFO order, with dependency edges, while at least
   * one raid is over the hot-cap and parked rows remain.
   *
   * @return `false` if `insertWithDependencies` found no batch for the
   *         FIFO head, `true` otherwise. Callers skip their own admission
   *         walk when this returns `false`.
   */
  private def drainWhileOverCap(sink: ParkedRowSink): Boolean = {
    // The loop drains the global FIFO head even if that row is not in the hot queue. It keeps
    // going until every queue is back at or under the cap, or nothing is parked.
    while (overCapQueues > 0 && parkedHead != null) {
      val entry = parkedHead
      val ownerBatchIdx = insertWithDependencies(entry.raids)
      if (ownerBatchIdx < 0) {
        return false
      }
      _hotDrainedRows += 1L
      _forcePlacedRows += 1L
      removeParked(entry)
      sink.place(entry.slot, ownerBatchIdx)
    }
    true
  }

  // ----------------------- Ready-batch polling -----------------------

  override def pollReadyBatch(force: Boolean): Int = {
    val filled = pollFilledReadyBatch()
    if (filled >= 0) {
      return filled
    }
    if (force) {
      // Pick the ready batch with the highest fill count and close it.
      var bestIdx = -1
      var bestFill = -1
      var w = 0
      while (w < ROW_WORDS) {
        var word = readyBatchesMask(w)
        while (word != 0L) {
          val bit = java.lang.Long.numberOfTrailingZeros(word)
          // Example: word 2, bit 5 gives batch 133.
          val idx = (w << 6) + bit
          // The strict `>` breaks ties in favour of the lowest batch index.
          if (batchFillCount(idx) > bestFill) {
            bestFill = batchFillCount(idx)
            bestIdx = idx
          }
          word &= ~(1L << bit)
        }
        w += 1
      }
      if (bestIdx >= 0) {
        val wIdx = bestIdx >> 6
        // A Java long shift uses only the low 6 bits of the count, so `1L << bestIdx` is the bit
        // for `bestIdx & 63` inside word `wIdx`.
        readyBatchesMask(wIdx) = readyBatchesMask(wIdx) & ~(1L << bestIdx)
        // Clearing the open bit closes the batch, so `resolveOwners` will treat it as a blocked
        // owner from now on.
        openBatchesMask(wIdx) = openBatchesMask(wIdx) & ~(1L << bestIdx)
        return bestIdx
      }
    }
    -1
  }

  // ----------------------- Parked-entry utils -----------------------

  /**
   * Head of a `parkQueues` slot — the entry that has been waiting longest
   * among those still pinned to this raid. The map slot is either a single
   * `ParkedEntry` (only one queue member) or a
   * `HeapTrackingArrayDeque[ParkedEntry]` once two or more entries share this
   * raid. Always call `removeParked` on the returned head, never on a
   * deeper queue member — that's the invariant the wake-up loops document.
   */
  @inline
  private def headOf(waiters: AnyRef): ParkedEntry =
    waiters match {
      case single: ParkedEntry => single
      case queue: HeapTrackingArrayDeque[_] =>
        queue.asInstanceOf[HeapTrackingArrayDeque[ParkedEntry]].peekFirst()
    }

  /** True iff every `parkQueues[entry.raids(i)]` is headed by `entry`. */
  @inline
  private def isHeadOfAllQueues(entry: ParkedEntry): Boolean = {
    var i = 0
    val n = entry.raids.length
    while (i < n) {
      val waiters = parkQueues.get(entry.raids(i))
      if (waiters == null || !headOf(waiters).eq(entry)) {
        return false
      }
      i += 1
    }
    true
  }

  /**
   * Removes duplicate raids, keeping the first occurrence of each. Returns
   * the input array itself when it has no duplicates.
   */
  private def dedupRaids(rowRaids: Array[AnyValue]): Array[AnyValue] = {
    // An empty array falls through both loops with no duplicates found, and is also returned as
    // is.
    if (rowRaids.length == 1) return rowRaids
    var dups = 0
    var i = 1
    while (i < rowRaids.length) {
      var j = 0
      var isDup = false
      while (j < i && !isDup) {
        // Duplicates are detected by value equality, not by reference. The quadratic scan only
        // costs `raidsPerRow` squared per row.
        if (rowRaids(i) == rowRaids(j)) isDup = true
        j += 1
      }
      if (isDup) dups += 1
      i += 1
    }
    if (dups == 0) return rowRaids
    val out = new Array[AnyValue](rowRaids.length - dups)
    var k = 0
    i = 0
    while (i < rowRaids.length) {
      var j = 0
      var isDup = false
      while (j < i && !isDup) {
        if (rowRaids(i) == rowRaids(j)) isDup = true
        j += 1
      }
      if (!isDup) {
        out(k) = rowRaids(i)
        k += 1
      }
      i += 1
    }
    out
  }

  /** Populate `lastWriterScratch` (and the related `resolvedX` fields) for `raids`. */
  private def resolveOwners(raids: Array[AnyValue]): Unit = {
    resolvedBlockedOwner = false
    resolvedOpenOwnerIdx = -1
    resolvedOpenOwnerCount = 0
    lastWriterScratchFor = raids
    var i = 0
    val n = raids.length
    while (i < n) {
      val enc = raidLastWriter.get(raids(i))
      lastWriterScratch(i) = enc
      // Low 16 bits: batch index + 1 (0 = none); upper bits: batch sequence.
      val encIdx = (enc & 0xFFFFL).toInt - 1
      val encSeq = enc >>> 16
      if (encIdx != -1 &&
        (activeBatchesMask(encIdx >> 6) & (1L << encIdx)) != 0L &&
        batchSequence(encIdx) == encSeq) {
        if ((openBatchesMask(encIdx >> 6) & (1L << encIdx)) != 0L && batchFillCount(encIdx) < batchSize) {
          // This compares only with the first owner found, so raids owned by a second and third
          // batch can push the count past the number of distinct owners. Callers only test `< 2`,
          // and once two owners are seen that test is false either way.
          if (encIdx != resolvedOpenOwnerIdx) {
            if (resolvedOpenOwnerIdx == -1) {
              resolvedOpenOwnerIdx = encIdx
              resolvedOpenOwnerCount = 1
            } else {
              resolvedOpenOwnerCount += 1
            }
          }
        } else {
          // The owner is live but either closed or already holding `batchSize` rows, so a
          // zero-edge join is impossible.
          resolvedBlockedOwner = true
        }
      }
      i += 1
    }
  }

  // ----------------------- Hot-path insertion -----------------------

  /**
   * Zero-edge counterpart of `insertWithDependencies`: records the row in
   * the given batch without linking any dependencies. Resolved owners are
   * already populated by the caller.
   */
  private def recordZeroEdgePlacement(raids: Array[AnyValue], idx: Int): Unit = {
    updateRaidTracking(raids, idx)
    // `isReady` is read before the fill count changes.
    bumpFillCount(idx, addedDep = false, wasReady = isReady(idx))
  }

  override protected def onBatchAllocated(idx: Int): Unit = {
    // `batchRaids(idx)` must be empty when the slot is reused, since
    // `releaseBatchReservations` polls it until empty. Re-assert the
    // invariant under assertions mode.
    if (AssertionRunner.ASSERTIONS_ENABLED && batchRaids(idx) != null && !batchRaids(idx).isEmpty) {
      throw new AssertionError(s"Owned-RAID list not consumed before slot reuse of batch $idx")
    }
  }

  // ----------------------- Raid tracking -----------------------

  /**
   * Records `idx` as the last writer of every raid in `raids` whose owner
   * changes, and appends those raids to the batch's owned-RAID list (used by
   * `releaseBatchReservations` to mint wake-queue entries).
   */
  private def updateRaidTracking(raids: Array[AnyValue], idx: Int): Unit = {
    if (AssertionRunner.ASSERTIONS_ENABLED && (lastWriterScratchFor ne raids)) {
      throw new AssertionError("lastWriterScratch was not resolved for the raids being tracked")
    }
    // This is the same encoding that `resolveOwners` decodes. Raids whose scratch value already
    // equals it are skipped, so a raid is appended to this batch's list only when its ownership
    // moves to this batch.
    val newEnc = (batchSequence(idx) << 16) | (idx + 1)
    var i = 0
    val n = raids.length
    while (i < n) {
      if (lastWriterScratch(i) != newEnc) {
        val raid = raids(i)
        raidLastWriter.put(raid, newEnc)
        val list = {
          val existing = batchRaids(idx)
          if (existing != null) existing
          else {
            val fresh = HeapTrackingCollections.newArrayDeque[AnyValue](memoryTracker)
            batchRaids(idx) = fresh
            fresh
          }
        }
        list.addLast(raid)
      }
      i += 1
    }
  }

  /**
   * Insertion with dependency edges: selects a batch by affinity, links the
   * dependencies and records the raids via this class's `updateRaidTracking`.
   * Returns -1 when no batch is available.
   */
  private def insertWithDependencies(raids: Array[AnyValue]): Int = {
    resolveDependencies(raids)
    val selectedBatch = selectBatchByAffinity()
    if (selectedBatch == -1) {
      // This drops the pending dependencies collected by `resolveDependencies`, so a failed
      // attempt leaves none behind.
      clearReqDeps()
      return -1
    }

    // Readiness is captured before edges are linked, since linking may change it.
    val wasReady = isReady(selectedBatch)
    val addedDep = linkDependencies(selectedBatch, wasReady)
    updateRaidTracking(raids, selectedBatch)
    bumpFillCount(selectedBatch, addedDep, wasReady)
    selectedBatch
  }

  // ----------------------- Teardown -----------------------

  override def close(): Unit = {
    // Close every per-raid queue (parked entries are not owned by anyone -- the
    // entries themselves are GC'd; only the HeapTracking containers are tracked).
    val qIter = parkQueues.values().iterator()
    while (qIter.hasNext) {
      qIter.next() match {
        // A lone entry is the value itself, and entries carry no tracked container of their own.
        case _: ParkedEntry => // single-element slot, no per-queue container
        case waiters =>
          waiters.asInstanceOf[HeapTrackingArrayDeque[ParkedEntry]].close()
      }
    }
    parkQueues.close()
    wakeQueue.close()
    var i = 0
    while (i < maxBatches) {
      if (batchRaids(i) != null) {
        batchRaids(i).close()
        batchRaids(i) = null
      }
      i += 1
    }
    parkedHead = null
    parkedTail = null
    // This releases whatever is still charged for entries that were never re-admitted.
    if (parkedEntriesHeap > 0L) {
      memoryTracker.releaseHeap(parkedEntriesHeap)
      parkedEntriesHeap = 0L
    }
    memoryTracker.releaseHeap(parkingFixedHeap)
    super.close()
  }
}

object ParkingBitmaskBatchScheduler {

  /**
   * Number of wake epochs in which a parked entry may be found blocked at
   * the head of all its raid-queues before the scheduler force-places it
   * with dependency edges.
   */
  final val DEFAULT_STRIKE_LIMIT = 4

  /** Upper bound of the auto-derived parking budget. */
  final val MAX_DERIVED_PARKING_BUDGET: Int = 1_048_576

  /**
   * Resolve the parking budget. A positive `configured` value is used
   * verbatim; otherwise the budget is a quarter of the dispatch window
   * `maxBatches * batchSize`, floored at 64 and capped at
   * `MAX_DERIVED_PARKING_BUDGET`.
   */
  def effectiveParkingBudget(
                              configured: Int,
                              maxBatches: Int,
                              batchSize: Int,
  ): Int =
    if (configured > 0) configured
    else {
      // The multiplication is done in Long so it cannot overflow. Example: 256 batches of 100 rows
      // give a window of 25600 and a budget of 6400. `toIntExact` cannot throw, because the result
      // is capped at `MAX_DERIVED_PARKING_BUDGET`.
      val window: Long = maxBatches.toLong * batchSize.toLong
      math.toIntExact(math.min(math.max(64L, window / 4L),
        MAX_DERIVED_PARKING_BUDGET.toLong
      ))
    }

  /**
   * Shallow-instance size of a parked entry. The associated `raids` array
   * is charged in `park()` directly because it depends on the row's raid
   * count.
   */
  private final val PARKED_ENTRY_SHALLOW_SIZE: Long =
    HeapEstimator.shallowSizeOfInstance(classOf[ParkedEntry])

  /**
   * Pending row awaiting re-admission.
   *
   * Besides the strike counters, an entry carries its links in the global
   * parking FIFO list maintained by the scheduler.
   *
   * `ticket` is the admission counter value of the row that produced this
   * entry.
   */
  private[pipes] final class ParkedEntry(
                                          val slot: Int,
                                          val ticket: Long,
                                          val raids: Array[AnyValue],
  ) {
    /** Number of distinct wake-up rounds that observed this entry blocked. */
    var strikes: Int = 0

    /** Last `wakeEpoch` value at which this entry counted a strike. */
    var lastStrikeEpoch: Long = -1L

    /** Predecessor in the global parking FIFO list (toward older rows); null at head. */
    var globalPrev: ParkedEntry = null

    /** Successor in the global parking FIFO list (toward newer rows); null at tail. */
    var globalNext: ParkedEntry = null
  }
}
