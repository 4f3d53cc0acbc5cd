/*
 * Tests PulsarMessageIdRangeTracker on a live broker and on hand-built message ids. One test
 * writes 300 messages and checks that the DirectRunner's checkpoints neither lose nor repeat any.
 * Another splits an open range by the topic's stats, then checks that primary and residual, each
 * read with its own tracker, together yield every message once and in order, and that progress
 * counts claimed and remaining entries. The last test pins the rules for claims, completion,
 * boundedness and entry counts without a broker, using MessageIdImpl and BatchMessageIdImpl ids.
 */
package io.midenix.beam.pulsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.testing.PAssert;
import org.apache.beam.sdk.testing.TestPipeline;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.splittabledofn.RestrictionTracker.IsBounded;
import org.apache.beam.sdk.transforms.splittabledofn.RestrictionTracker.Progress;
import org.apache.beam.sdk.transforms.splittabledofn.SplitResult;
import org.apache.beam.sdk.util.CoderUtils;
import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Reader;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.impl.BatchMessageIdImpl;
import org.apache.pulsar.client.impl.MessageIdImpl;
import org.apache.pulsar.common.policies.data.ManagedLedgerInternalStats.LedgerInfo;
import org.apache.pulsar.common.policies.data.PersistentTopicInternalStats;
import org.apache.pulsar.common.schema.SchemaType;
import org.junit.Rule;
import org.junit.Test;

public class PulsarMessageIdRangeTrackerTest {
  @Rule public final transient TestPipeline pipeline = TestPipeline.create();

  /** 300 messages pass the DirectRunner's checkpoint after every 100 outputs. */
  @Test
  public void theRunnerCheckpointsARunningReadAndEveryMessageComesOutOnce() throws Exception {
    String topic = TestBroker.newTopic("checkpoints");
    List<String> values = IntStream.range(0, 300).mapToObj(String::valueOf).toList();
    Pipeline writing = Pipeline.create();
    writing
        .apply(Create.of(values))
        .apply(
            PulsarIO.<String>write()
                .withClientUrl(TestBroker.CLIENT_URL)
                .withTopic(topic)
                .withSchemaType(SchemaType.STRING)
                .withPojo(String.class));
    // The write runs in its own pipeline and waits, so all 300 messages are on the topic before
    // the read pipeline starts.
    writing.run().waitUntilFinish();

    // containsInAnyOrder fails on a duplicate as well as on a missing value, so a checkpoint that
    // re-reads or skips a message fails the test.
    PAssert.that(ReadTest.values(pipeline.apply(TestBroker.readStrings().withTopic(topic))))
        .containsInAnyOrder(values);
    pipeline.run();
  }

  @Test
  public void splitsAndReportsProgressFromTheTopicsStats() throws Exception {
    String topic = TestBroker.newTopic("stats");
    List<MessageId> ids = TestBroker.send(topic, "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
    try (PulsarAdmin admin = TestBroker.admin()) {
      // Splits the whole open range, earliest to latest, at half of what the admin stats count as
      // remaining.
      SplitResult<PulsarMessageIdRange> split =
          new PulsarMessageIdRangeTracker(range(MessageId.earliest, MessageId.latest), admin, topic)
              .trySplit(0.5);
      List<String> primary = claimAll(split.getPrimary(), admin, topic);
      List<String> residual = claimAll(split.getResidual(), admin, topic);
      assertFalse(primary.isEmpty());
      assertFalse(residual.isEmpty());
      List<String> all = new ArrayList<>(primary);
      all.addAll(residual);
      // The primary's values come first and the residual's follow in send order, so the split
      // falls between two messages and neither side overlaps the other.
      assertEquals(List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), all);

      // The range holds ten messages, ids 0 to 9 inclusive; claiming four leaves six, so progress
      // is 4 completed and 6 remaining.
      PulsarMessageIdRangeTracker tracker =
          new PulsarMessageIdRangeTracker(range(ids.get(0), ids.get(9)), admin, topic);
      for (int i = 0; i < 4; i++) {
        assertTrue(tracker.tryClaim(ids.get(i)));
      }
      Progress progress = tracker.getProgress();
      assertEquals(4, progress.getWorkCompleted(), 0);
      assertEquals(6, progress.getWorkRemaining(), 0);

      // A checkpoint before any attempt leaves the primary nothing to claim.
      PulsarMessageIdRangeTracker idle =
          new PulsarMessageIdRangeTracker(range(ids.get(0), ids.get(9)), admin, topic);
      // The residual begins at the range's first id itself, so no message is lost, and checkDone
      // passes without any claim.
      assertEquals(ids.get(0), idle.trySplit(0).getResidual().getFrom());
      assertFalse(idle.tryClaim(ids.get(0)));
      idle.checkDone();
    }
  }

