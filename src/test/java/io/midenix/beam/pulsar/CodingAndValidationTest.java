/*
 * Checks that a message read with each supported schema keeps its topic, id, key, value and
 * publish time through both a PulsarMessageCoder round trip and a GroupByKey, and that
 * misconfigured reads and writes are refused with IllegalArgumentException as soon as they are
 * applied. The coding test sends one message per schema type to a fresh topic and builds the
 * expected PulsarMessage from what a plain reader gets. It then adds one read branch per schema to
 * the shared pipeline and runs them all together.
 */
package io.midenix.beam.pulsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.testing.PAssert;
import org.apache.beam.sdk.testing.TestPipeline;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.Flatten;
import org.apache.beam.sdk.transforms.GroupByKey;
import org.apache.beam.sdk.transforms.MapElements;
import org.apache.beam.sdk.transforms.PTransform;
import org.apache.beam.sdk.transforms.Values;
import org.apache.beam.sdk.transforms.WithKeys;
import org.apache.beam.sdk.transforms.windowing.FixedWindows;
import org.apache.beam.sdk.transforms.windowing.Window;
import org.apache.beam.sdk.util.CoderUtils;
import org.apache.beam.sdk.values.PBegin;
import org.apache.beam.sdk.values.PCollection;
import org.apache.beam.sdk.values.TypeDescriptors;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.common.schema.SchemaType;
import org.joda.time.Duration;
import org.junit.Rule;
import org.junit.Test;

public class CodingAndValidationTest {
  @Rule public final transient TestPipeline pipeline = TestPipeline.create();

  /** A JSON value. */
  public static class Pojo {
    public String name;
    public int count;

    @Override
    public boolean equals(Object o) {
      return o instanceof Pojo p && Objects.equals(name, p.name) && count == p.count;
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, count);
    }

