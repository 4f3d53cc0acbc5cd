package io.midenix.beam.pulsar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Reader;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.common.schema.SchemaType;
import org.joda.time.Duration;

/** The broker that broker/broker.sh starts on loopback, and plain Pulsar calls the tests use. */
final class TestBroker {
  static final String CLIENT_URL = "pulsar://127.0.0.1:6650";
  static final String ADMIN_URL = "http://127.0.0.1:8080";

  private TestBroker() {}

  static String newTopic(String prefix) {
    return "persistent://public/default/" + prefix + "-" + UUID.randomUUID();
  }

  static PulsarAdmin admin() throws Exception {
    return PulsarAdmin.builder().serviceHttpUrl(ADMIN_URL).build();
  }

  /** Sends each value with itself as key, one entry each, and returns the message ids. */
  static List<MessageId> send(String topic, String... values) throws Exception {
    List<MessageId> ids = new ArrayList<>();
    try (PulsarClient client = PulsarClient.builder().serviceUrl(CLIENT_URL).build();
        Producer<String> producer =
            client.newProducer(Schema.STRING).topic(topic).enableBatching(false).create()) {
      for (String value : values) {
        ids.add(producer.newMessage().key(value).value(value).send());
      }
    }
    return ids;
  }

  /** Every message of the topic, read from the earliest with a plain Pulsar reader. */
  static <T> List<Message<T>> readAll(String topic, Schema<T> schema) throws Exception {
    List<Message<T>> messages = new ArrayList<>();
    try (PulsarClient client = PulsarClient.builder().serviceUrl(CLIENT_URL).build();
        Reader<T> reader =
            client.newReader(schema).topic(topic).startMessageId(MessageId.earliest).create()) {
      for (Message<T> m = reader.readNext(2, TimeUnit.SECONDS);
          m != null;
          m = reader.readNext(2, TimeUnit.SECONDS)) {
        messages.add(m);
      }
    }
    return messages;
  }

  /** A read of this broker that ends after three idle seconds. */
  static <T> PulsarIO.Read<T> read(SchemaType schemaType, Class<T> pojo) {
    return PulsarIO.<T>read()
        .withClientUrl(CLIENT_URL)
        .withAdminUrl(ADMIN_URL)
        .withSchemaType(schemaType)
        .withPojo(pojo)
        .withIdleTimeout(Duration.standardSeconds(3));
  }

  static PulsarIO.Read<String> readStrings() {
    return read(SchemaType.STRING, String.class);
  }
}
