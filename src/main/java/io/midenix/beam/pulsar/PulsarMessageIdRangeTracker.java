/*
 * Tracks claims over a range of Pulsar message ids for a Beam splittable DoFn. Claims must arrive
 * in strictly increasing order, and a claim past a bounded end is refused. The range field is the
 * state everything shares: tryClaim records the last attempted and last claimed ids, and trySplit,
 * checkDone and getProgress read them. Splitting and progress need the admin client and topic from
 * the three-argument constructor. They fetch the topic's internal ledger stats and count entries
 * between ids with entriesBetweenMessages. A successful split replaces range with its primary
 * part, so later claims are checked against the narrower end, and an end recognised as latest
 * makes the restriction unbounded.
 */
package io.midenix.beam.pulsar;

import static org.apache.beam.vendor.guava.v32_1_2_jre.com.google.common.base.Preconditions.checkArgument;
import static org.apache.beam.vendor.guava.v32_1_2_jre.com.google.common.base.Preconditions.checkState;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.beam.sdk.transforms.splittabledofn.RestrictionTracker;
import org.apache.beam.sdk.transforms.splittabledofn.SplitResult;
import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.admin.PulsarAdminException;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.MessageIdAdv;
import org.apache.pulsar.client.impl.BatchMessageIdImpl;
import org.apache.pulsar.client.impl.MessageIdImpl;
import org.apache.pulsar.common.policies.data.ManagedLedgerInternalStats.LedgerInfo;
import org.apache.pulsar.common.policies.data.PersistentTopicInternalStats;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The end bound is inclusive when claiming: an id equal to the end is claimed, and only ids that
 * compare greater are refused.
 */
