/*
 * Tests PulsarIO.Read end to end against a running broker, covering topics named one by one or by
 * pattern, a pattern watched while running, start and end bounds by id and by time, output
 * timestamps, reader options, acknowledgement and authentication. Most tests add branches to the
 * rule's TestPipeline and assert with PAssert, so each read has to stop, at an end bound or on the
 * idle timeout, for run to return. The watching test instead runs a non-blocking pipeline, gathers
 * output in the static SEEN queue through Collect, polls it, and cancels the run.
 */
package io.midenix.beam.pulsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Throwables;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.beam.runners.direct.DirectOptions;
import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.PipelineResult;
import org.apache.beam.sdk.options.PipelineOptionsFactory;
import org.apache.beam.sdk.testing.PAssert;
import org.apache.beam.sdk.testing.TestPipeline;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.MapElements;
import org.apache.beam.sdk.transforms.ParDo;
import org.apache.beam.sdk.transforms.SerializableFunction;
import org.apache.beam.sdk.values.PCollection;
import org.apache.beam.sdk.values.TypeDescriptors;
import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.PulsarClientException.UnsupportedAuthenticationException;
import org.apache.pulsar.client.api.Range;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.impl.auth.AuthenticationToken;
import org.apache.pulsar.common.schema.SchemaType;
import org.apache.pulsar.common.util.Murmur3_32Hash;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Rule;
import org.junit.Test;

public class ReadTest {
  @Rule public final transient TestPipeline pipeline = TestPipeline.create();

  /** What the running pipelines of these tests have output, by value. */
  private static final Queue<String> SEEN = new ConcurrentLinkedQueue<>();

  @Test
  public void readsNamedTopicsPartitionByPartition() throws Exception {
    String plain = TestBroker.newTopic("plain");
    String partitioned = TestBroker.newTopic("parted");
    try (PulsarAdmin admin = TestBroker.admin()) {
      // The partitioned topic has 3 partitions, and each is sent to by its own "-partition-i"
      // name.
      admin.topics().createPartitionedTopic(partitioned, 3);
    }
    // The expected strings show each sent message's key equal to its value, and a partition's
    // messages carry the partition's own name as topic.
    TestBroker.send(plain, "a", "b");
    for (int i = 0; i < 3; i++) {
      TestBroker.send(partitioned + "-partition-" + i, "p" + i);
    }

    PCollection<String> read =
        pipeline
            .apply(TestBroker.readStrings().withTopics(List.of(plain, partitioned)))
            .apply(
                MapElements.into(TypeDescriptors.strings())
                    .via(m -> m.getTopic() + "|" + m.getKey() + "|" + m.getValue()));
    PAssert.that(read)
        .containsInAnyOrder(
            plain + "|a|a",
            plain + "|b|b",
            partitioned + "-partition-0|p0|p0",
            partitioned + "-partition-1|p1|p1",
            partitioned + "-partition-2|p2|p2");
    pipeline.run();
  }

  @Test
  public void readsTheTopicsThatMatchAPatternAtStart() throws Exception {
    String base = TestBroker.newTopic("pattern");
    try (PulsarAdmin admin = TestBroker.admin()) {
      admin.topics().createPartitionedTopic(base + "-parted", 2);
    }
    // base + "x" does not match base + "-.*", as the character after base is x and not a dash; the
    // partitioned topic matches through its partition names.
    TestBroker.send(base + "-plain", "plain");
    TestBroker.send(base + "-parted-partition-1", "parted");
    TestBroker.send(base + "x", "not matching");

    PCollection<PulsarMessage<String>> read =
        pipeline.apply(
            TestBroker.readStrings().withTopicPattern(Pattern.compile(base + "-.*")));
    PAssert.that(values(read)).containsInAnyOrder("plain", "parted");
    pipeline.run();
  }

  @Test
  public void watchingAPatternReadsTopicsCreatedWhileRunning() throws Exception {
    String base = TestBroker.newTopic("watch");
    TestBroker.send(base + "-first", base + "first");
    // With a non-blocking run, the test can send to a new topic while the read is still going.
    Pipeline running = Pipeline.create(nonBlocking());
    running
        .apply(
            TestBroker.readStrings()
                .withTopicPattern(Pattern.compile(base + "-.*"))
                .withTopicWatchInterval(Duration.standardSeconds(1)))
        .apply(ParDo.of(new Collect()));
    PipelineResult result = running.run();
    try {
      // awaitSeen polls up to 600 times at 100 ms, about a minute, before failing.
      awaitSeen(base + "first");
      // This topic first exists after the read started, so only the one-second pattern watch can
      // find it; the value is prefixed with base to stay apart from other tests' output in SEEN.
      TestBroker.send(base + "-later", base + "later");
      awaitSeen(base + "later");
    } finally {
      // Cancel in finally, since the watching read never ends by itself.
      result.cancel();
    }
  }