    @Override
    public String toString() {
      // describe prints JSON values through this form, so two Pojos with equal fields describe
      // alike; name "p" and count 2 give p#2.
      return name + "#" + count;
    }
  }

  @Test
  public void messagesCrossAGroupByKeyIntactForEachSchema() throws Exception {
    Pojo pojo = new Pojo();
    pojo.name = "p";
    pojo.count = 2;
    // Each check only adds a branch to the pipeline; the single run below executes all three,
    // which is why every step name carries the schema type, to keep names unique.
    check(SchemaType.BYTES, byte[].class, Schema.BYTES, "b".getBytes(StandardCharsets.UTF_8));
    check(SchemaType.STRING, String.class, Schema.STRING, "s");
    check(SchemaType.JSON, Pojo.class, Schema.JSON(Pojo.class), pojo);
    pipeline.run();

    // PROTOBUF falls to the default branch of getSchema.
    assertThrows(
        IllegalArgumentException.class,
        () -> PulsarIOUtils.getSchema(SchemaType.PROTOBUF, Pojo.class));
  }

  /**
   * Sends one keyed value, then expects the read's message, after a GroupByKey and after a round
   * trip through the coder, to describe as the plain reader's message does.
   */
  private <T> void check(SchemaType type, Class<T> pojo, Schema<T> schema, T value)
      throws Exception {
    // A fresh topic per schema type keeps each check's single message apart from the others.
    String topic = TestBroker.newTopic("coding-" + type);
    try (PulsarClient client = PulsarClient.builder().serviceUrl(TestBroker.CLIENT_URL).build();
        Producer<T> producer = client.newProducer(schema).topic(topic).create()) {
      producer.newMessage().key("key").value(value).send();
    }
    // The expected message comes from the broker's own reading, so its id and publish time are the
    // ones the broker assigned.
    Message<T> sent = TestBroker.readAll(topic, schema).get(0);
    PulsarMessage<T> message =
        PulsarMessage.create(
            sent.getTopicName(), sent.getMessageId(), sent.getKey(), sent.getValue(),
            sent.getPublishTime());
    String expected = describe(message);
    // CoderUtils.clone encodes and then decodes; the test compares descriptions rather than
    // objects because byte arrays compare by reference.
    assertEquals(expected, describe(CoderUtils.clone(PulsarMessageCoder.of(type, pojo), message)));

    // The read is unbounded, and Beam refuses a GroupByKey over unbounded input in the global
    // window without a trigger, hence the one-day window. The grouping makes the runner carry the
    // messages through the read's coder.
    PCollection<String> grouped =
        pipeline
            .apply(type.name(), TestBroker.read(type, pojo).withTopic(topic))
            .apply(type + " window", Window.into(FixedWindows.of(Duration.standardDays(1))))
            .apply(type + " keys", WithKeys.of("k"))
            .apply(type + " group", GroupByKey.create())
            .apply(type + " values", Values.create())
            .apply(type + " flatten", Flatten.iterables())
            .apply(type + " describe", MapElements.into(TypeDescriptors.strings())
                .via(CodingAndValidationTest::describe));
    PAssert.that(grouped).containsInAnyOrder(expected);
  }

  private static String describe(PulsarMessage<?> m) {
    // A byte array would print as an identity string; decoding it as UTF-8 lets "b" compare by
    // content.
    Object value = m.getValue() instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : m.getValue();
    // String.join writes a null key as "null", so a lost key would still show as a mismatch.
    return String.join("|", m.getTopic(), m.getMessageId().toString(), m.getKey(),
        String.valueOf(value), String.valueOf(m.getPublishTimestamp()));
  }

  @Test
  public void badReadsAndWritesFailAtConstruction() {
    PulsarIO.Read<String> read = TestBroker.readStrings();
    MessageId id = MessageId.earliest;
    // A pattern to combine with other settings; the tests below never match it against real
    // topics.
    Pattern pattern = Pattern.compile("persistent://public/default/t.*");
    String exclusive = "topic(s) and topicPattern are mutually exclusive";
    // The first two cases leave out the pojo class or the schema type while setting everything
    // else needed.
    assertReadRefused(PulsarIO.<String>read().withSchemaType(SchemaType.STRING).withTopic("t"),
        "pojo class can not be null");
    assertReadRefused(PulsarIO.<String>read().withPojo(String.class).withTopic("t"),
        "schema type can not be null");
    assertReadRefused(read.withTopic("t").withTopicPattern(pattern), exclusive);
    // The base read sets neither topic nor pattern, and having none is refused with the same
    // message as having both.
    assertReadRefused(read, exclusive);
    assertReadRefused(read.withTopic("t").withStartMessageId(id).withStartTimestamp(1L),
        "startMessageId and startTimestamp are optional but mutually exclusive");
    assertReadRefused(read.withTopic("t").withEndMessageId(id).withEndTimestamp(1L),
        "endMessageId and endTimestamp are optional but mutually exclusive");
    // Message-id bounds are allowed with one topic only: a list of two topics and a pattern are
    // both refused.
    String oneTopic = "startMessageId and endMessageId should only by used";
    assertReadRefused(read.withTopics(List.of("t", "u")).withStartMessageId(id), oneTopic);
    assertReadRefused(read.withTopicPattern(pattern).withEndMessageId(id), oneTopic);

    // A valid write; each case below nulls one of its settings.
    PulsarIO.Write<byte[]> write =
        PulsarIO.writeBytes().withClientUrl(TestBroker.CLIENT_URL).withTopic("t");
    assertWriteRefused(write.withClientUrl(null), "clientUrl can not be null");
    assertWriteRefused(write.withTopic(null), "topic can not be null");
    assertWriteRefused(write.withPojo(null), "pojo class can not be null");
    assertWriteRefused(write.withSchemaType(null), "schema type can not be null");
  }

  private static void assertReadRefused(
      PTransform<PBegin, ?> read, String message) {
    // A throwaway pipeline, so the rule's TestPipeline is not left holding transforms that never
    // run.
    assertRefused(() -> Pipeline.create().apply(read), message);
  }

  private static void assertWriteRefused(PulsarIO.Write<byte[]> write, String message) {
    // Create.of supplies an input only so that the write can be applied; validation throws before
    // anything runs.
    assertRefused(() -> Pipeline.create().apply(Create.of(new byte[0])).apply(write), message);
  }

  private static void assertRefused(Runnable apply, String message) {
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, apply::run);
    // startsWith lets the exception carry more text after the expected message, which is also
    // shown as the failure text.
    assertTrue(e.getMessage(), e.getMessage().startsWith(message));
  }
}