  /** Reads a range with a tracker of its own, as the read does, until a claim is refused. */
  private static List<String> claimAll(PulsarMessageIdRange range, PulsarAdmin admin, String topic)
      throws Exception {
    PulsarMessageIdRangeTracker tracker = new PulsarMessageIdRangeTracker(range, admin, topic);
    List<String> values = new ArrayList<>();
    try (PulsarClient client = PulsarClient.builder().serviceUrl(TestBroker.CLIENT_URL).build();
        Reader<String> reader =
            client.newReader(Schema.STRING).topic(topic).startMessageId(range.getFrom())
                .startMessageIdInclusive().create()) {
      // Stops at the first refused claim or after two seconds with no message; checkDone then
      // confirms that the tracker reached its range end.
      for (Message<String> m = reader.readNext(2, TimeUnit.SECONDS);
          m != null && tracker.tryClaim(m.getMessageId());
          m = reader.readNext(2, TimeUnit.SECONDS)) {
        values.add(m.getValue());
      }
    }
    tracker.checkDone();
    return values;
  }

  @Test
  public void theRulesTheSplitRestsOn() throws Exception {
    // Ids are (ledger, entry) pairs; first is entry 1 and end is entry 3 of ledger 5.
    MessageId first = id(5, 1);
    MessageId end = id(5, 3);
    PulsarMessageIdRangeTracker tracker = new PulsarMessageIdRangeTracker(range(first, end));
    // checkDone fails until the end id is claimed, and claiming the same id twice is rejected with
    // IllegalArgumentException, so claims must rise.
    assertThrows(IllegalStateException.class, tracker::checkDone);
    assertTrue(tracker.tryClaim(first));
    assertThrows(IllegalArgumentException.class, () -> tracker.tryClaim(first));
    assertThrows(IllegalStateException.class, tracker::checkDone);
    assertTrue(tracker.tryClaim(end));
    tracker.checkDone();
    // Once the end id is claimed, any later id is refused.
    assertFalse(tracker.tryClaim(id(5, 4)));

    // Index 2 of a three-message batch in entry 9 is that batch's last message, so a range ending
    // there is done only after it is claimed.
    MessageId lastOfBatch = new BatchMessageIdImpl(5, 9, -1, 2, 3, null);
    PulsarMessageIdRangeTracker batch = new PulsarMessageIdRangeTracker(range(first, lastOfBatch));
    // A message from entry 4 lies well before the end, so the tracker is not yet done.
    assertTrue(batch.tryClaim(new BatchMessageIdImpl(5, 4, -1, 1, 3, null)));
    assertThrows(IllegalStateException.class, batch::checkDone);
    assertTrue(batch.tryClaim(lastOfBatch));
    batch.checkDone();
    // An end inside a batch is done once claimed, and so is a batch message past the end.
    MessageId midBatch = new BatchMessageIdImpl(5, 4, -1, 0, 3, null);
    PulsarMessageIdRangeTracker batchEnd = new PulsarMessageIdRangeTracker(range(first, midBatch));
    assertTrue(batchEnd.tryClaim(midBatch));
    batchEnd.checkDone();
    assertFalse(batchEnd.tryClaim(new BatchMessageIdImpl(5, 4, -1, 1, 3, null)));
    batchEnd.checkDone();

    // An end of MessageId.latest makes the range unbounded, and this survives a RangeCoder round
    // trip. Such a range is not split, neither at 0.5 before a claim nor at 0 after one.
    PulsarMessageIdRangeTracker open =
        new PulsarMessageIdRangeTracker(range(first, MessageId.latest));
    assertEquals(IsBounded.UNBOUNDED, open.isBounded());
    PulsarMessageIdRange decoded =
        CoderUtils.clone(new PulsarMessageIdRange.RangeCoder(), range(first, MessageId.latest));
    assertEquals(IsBounded.UNBOUNDED, new PulsarMessageIdRangeTracker(decoded).isBounded());
    assertEquals(IsBounded.BOUNDED, tracker.isBounded());
    assertNull(open.trySplit(0.5));
    assertTrue(open.tryClaim(first));
    assertNull(open.trySplit(0));

    // Worked count from (5,3) to (7,2): ledger 5 holds 10 entries, so entries 3 to 9 give 7;
    // ledger 6 gives all 4; ledger 7 up to entry 2 gives 3; the total is 14.
    PersistentTopicInternalStats stats = new PersistentTopicInternalStats();
    stats.currentLedgerEntries = 6;
    stats.ledgers = List.of(ledger(5, 10), ledger(6, 4), ledger(7, 0));
    MessageIdImpl from = id(5, 3);
    assertEquals(
        7 + 4 + 3,
        PulsarMessageIdRangeTracker.entriesBetweenMessages(from, id(7, 2), stats.ledgers, stats));
    // For an end past every entry, the last ledger counts currentLedgerEntries, 6, rather than its
    // listed 0, giving 7 + 4 + 6.
    assertEquals(
        7 + 4 + 6,
        PulsarMessageIdRangeTracker.entriesBetweenMessages(
            from, id(Long.MAX_VALUE, Long.MAX_VALUE), stats.ledgers, stats));
  }

  private static PulsarMessageIdRange range(MessageId from, MessageId to) {
    return new PulsarMessageIdRange(from, to);
  }

  /**
   * Partition index -1, as for an unpartitioned topic.
   */
  private static MessageIdImpl id(long ledger, long entry) {
    return new MessageIdImpl(ledger, entry, -1);
  }

  private static LedgerInfo ledger(long id, long entries) {
    LedgerInfo ledger = new LedgerInfo();
    ledger.ledgerId = id;
    ledger.entries = entries;
    return ledger;
  }
}