  @Test(timeout = 120_000)
  public void startAndEndBoundWhatIsReadBothIncluded() throws Exception {
    String byId = TestBroker.newTopic("ids");
    List<MessageId> ids = TestBroker.send(byId, "0", "1", "2", "3", "4");
    String byTime = TestBroker.newTopic("times");
    for (int i = 0; i < 5; i++) {
      TestBroker.send(byTime, String.valueOf(i));
      // Spacing the sends by 20 ms makes publish times differ, so the second and fourth messages
      // give distinct start and end times.
      Thread.sleep(20);
    }
    List<Message<String>> sent = TestBroker.readAll(byTime, Schema.STRING);
    long start = sent.get(1).getPublishTime();
    long end = sent.get(3).getPublishTime();

    // No idle timeout: the read by ids has to end at the end id by itself.
    PCollection<PulsarMessage<String>> readByIds =
        pipeline.apply(
            "by ids",
            TestBroker.readStrings()
                .withIdleTimeout(null)
                .withTopic(byId)
                .withStartMessageId(ids.get(1))
                .withEndMessageId(ids.get(3)));
    // Both bounds are included: ids 1 to 3 yield "1", "2" and "3".
    PAssert.that(values(readByIds)).containsInAnyOrder("1", "2", "3");
    PCollection<PulsarMessage<String>> readByTime =
        pipeline.apply(
            "by time",
            TestBroker.readStrings().withTopic(byTime).withStartTimestamp(start).withEndTimestamp(end));
    // The expected values are filtered with the same inclusive rule, not fixed, so equal publish
    // times on neighbouring messages still give the right set.
    PAssert.that(values(readByTime))
        .containsInAnyOrder(
            sent.stream()
                .filter(m -> m.getPublishTime() >= start && m.getPublishTime() <= end)
                .map(Message::getValue)
                .toList());
    pipeline.run();
  }

  /** Each output is the gap between its element timestamp and its publish time. */
  @Test
  public void outputTimestampsArePublishTimeProcessingTimeOrTheGivenFunction() throws Exception {
    String topic = TestBroker.newTopic("stamps");
    TestBroker.send(topic, "a", "b");
    // Places each output timestamp 7 ms after its publish time.
    SerializableFunction<Message<String>, Instant> plusSeven =
        m -> new Instant(m.getPublishTime() + 7);

    // Three reads of one topic share the pipeline, so every step needs its own name.
    PCollection<Long> published = pipeline.apply("publish", TestBroker.readStrings().withTopic(topic)).apply("p", ParDo.of(new Delay()));
    PCollection<Long> processed =
        pipeline
            .apply("processing", TestBroker.readStrings().withTopic(topic).withProcessingTime())
            .apply("q", ParDo.of(new Delay()));
    PCollection<Long> custom =
        pipeline
            .apply(
                "custom",
                TestBroker.readStrings().withTopic(topic).withExtractOutputTimestampFn(plusSeven))
            .apply("c", ParDo.of(new Delay()));
    // By default the output timestamp is the publish time, so each gap is 0.
    PAssert.that(published).containsInAnyOrder(0L, 0L);
    PAssert.that(custom).containsInAnyOrder(7L, 7L);
    // Processing time is taken when the message is read, after it was published, so each gap is
    // expected to be positive.
    PAssert.that(processed)
        .satisfies(
            delays -> {
              delays.forEach(d -> assertTrue("delay " + d, d > 0));
              return null;
            });
    pipeline.run();
  }

  /** Key hash ranges filter what is read; the subscription and reader names show in the stats. */
  @Test
  public void readerOptionsReachTheReader() throws Exception {
    String topic = TestBroker.newTopic("options");
    String[] keys = IntStream.range(0, 20).mapToObj(i -> "k" + i).toArray(String[]::new);
    TestBroker.send(topic, keys);
    // The expected set keeps the keys whose 32-bit Murmur3 hash, modulo 65536, falls in 0 to
    // 32767, the range handed to withKeyHashRange.
    List<String> inRange =
        List.of(keys).stream()
            .filter(k -> Murmur3_32Hash.getInstance().makeHash(k.getBytes(StandardCharsets.UTF_8)) % 65536 <= 32767)
            .toList();

    PCollection<PulsarMessage<String>> read =
        pipeline.apply(
            TestBroker.readStrings()
                .withTopic(topic)
                .withKeyHashRange(List.of(new Range(0, 32767)))
                .withSubscriptionName("beam-sub")
                .withReaderName("beam-reader"));
    PAssert.that(values(read)).containsInAnyOrder(inRange);

    Set<String> readers = ConcurrentHashMap.newKeySet();
    // Polls the topic's stats every 200 ms while the pipeline runs, recording each subscription
    // and consumer name; the catch ends the loop when an interrupt stops the sleep.
    Thread watcher =
        new Thread(
            () -> {
              try (PulsarAdmin admin = TestBroker.admin()) {
                while (!Thread.currentThread().isInterrupted()) {
                  admin.topics().getStats(topic).getSubscriptions()
                      .forEach((name, sub) -> sub.getConsumers()
                          .forEach(c -> readers.add(name + "/" + c.getConsumerName())));
                  Thread.sleep(200);
                }
              } catch (Exception e) {
                // Interrupted at the end of the read.
              }
            });
    watcher.start();
    pipeline.run();
    watcher.interrupt();
    watcher.join();
    // Exactly one pair means that, whenever polled, the only consumer seen was the reader, under
    // the given subscription and reader name.
    assertEquals(Set.of("beam-sub/beam-reader"), readers);
  }

