package io.midenix.beam.pulsar.example;

import java.util.List;

import io.midenix.beam.pulsar.PulsarIO;
import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.MapElements;
import org.apache.beam.sdk.values.TypeDescriptors;
import org.apache.pulsar.common.schema.SchemaType;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Writes some words to a topic, reads the topic back and prints one line per message read: topic,
 * message id, value and publish time. Runs on the DirectRunner.
 *
 * <p>Arguments: client URL, admin URL, topic, then the words.
 */
public class WordsExample {

  public static void main(String[] args) {
    String clientUrl = args[0];
    String adminUrl = args[1];
    String topic = args[2];
    List<String> words = List.of(args).subList(3, args.length);

    Pipeline write = Pipeline.create();
    write
        .apply(Create.of(words))
        .apply(
            PulsarIO.<String>write()
                .withClientUrl(clientUrl)
                .withTopic(topic)
                .withSchemaType(SchemaType.STRING)
                .withPojo(String.class));
    write.run().waitUntilFinish();

    // The read would go on waiting for new messages; the idle timeout ends it.
    Pipeline read = Pipeline.create();
    read.apply(
            PulsarIO.<String>read()
                .withClientUrl(clientUrl)
                .withAdminUrl(adminUrl)
                .withTopic(topic)
                .withSchemaType(SchemaType.STRING)
                .withPojo(String.class)
                .withIdleTimeout(Duration.standardSeconds(3)))
        .apply(
            MapElements.into(TypeDescriptors.voids())
                .via(
                    message -> {
                      System.out.println(
                          message.getTopic() + " " + message.getMessageId() + " "
                              + message.getValue() + " "
                              + new Instant(message.getPublishTimestamp()));
                      return null;
                    }));
    read.run().waitUntilFinish();
  }
}