public class PulsarMessageIdRangeTracker extends RestrictionTracker<PulsarMessageIdRange, MessageId>
    implements RestrictionTracker.HasProgress {

  private static final Logger LOG = LoggerFactory.getLogger(PulsarMessageIdRangeTracker.class);

  /**
   * Not final, because trySplit and handleZeroFractionSplit replace it with the primary part, so
   * the current restriction shrinks after a split.
   */
  private PulsarMessageIdRange range;
  /**
   * Set only when a claim succeeds; getProgress counts completed work up to it and toString prints
   * it.
   */
  protected @Nullable MessageId lastClaimedOffset = null;
  /**
   * Set by every claim that passes the argument checks, even one then refused for lying past the
   * end; split start points and checkDone are driven by it.
   */
  protected @Nullable MessageId lastAttemptedOffset = null;

  /**
   * Null when the one-argument constructor is used; then isValidForSplit refuses every split and
   * getProgress reports zero done with Long.MAX_VALUE remaining.
   */
  protected PulsarAdmin admin;
  protected String topic;

  /**
   * Leaves admin and topic null, so this tracker can claim and check completion but cannot split.
   */
  public PulsarMessageIdRangeTracker(PulsarMessageIdRange range) {
    this.range = Preconditions.checkNotNull(range);
    LOG.debug("Created tracker with range: [{}, {})", range.getFrom(), range.getTo());
  }

  public PulsarMessageIdRangeTracker(PulsarMessageIdRange range, PulsarAdmin admin, String topic) {
    this(range);
    this.admin = admin;
    this.topic = topic;
  }

  @Override
  public boolean tryClaim(MessageId messageId) {
    LOG.info(
        "Trying to claim message: {}, Current range: [{}, {}], Last attempted: {}, Last claimed: {}",
        messageId,
        range.getFrom(),
        range.getTo(),
        lastAttemptedOffset,
        lastClaimedOffset);

    checkArgument(messageId != null, "MessageId cannot be null");
    checkArgument(
        range.getFrom() != null && range.getTo() != null, "Range boundaries cannot be null");
    // Claims must strictly increase: claiming the same id twice, or an earlier one, throws
    // IllegalArgumentException before any field changes.
    checkArgument(
        lastAttemptedOffset == null || messageId.compareTo(lastAttemptedOffset) > 0,
        "Trying to claim offset %s while last attempted was %s",
        messageId,
        lastAttemptedOffset);
    // An id before the range start throws rather than returning false.
    checkArgument(
        messageId.compareTo(range.getFrom()) >= 0,
        "Trying to claim offset %s before start of the range %s:%s",
        messageId,
        range.getFrom(),
        range.getTo());

    // Recorded before the end check so that a refused claim still counts as attempted, which lets
    // checkDone see the range as run past its end.
    lastAttemptedOffset = messageId;

    // With an end of latest there is no upper bound, so every id that passed the checks above is
    // claimed.
    if (!isLatestMessageId(range.getTo())) {
      int compareResult = messageId.compareTo(range.getTo());

      // A result of zero means the end id itself, which is still claimed.
      if (compareResult > 0) {
        LOG.info("Message {} is beyond range end {}, claim rejected", messageId, range.getTo());
        return false;
      }
    }

    lastClaimedOffset = messageId;
    LOG.info("Successfully claimed message: {}", messageId);
    return true;
  }

  @Override
  public PulsarMessageIdRange currentRestriction() {
    return range;
  }

  /**
   * Every refusal returns null rather than throwing; exceptions from stats fetching or id
   * conversion are caught below and also give null.
   */
  public SplitResult<PulsarMessageIdRange> trySplit(double fractionOfRemainder) {
    LOG.info("Attempting to split range: {} with fraction: {}", range, fractionOfRemainder);

    if (!isValidForSplit(fractionOfRemainder)) {
      LOG.info("Split validation failed for fraction: {}", fractionOfRemainder);
      return null;
    }

    try {
      // Begins after the last attempted id, so the message already attempted stays with the
      // primary part.
      MessageId unprocessedRangeStartMessageId = getUnprocessedRangeStart();
      LOG.info("Unprocessed range starts at: {}", unprocessedRangeStartMessageId);

      if (unprocessedRangeStartMessageId.compareTo(range.getTo()) > 0) {
        LOG.info(
            "No more messages to split, unprocessed start {} > range end {}",
            unprocessedRangeStartMessageId,
            range.getTo());
        return null;
      }

      // Only an exact 0.0 takes this branch, which makes no admin call; any positive fraction
      // needs ledger stats.
      if (fractionOfRemainder == 0.0) {
        SplitResult<PulsarMessageIdRange> zeroSplit = handleZeroFractionSplit();
        LOG.info("Zero fraction split result: {}", zeroSplit);
        return zeroSplit;
      }

      // Both bounds need ledger and entry ids for the ledger walk; an id of an unsupported type
      // throws here and the catch turns it into null.
      MessageIdAdv startMessageIdAdv = safeGetMessageIdAdv(unprocessedRangeStartMessageId);
      MessageIdAdv endMessageIdAdv = safeGetMessageIdAdv(range.getTo());

      // A PulsarAdminException is logged inside getTopicStats and arrives here as null.
      PersistentTopicInternalStats stats = getTopicStats();
      if (stats == null) {
        LOG.info("Failed to get topic stats for topic: {}", topic);
        return null;
      }
      LOG.info(
          "Retrieved topic stats for {}, current ledger entries: {}",
          topic,
          stats.currentLedgerEntries);

      // Only ledgers whose ids lie between the start and end ledger ids take part, sorted by
      // ascending ledger id.
      List<LedgerInfo> ledgers = getValidLedgers(stats, startMessageIdAdv, endMessageIdAdv);
      LOG.info(
          "Found {} valid ledgers between {} and {}",
          ledgers.size(),
          startMessageIdAdv,
          endMessageIdAdv);

      SplitPoint splitPoint =
          calculateSplitPoint(
              stats, ledgers, startMessageIdAdv, endMessageIdAdv, fractionOfRemainder);
      if (!splitPoint.isValid()) {
        return null;
      }

      return createSplitResult(splitPoint);

    } catch (Exception e) {
      LOG.error("Failed to split the range: {} with fraction: {}", range, fractionOfRemainder, e);
      return null;
    }
  }

  /**
   * A ledger and entry pair; a negative part marks it invalid, which is how findSplitPosition
   * reports that the target count ran past every ledger.
   */
  private static class LedgerPosition {
    private final long ledgerId;
    private final long entryId;
    private final boolean valid;

    public LedgerPosition(long ledgerId, long entryId) {
      this.ledgerId = ledgerId;
      this.entryId = entryId;
      this.valid = ledgerId >= 0 && entryId >= 0;
    }

    public boolean isValid() {
      return valid;
    }
  }

  /**
   * Holds the last id of the primary part and the first id of the residual; the invalid form
   * carries nulls and makes trySplit return null.
   */
  private static class SplitPoint {
    private final MessageId splitMessageId;
    private final MessageId rightOfSplitMessageId;
    private final boolean valid;

    public SplitPoint(
        MessageId splitMessageId, MessageId rightOfSplitMessageId, boolean valid) {
      this.splitMessageId = splitMessageId;
      this.rightOfSplitMessageId = rightOfSplitMessageId;
      this.valid = valid;
    }

    public boolean isValid() {
      return valid;
    }

    public MessageId getSplitMessageId() {
      return splitMessageId;
    }

    public MessageId getRightOfSplitMessageId() {
      return rightOfSplitMessageId;
    }
  }

  /**
   * Checks that need no network call, run before any admin request; a false here makes trySplit
   * return null.
   */
  private boolean isValidForSplit(double fractionOfRemainder) {
    // empty range, nothing to split
    if (range.getTo().equals(range.getFrom())) {
      return false;
    }

    // all messages have been claimed, nothing to split
    if (lastAttemptedOffset != null && lastAttemptedOffset.compareTo(range.getTo()) == 0) {
      // Only exact equality with the end stops the split here; an attempt beyond the end is caught
      // later, when its next id compares past the end in trySplit.
      return false;
    }

    // fraction must be non-negative
    if (fractionOfRemainder < 0) {
      return false;
    }

    // no pulsar admin client, cannot split
    if (admin == null) {
      return false;
    }

    return true;
  }

  /**
   * With nothing attempted, the whole range is unprocessed; otherwise it starts at the id after
   * the last attempt, which for a batch id is the next batch index in the same entry.
   */
  private MessageId getUnprocessedRangeStart() {
    MessageId result =
        lastAttemptedOffset == null ? range.getFrom() : next(lastAttemptedOffset);

    LOG.debug("Calculated unprocessed range start: {}, lastAttemptedOffset: {}",
        result, lastAttemptedOffset);
    return result;
  }

  /**
   * Fraction 0 is handled before any stats are fetched. The residual starts at
   * next(lastAttemptedOffset), so the attempted message stays in the primary. With nothing
   * attempted, the primary ends at earliest, before its start, so it claims nothing.
   */
  private SplitResult<PulsarMessageIdRange> handleZeroFractionSplit() {
    if (lastAttemptedOffset == null) {
      // No messages attempted yet, create empty primary range and full range as residual
      PulsarMessageIdRange primary = new PulsarMessageIdRange(range.getFrom(), MessageId.earliest);
      PulsarMessageIdRange residual = new PulsarMessageIdRange(range.getFrom(), range.getTo());

      // Narrowing to an end of earliest means later claims compare above the end and are refused,
      // leaving all the work to the residual.
      range = primary;
      LOG.info(
          "Zero fraction split result: primary=[{}, {}], residual=[{}, {}]",
          primary.getFrom(),
          primary.getTo(),
          residual.getFrom(),
          residual.getTo());

      return SplitResult.of(primary, residual);
    }
    
    // 如果最后尝试的偏移量已经达到或超过范围的结束位置，不需要分割
    if (lastAttemptedOffset.compareTo(range.getTo()) >= 0) {
      LOG.info("Last attempted offset {} has reached or exceeded range end {}, no split needed", 
          lastAttemptedOffset, range.getTo());
      return null;
    }
    
    // 主范围为 [from, lastAttemptedOffset]
    PulsarMessageIdRange primary = new PulsarMessageIdRange(range.getFrom(), lastAttemptedOffset);
    
    // 检查原始范围的结束是否是 latest
    if (isLatestMessageId(range.getTo())) {
      // 如果原始范围的结束是 latest，那么残差范围应该从 next(lastAttemptedOffset) 到 latest
      MessageId nextMessageId = next(lastAttemptedOffset);
      PulsarMessageIdRange residual = new PulsarMessageIdRange(nextMessageId, range.getTo());
      range = primary;
      LOG.info("Split into primary range {} and residual range {}",
          primary, residual);
      return SplitResult.of(primary, residual);
    } else {
      // 如果 lastAttemptedOffset 已经大于或等于范围结束，应该只返回主范围，不需要残差
      if (lastAttemptedOffset.compareTo(range.getTo()) >= 0) {
        range = primary;
        LOG.info("No residual range needed, using only primary range {}", primary);
        return null;
      }
      
      // 残差范围为 (lastAttemptedOffset, to)
      MessageId nextMessageId = next(lastAttemptedOffset);
      PulsarMessageIdRange residual = new PulsarMessageIdRange(nextMessageId, range.getTo());
      range = primary;
      LOG.info(
          "Split into primary range {} and residual range {}",
          primary,
          residual);
      return SplitResult.of(primary, residual);
    }
  }

  /**
   * Ids that already implement MessageIdAdv come back as they are; an id that fits neither branch
   * throws IllegalArgumentException, which trySplit catches.
   */
  private MessageIdAdv safeGetMessageIdAdv(MessageId messageId) {
    if (messageId instanceof MessageIdAdv) {
      return (MessageIdAdv) messageId;
    }

    if (messageId instanceof MessageIdImpl) {
      MessageIdImpl impl = (MessageIdImpl) messageId;
      return new MessageIdImpl(impl.getLedgerId(), impl.getEntryId(), impl.getPartitionIndex());
    }

    throw new IllegalArgumentException("Unsupported MessageId type: " + messageId.getClass());
  }

  /**
   * Fetches internal stats with a blocking admin call; an admin error becomes a log line and a
   * null result rather than an exception.
   */
  private PersistentTopicInternalStats getTopicStats() {
    try {
      return admin.topics().getInternalStats(topic);
    } catch (PulsarAdminException e) {
      LOG.error("Failed to get topic stats", e);
      return null;
    }
  }

  /**
   * Filters by ledger id alone, so the start ledger is kept even though entries before the start
   * entry lie outside the range; the counting methods handle entry offsets.
   */
  private List<LedgerInfo> getValidLedgers(
      PersistentTopicInternalStats stats, MessageIdAdv startMessageId, MessageIdAdv endMessageId) {
    return stats
        .ledgers
        .stream()
        .filter(
            ledger ->
                ledger.ledgerId >= startMessageId.getLedgerId()
                    && ledger.ledgerId <= endMessageId.getLedgerId())
        .sorted(Comparator.comparingLong(l -> l.ledgerId))
        .toList();
  }

  /**
   * Counts both bounds inclusively, over the ledger list already filtered by getValidLedgers.
   */
  private long calculateTotalEntries(
      List<LedgerInfo> ledgers,
      PersistentTopicInternalStats stats,
      MessageIdAdv startMessageId,
      MessageIdAdv endMessageId) {
    return entriesBetweenMessages(startMessageId, endMessageId, ledgers, stats);
  }

  /**
   * For the first ledger, the count runs from the start entry to the ledger's last entry, both
   * included, and is never negative. A ledger of 10 entries from entry 3 gives 7. Later ledgers
   * count in full.
   */
  private long calculateLedgerEntries(
      LedgerInfo ledger, PersistentTopicInternalStats stats, MessageIdAdv startMessageId) {
    if (ledger.ledgerId == startMessageId.getLedgerId()) {
      // For the first ledger, calculate from the start entry
      if (ledger.entries == 0) {
        // A ledger reporting zero entries is taken as the open ledger, whose size comes from
        // stats.currentLedgerEntries; the same rule appears in each counting method.
        return Math.max(0, stats.currentLedgerEntries - startMessageId.getEntryId());
      }
      return Math.max(0, ledger.entries - startMessageId.getEntryId());
    } else {
      // For subsequent ledgers, use total entries
      if (ledger.entries == 0) {
        return stats.currentLedgerEntries;
      }
      return ledger.entries;
    }
  }

  /**
   * Turns a 1-based count into an entry id. In the start ledger, start entry 3 with 4 remaining
   * gives 3 + 4 - 1 = 6; in a later ledger, 4 remaining gives entry 3.
   */
  private long calculateEntryId(
      LedgerInfo ledger,
      PersistentTopicInternalStats stats,
      MessageIdAdv startMessageId,
      long remainingEntries) {
    if (ledger.ledgerId == startMessageId.getLedgerId()) {
      // For the first ledger, add the remaining entries to the start entry ID
      return startMessageId.getEntryId() + remainingEntries - 1;
    } else {
      // For subsequent ledgers, start from 0
      return remainingEntries - 1;
    }
  }

  /**
   * The partition index comes from the range end, so both split ids carry the end's partition.
   */
  private MessageId createMessageId(LedgerPosition position, MessageIdAdv endMessageId) {
    return new MessageIdImpl(
        position.ledgerId,
        position.entryId,
        endMessageId.getPartitionIndex());
  }

  /**
   * Non-batch ids pass through unchanged; a batch id is rebuilt with batch index 0 in the same
   * ledger and entry, while the residual start is kept.
   */
  private SplitPoint adjustForBatchMessage(MessageId splitMessageId, MessageId rightOfSplitMessageId) {
    if (!(splitMessageId instanceof BatchMessageIdImpl)) {
      return new SplitPoint(splitMessageId, rightOfSplitMessageId, true);
    }

    BatchMessageIdImpl batchMessageId = (BatchMessageIdImpl) splitMessageId;
    return new SplitPoint(
        new BatchMessageIdImpl(
            batchMessageId.getLedgerId(),
            batchMessageId.getEntryId(),
            batchMessageId.getPartitionIndex(),
            0),
        rightOfSplitMessageId,
        true);
  }

  private SplitResult<PulsarMessageIdRange> createSplitResult(SplitPoint splitPoint) {
    if (!splitPoint.isValid()) {
      return null;
    }

    // The primary starts at the last attempted id when there is one, otherwise at the range start,
    // and ends at the split id, which tryClaim treats as inclusive.
    MessageId primaryStart =
        lastAttemptedOffset != null ? lastAttemptedOffset : range.getFrom();
    PulsarMessageIdRange primary =
        new PulsarMessageIdRange(primaryStart, splitPoint.getSplitMessageId());

    PulsarMessageIdRange residual =
        new PulsarMessageIdRange(splitPoint.getRightOfSplitMessageId(), range.getTo());

    // From here on, tryClaim refuses ids beyond the split id, and the residual is handed back to
    // the runner.
    range = primary;

    LOG.info(
        "Split result: primary=[{}, {}], residual=[{}, {}]",
        primary.getFrom(),
        primary.getTo(),
        residual.getFrom(),
        residual.getTo());

    return SplitResult.of(primary, residual);
  }

  /**
   * Turns the fraction into an entry count and then into an id. For example, 10 entries with
   * nothing attempted and fraction 0.3 give max(1, 3) = 3 primary entries, so the split lands on
   * the third entry counted from the start.
   */
  private SplitPoint calculateSplitPoint(
      PersistentTopicInternalStats stats,
      List<LedgerInfo> ledgers,
      MessageIdAdv startMessageId,
      MessageIdAdv endMessageId,
      double fraction) {
    long totalEntries = calculateTotalEntries(ledgers, stats, startMessageId, endMessageId);
    // One entry or none cannot leave something for both parts.
    if (totalEntries <= 1) {
      return new SplitPoint(null, null, false);
    }

    // Calculate the target number of entries for the primary range.
    long primaryEntries;
    if (lastAttemptedOffset == null) {
      primaryEntries = Math.max(1, (long) (totalEntries * fraction));
    } else {
      MessageIdAdv lastAttemptedAdv = safeGetMessageIdAdv(lastAttemptedOffset);
      long processedEntries =
          entriesBetweenMessages(startMessageId, lastAttemptedAdv, ledgers, stats);
      long remainingEntries = totalEntries - processedEntries;
      primaryEntries = processedEntries + Math.max(1, (long) (remainingEntries * fraction));
    }

    // A target that covers every entry would leave an empty residual. For example, 10 entries at
    // fraction 1.0 give 10, and the split is refused.
    if (primaryEntries >= totalEntries) {
      return new SplitPoint(null, null, false);
    }

    LedgerPosition splitPosition =
        findSplitPosition(ledgers, stats, startMessageId, primaryEntries);
    if (!splitPosition.isValid()) {
      return new SplitPoint(null, null, false);
    }

    // Check if the split position is valid for the current ledger
    Optional<LedgerInfo> currentLedger =
        ledgers.stream().filter(l -> l.ledgerId == splitPosition.ledgerId).findFirst();

    // Clamps a position that points past the ledger's size back to that ledger's last entry.
    LedgerPosition adjustedPosition = splitPosition;
    if (currentLedger.isPresent()) {
      long ledgerEntries =
          currentLedger.get().entries == 0
              ? stats.currentLedgerEntries
              : currentLedger.get().entries;
      // If the split position is beyond the last message in the ledger,
      // We need to adjust it to be the last valid message in the ledger.
      if (splitPosition.entryId >= ledgerEntries) {
        // For example, in a 5-entry ledger an entry id of 5 becomes 4.
        adjustedPosition = new LedgerPosition(splitPosition.ledgerId, ledgerEntries - 1);
        LOG.info(
            "Adjusted split position to last existing message: {}:{}",
            adjustedPosition.ledgerId,
            adjustedPosition.entryId);
      }
    }

    MessageId splitMessageId = createMessageId(adjustedPosition, endMessageId);

    // Find the next valid entry identifier for the residual range.
    MessageId rightOfSplitMessageId =
        findNextValidMessageId(adjustedPosition, ledgers, stats, endMessageId);

    // Null is returned only when no following id can be built; it ends the split with nothing.
    if (rightOfSplitMessageId == null) {
      return new SplitPoint(null, null, false);
    }

    // Handle batch messages
    if (splitMessageId instanceof BatchMessageIdImpl) {
      return adjustForBatchMessage(splitMessageId, rightOfSplitMessageId);
    }

    return new SplitPoint(splitMessageId, rightOfSplitMessageId, true);
  }

  /**
   * Walks the ledgers in order, subtracting each one's count until the target fits. For example,
   * start 1:3 in a 10-entry ledger counts 7, then ledger 2 holds 8 entries; a target of 9 leaves 2
   * after ledger 1 and lands on ledger 2 entry 1. If no ledger fits, the -1 ids make the position
   * invalid.
   */
  private LedgerPosition findSplitPosition(
      List<LedgerInfo> ledgers,
      PersistentTopicInternalStats stats,
      MessageIdAdv startMessageId,
      long targetEntries) {
    long remainingEntries = targetEntries;
    long currentLedgerId = -1;
    long currentEntryId = -1;

    for (LedgerInfo ledger : ledgers) {
      long ledgerEntries = calculateLedgerEntries(ledger, stats, startMessageId);
      LOG.info("Ledger {} has {} entries", ledger.ledgerId, ledgerEntries);

      if (remainingEntries <= ledgerEntries) {
        currentLedgerId = ledger.ledgerId;
        currentEntryId = calculateEntryId(ledger, stats, startMessageId, remainingEntries);
        LOG.info(
            "Split point found in ledger {}, entry {}, remaining entries: {}",
            currentLedgerId,
            currentEntryId,
            remainingEntries);
        break;
      }
      remainingEntries -= ledgerEntries;
      LOG.info("After ledger {}, remaining entries: {}", ledger.ledgerId, remainingEntries);
    }

    return new LedgerPosition(currentLedgerId, currentEntryId);
  }

  /**
   * Gives the first id after the split: the next entry in the same ledger if there is one, else
   * entry 0 of the next higher ledger in the list, else the split ledger's last entry. A split
   * ledger missing from the list counts as size 0.
   */
  private MessageId findNextValidMessageId(
      LedgerPosition splitPosition,
      List<LedgerInfo> ledgers,
      PersistentTopicInternalStats stats,
      MessageIdAdv endMessageId) {
    long currentLedgerEntries =
        ledgers
            .stream()
            .filter(l -> l.ledgerId == splitPosition.ledgerId)
            .findFirst()
            .map(l -> l.entries == 0 ? stats.currentLedgerEntries : l.entries)
            .orElse(0L);

    // Check if we can move to the next entry in the current ledger.
    if (splitPosition.entryId + 1 < currentLedgerEntries) {
      // For example, in a 5-entry ledger a split at entry 2 gives entry 3, while a split at entry
      // 4 falls through to the next ledger.
      return new MessageIdImpl(
          splitPosition.ledgerId,
          splitPosition.entryId + 1,
          endMessageId.getPartitionIndex());
    }

    // Find the next ledger if we reached the end of the current one.
    Optional<LedgerInfo> nextLedger =
        ledgers
            .stream()
            .filter(l -> l.ledgerId > splitPosition.ledgerId)
            .min(Comparator.comparingLong(l -> l.ledgerId));

    if (nextLedger.isPresent()) {
      return new MessageIdImpl(
          nextLedger.get().ledgerId,
          0,
          endMessageId.getPartitionIndex());
    }

    // If no next ledger exists, we need to adjust to the last valid message position
    return new MessageIdImpl(
        splitPosition.ledgerId,
        currentLedgerEntries - 1,  // Use the last valid entry in the current ledger
        endMessageId.getPartitionIndex());
  }

  /**
   * Returns quietly when the end is latest, the range is empty, or the last attempt reached or
   * passed the end; any other unfinished state throws IllegalStateException.
   */
  public void checkDone() throws IllegalStateException {
    LOG.info("Checking if processing is done. Range: [{}, {}], Last attempted: {}, Last claimed: {}",
        range.getFrom(), range.getTo(), lastAttemptedOffset, lastClaimedOffset);

    // 如果范围结束是 latest，不需要检查是否处理完成
    if (isLatestMessageId(range.getTo())) {
      return;
    }

    // 如果范围从大于等于结束，说明范围为空或无效，不需要检查
    if (range.getFrom().compareTo(range.getTo()) >= 0) {
      LOG.info("Range is empty or invalid, processing is done");
      return;
    }

    // Reached only for a bounded range whose start lies below its end.
    checkState(
        lastAttemptedOffset != null,
        "Message range %s is non-empty and no messages have been attempted.",
        range);

    // 如果最后一条消息是批量消息但是没有处理完整个批次，应该抛出异常
    if (lastAttemptedOffset instanceof BatchMessageIdImpl) {
      BatchMessageIdImpl batchMessageId = (BatchMessageIdImpl) lastAttemptedOffset;
      LOG.info("Checking batch message completion. Batch index: {}, Batch size: {}",
          batchMessageId.getBatchIndex(), batchMessageId.getBatchSize());
      // Before the range end, the last attempted batch message must be the last in its batch. With
      // batch size 5, index 3 throws and index 4 passes.
      if (batchMessageId.compareTo(range.getTo()) < 0
          && batchMessageId.getBatchIndex() < batchMessageId.getBatchSize() - 1) {
        String error = String.format(
            "Batch message not fully processed. Current batch index: %d, batch size: %d, message: %s",
            batchMessageId.getBatchIndex(),
            batchMessageId.getBatchSize(),
            batchMessageId);
        LOG.error(error);
        throw new IllegalStateException(error);
      }
    }

    // 如果最后尝试的偏移量和范围结束相等，说明已经完成
    int compareResult = lastAttemptedOffset.compareTo(range.getTo());
    if (compareResult == 0) {
      LOG.info("Processing completed exactly at range end: {}", lastAttemptedOffset);
      return;
    }

    // 如果最后尝试的偏移量大于范围结束，说明已经处理完成
    if (compareResult > 0) {
      LOG.warn("Processing went beyond range end. Last attempted: {}, Range end: {}",
          lastAttemptedOffset, range.getTo());
      return;
    }

    // 否则说明还有消息未处理
    MessageId nextMessage = next(lastAttemptedOffset);
    String error = String.format(
        "Message range %s is not exhausted. Last attempted message: %s, next message: %s",
        range,
        lastAttemptedOffset,
        nextMessage);
    LOG.error(error);
    throw new IllegalStateException(error);
  }

  // Helper method to get the next MessageId
  private MessageId next(MessageId messageId) {
    MessageId nextMessage;
    if (messageId instanceof MessageIdAdv) {
      MessageIdAdv msgIdAdv = (MessageIdAdv) messageId;
      // 如果是批量消息，需要考虑批量索引
      if (msgIdAdv.getBatchIndex() >= 0 && msgIdAdv.getBatchSize() > 0) {
        nextMessage = new BatchMessageIdImpl(
            msgIdAdv.getLedgerId(),
            msgIdAdv.getEntryId(),
            msgIdAdv.getPartitionIndex(),
            msgIdAdv.getBatchIndex() + 1);
      } else {
        nextMessage = new MessageIdImpl(
            msgIdAdv.getLedgerId(),
            msgIdAdv.getEntryId() + 1,
            msgIdAdv.getPartitionIndex());
      }
    } else {
      // Ids that are not MessageIdAdv are cast to MessageIdImpl, so any other type throws
      // ClassCastException.
      MessageIdImpl msgId = (MessageIdImpl) messageId;
      nextMessage = new MessageIdImpl(
          msgId.getLedgerId(),
          msgId.getEntryId() + 1,
          msgId.getPartitionIndex());
    }
    return nextMessage;
  }

  @Override
  public String toString() {
    // Prints the last claimed id, not the last attempted one.
    return String.format("PulsarMessageIdRangeTracker{range=%s, lastClaimed=%s}", range, lastClaimedOffset);
  }

  @Override
  public IsBounded isBounded() {
    // Only an end recognised as latest is unbounded, so a split that narrows range to a concrete
    // end turns the restriction bounded.
    if (isLatestMessageId(range.getTo())) {
      return IsBounded.UNBOUNDED;
    }
    return IsBounded.BOUNDED;
  }

  /**
   * Matches MessageId.latest by identity, or any MessageIdImpl whose ledger and entry ids are both
   * Long.MAX_VALUE, as a decoded latest is.
   */
  private boolean isLatestMessageId(MessageId messageId) {
    return messageId == MessageId.latest
        || (messageId instanceof MessageIdImpl
        && ((MessageIdImpl) messageId).getLedgerId() == Long.MAX_VALUE
        && ((MessageIdImpl) messageId).getEntryId() == Long.MAX_VALUE);
  }

  /**
   * Reports work as entry counts from ledger stats. The bounds and the claimed id are cast to
   * MessageIdAdv, and a failed cast or an admin error is caught and reported as nothing done with
   * Long.MAX_VALUE remaining.
   */
  public Progress getProgress() {
    if (admin == null) {
      return Progress.from(0.0, Long.MAX_VALUE);
    }

    try {
      // Calculate total entries in the range
      PersistentTopicInternalStats stats = admin.topics().getInternalStats(topic);
      // Drops ledgers before the start ledger; entriesBetweenMessages applies the upper bound
      // itself.
      List<LedgerInfo> ledgers =
          stats
              .ledgers
              .stream()
              .filter(ledger -> ledger.ledgerId >= ((MessageIdAdv) range.getFrom()).getLedgerId())
              .sorted(Comparator.comparingLong(l -> l.ledgerId))
              .toList();

      if (lastClaimedOffset == null) {
        // 如果范围结束是 latest，返回无限大的剩余工作量
        if (isLatestMessageId(range.getTo())) {
          return Progress.from(0.0, Long.MAX_VALUE);
        }
        return Progress.from(
            0.0,
            entriesBetweenMessages(
                (MessageIdAdv) range.getFrom(), (MessageIdAdv) range.getTo(), ledgers, stats));
      }

      MessageIdAdv lastClaimedMessageIdAdv = (MessageIdAdv) lastClaimedOffset;
      // Counts from the start through the claimed id, both included, so start 4:2 and claimed 4:5
      // give 4 completed.
      long completed =
          Math.max(
              entriesBetweenMessages(
                  (MessageIdAdv) range.getFrom(), lastClaimedMessageIdAdv, ledgers, stats),
              0);
      
      // 如果范围结束是 latest，返回无限大的剩余工作量
      if (isLatestMessageId(range.getTo())) {
        return Progress.from(completed, Long.MAX_VALUE);
      }

      // The claimed id is counted in both totals, so 1 is taken off the remainder: claimed 4:5
      // with end 4:9 gives 5 - 1 = 4 remaining.
      long remain =
          Math.max(
              entriesBetweenMessages(
                  lastClaimedMessageIdAdv, (MessageIdAdv) range.getTo(), ledgers, stats)
                  - 1,
              0);
      return Progress.from(completed, remain);
    } catch (Exception e) {
      LOG.error("Failed to get progress", e);
      return Progress.from(0.0, Long.MAX_VALUE);
    }
  }

  /**
   * Counts entries from start to end with both included, using entry ids only, so batch indexes do
   * not change the count. A null bound, or a start after the end, gives 0.
   */
  @VisibleForTesting
  static long entriesBetweenMessages(
      MessageIdAdv start,
      MessageIdAdv end,
      List<LedgerInfo> ledgers,
      PersistentTopicInternalStats stats) {
    if (start == null || end == null || start.compareTo(end) > 0) {
      return 0;
    }

    // Within one ledger the list and stats are not consulted: 4:2 to 4:6 gives 6 - 2 + 1 = 5.
    if (start.getLedgerId() == end.getLedgerId()) {
      return end.getEntryId() - start.getEntryId() + 1;
    }

    // The AtomicLong serves as a mutable total that the lambda can add to.
    AtomicLong totalEntries = new AtomicLong();
    ledgers.forEach(
        ledger -> {
          // Only ledgers in the given list count, so an end ledger missing from the list adds
          // nothing.
          if (ledger.ledgerId < start.getLedgerId() || ledger.ledgerId > end.getLedgerId()) {
            return;
          }

          // The start ledger counts from the start entry to its end, the end ledger counts entries
          // 0 through the end entry, and ledgers in between count in full. For example, start 1:3
          // in a 10-entry ledger, a 5-entry ledger 2 and end 3:4 give 7 + 5 + 5 = 17.
          if (ledger.ledgerId == start.getLedgerId()) {
            if (ledger.entries == 0) {
              // A start entry at or beyond the ledger's size adds nothing instead of a negative
              // amount.
              if (stats.currentLedgerEntries <= start.getEntryId()) {
                return;
              }
              totalEntries.addAndGet(stats.currentLedgerEntries - start.getEntryId());
            } else {
              if (ledger.entries <= start.getEntryId()) {
                return;
              }
              totalEntries.addAndGet(ledger.entries - start.getEntryId());
            }
          } else if (ledger.ledgerId == end.getLedgerId()) {
            totalEntries.addAndGet(end.getEntryId() + 1);
          } else {
            if (ledger.entries == 0) {
              totalEntries.addAndGet(stats.currentLedgerEntries);
            } else {
              totalEntries.addAndGet(ledger.entries);
            }
          }
        });

    return totalEntries.get();
  }
}