  @Test
  public void acknowledgesWhatItOutputsOnTheAckSubscription() throws Exception {
    String topic = TestBroker.newTopic("ack");
    TestBroker.send(topic, "a", "b", "c");
    // No assertion on the output: the read still has to end, and a backlog of 0 on "progress"
    // afterwards means every output message was acknowledged.
    pipeline.apply(TestBroker.readStrings().withTopic(topic).withAckSubscriptionName("progress"));
    pipeline.run();
    try (PulsarAdmin admin = TestBroker.admin()) {
      assertEquals(
          0, admin.topics().getStats(topic).getSubscriptions().get("progress").getMsgBacklog());
    }
  }

  @Test
  public void authenticationReachesTheClientAndTheAdminClient() throws Exception {
    String topic = TestBroker.newTopic("auth");
    TestBroker.send(topic, "a");
    String written = TestBroker.newTopic("auth-write");

    Pipeline badRead = Pipeline.create();
    // An unknown plugin class has to fail both the read and the write, each in its own pipeline.
    badRead.apply(TestBroker.readStrings().withTopic(topic).withAuthPlugin("no.such.Plugin"));
    assertAuthenticationError(badRead);
    Pipeline badWrite = Pipeline.create();
    badWrite.apply(Create.of("b")).apply(write(written).withAuthPlugin("no.such.Plugin"));
    assertAuthenticationError(badWrite);

    // With a real plugin, the parameters are handed through as they are, and both the read and the
    // write succeed.
    String token = AuthenticationToken.class.getName();
    PCollection<PulsarMessage<String>> read =
        pipeline.apply(
            TestBroker.readStrings()
                .withTopic(topic)
                .withAuthPlugin(token)
                .withAuthParameters("token:any"));
    PAssert.that(values(read)).containsInAnyOrder("a");
    pipeline
        .apply(Create.of("b"))
        .apply(write(written).withAuthPlugin(token).withAuthParameters("token:any"));
    pipeline.run();
    assertEquals(
        List.of("b"),
        TestBroker.readAll(written, Schema.STRING).stream().map(Message::getValue).toList());
  }

  private static PulsarIO.Write<String> write(String topic) {
    return PulsarIO.<String>write()
        .withClientUrl(TestBroker.CLIENT_URL)
        .withTopic(topic)
        .withSchemaType(SchemaType.STRING)
        .withPojo(String.class);
  }

  private static void assertAuthenticationError(Pipeline p) {
    // The runner may wrap the failure, so the whole causal chain is searched for
    // UnsupportedAuthenticationException.
    Exception e = assertThrows(Exception.class, () -> p.run().waitUntilFinish());
    assertTrue(
        Throwables.getStackTraceAsString(e),
        Throwables.getCausalChain(e).stream()
            .anyMatch(c -> c instanceof UnsupportedAuthenticationException));
  }

  /**
   * The step name is taken from the read's name, so values can be applied to several reads in one
   * pipeline without a name clash.
   */
  static PCollection<String> values(PCollection<PulsarMessage<String>> read) {
    return read.apply(
        "values of " + read.getName(),
        MapElements.into(TypeDescriptors.strings()).via(PulsarMessage::getValue));
  }

  private static DirectOptions nonBlocking() {
    DirectOptions options = PipelineOptionsFactory.as(DirectOptions.class);
    // With blockOnRun off, run returns without waiting for the pipeline to finish.
    options.setBlockOnRun(false);
    return options;
  }

  private static void awaitSeen(String value) throws InterruptedException {
    for (int i = 0; i < 600 && !SEEN.contains(value); i++) {
      Thread.sleep(100);
    }
    assertTrue(value + " not read; read: " + SEEN, SEEN.contains(value));
  }

  private static class Collect extends DoFn<PulsarMessage<String>, Void> {
    @ProcessElement
    public void processElement(@Element PulsarMessage<String> message) {
      // SEEN is static, so output from the serialized DoFn copies reaches the test thread; this
      // works because the DirectRunner runs in the test's JVM.
      SEEN.add(message.getValue());
    }
  }

  private static class Delay extends DoFn<PulsarMessage<String>, Long> {
    @ProcessElement
    public void processElement(
        @Element PulsarMessage<String> message, @Timestamp Instant timestamp, OutputReceiver<Long> out) {
      // The gap in milliseconds between the element timestamp and the publish time, so each
      // timestamp rule shows as a single number.
      out.output(timestamp.getMillis() - message.getPublishTimestamp());
    }
  }
}
