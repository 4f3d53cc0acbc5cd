/*
 * Checks the Pulsar bytes writer against the loopback test broker. One test writes three elements,
 * then reads the topic back with a plain reader and checks values and sequence ids; the other
 * writes one oversized message and expects the run to fail. Each test uses a fresh random topic,
 * so messages from earlier runs never mix in.
 */
package io.midenix.beam.pulsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import org.apache.beam.sdk.Pipeline.PipelineExecutionException;
import org.apache.beam.sdk.testing.TestPipeline;
import org.apache.beam.sdk.transforms.Create;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.Schema;
import org.junit.Rule;
import org.junit.Test;

public class WriteTest {
  @Rule public final transient TestPipeline pipeline = TestPipeline.create();

  @Test
  public void writesEveryElementWithTheProducerSettings() throws Exception {
    String topic = TestBroker.newTopic("write");
    pipeline
        .apply(Create.of(bytes("a"), bytes("b"), bytes("c")))
        .apply(
            PulsarIO.writeBytes()
                .withClientUrl(TestBroker.CLIENT_URL)
                .withTopic(topic)
                .withInitialSequenceId(1000));
    pipeline.run();

    List<Message<byte[]>> read = TestBroker.readAll(topic, Schema.BYTES);
    // Sorting makes the check independent of the order in which the pipeline sent the elements.
    assertEquals(
        List.of("a", "b", "c"), read.stream().map(m -> new String(m.getValue(), StandardCharsets.UTF_8)).sorted().toList());
    // The producer numbers messages after the initial id, so a, b and c all get ids above 1000.
    assertTrue(read.stream().allMatch(m -> m.getSequenceId() > 1000));
  }

  /** An incompressible message over the broker's 5 MB limit fails on every attempt. */
  @Test
  public void aSendThatKeepsFailingThrowsAfterTheFallbackAttempts() {
    // Random bytes, so compression cannot bring the message under the limit; seed 1 keeps the
    // bytes the same on every run.
    byte[] tooLarge = new byte[6 * 1024 * 1024];
    new Random(1).nextBytes(tooLarge);
    pipeline
        .apply(Create.of(tooLarge))
        .apply(
            PulsarIO.writeBytes()
                .withClientUrl(TestBroker.CLIENT_URL)
                .withTopic(TestBroker.newTopic("write-fail"))
                .withMaxRetryCount(0));

    // The retry count is zero, yet the message must name three retries: the writer's fallback
    // attempts still run.
    PipelineExecutionException e = assertThrows(PipelineExecutionException.class, pipeline::run);
    assertTrue(e.getMessage(), e.getMessage().contains("after 3 retries"));
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }
}
