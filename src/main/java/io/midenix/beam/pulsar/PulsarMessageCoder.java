/*
 * Turns a PulsarMessage into bytes and back so that Beam can move read output between steps.
 * Encoding writes five fields in a fixed order: topic, message id bytes, nullable key,
 * schema-encoded value bytes and publish time. Decoding reads them back in that same order, so the
 * two methods must change together. Only the schema type and the pojo class travel with the coder;
 * the Pulsar schema is rebuilt lazily, once per coder copy, through PulsarIOUtils.
 */
package io.midenix.beam.pulsar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.beam.sdk.coders.ByteArrayCoder;
import org.apache.beam.sdk.coders.CustomCoder;
import org.apache.beam.sdk.coders.NullableCoder;
import org.apache.beam.sdk.coders.StringUtf8Coder;
import org.apache.beam.sdk.coders.VarLongCoder;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.common.schema.SchemaType;

/**
 * Codes a PulsarMessage: the message id by its byte form and the value with the Pulsar schema of
 * the read. The schema is not serializable, so each copy of the coder builds its own.
 */
public class PulsarMessageCoder<T> extends CustomCoder<PulsarMessage<T>> {

  private static final StringUtf8Coder STRING = StringUtf8Coder.of();
  private static final NullableCoder<String> KEY = NullableCoder.of(StringUtf8Coder.of());
  private static final ByteArrayCoder BYTES = ByteArrayCoder.of();
  private static final VarLongCoder LONG = VarLongCoder.of();

  private final SchemaType schemaType;
  private final Class<T> pojo;
  /**
   * Transient, so it is null after the coder is deserialized; read it only through schema(), never
   * directly.
   */
  private transient Schema<T> schema;

  private PulsarMessageCoder(SchemaType schemaType, Class<T> pojo) {
    this.schemaType = schemaType;
    this.pojo = pojo;
  }

  public static <T> PulsarMessageCoder<T> of(SchemaType schemaType, Class<T> pojo) {
    return new PulsarMessageCoder<>(schemaType, pojo);
  }

  /**
   * Builds the schema on first use. An unsupported schema type therefore fails here, with
   * IllegalArgumentException at the first encode or decode, not when the coder is made.
   */
  private Schema<T> schema() {
    if (schema == null) {
      schema = PulsarIOUtils.getSchema(schemaType, pojo);
    }
    return schema;
  }

  @Override
  public void encode(PulsarMessage<T> message, OutputStream out) throws IOException {
    STRING.encode(message.getTopic(), out);
    BYTES.encode(message.getMessageId().toByteArray(), out);
    KEY.encode(message.getKey(), out);
    BYTES.encode(schema().encode(message.getValue()), out);
    LONG.encode(message.getPublishTimestamp(), out);
  }

  @Override
  public PulsarMessage<T> decode(InputStream in) throws IOException {
    // Java evaluates arguments left to right, so these nested decode calls consume the stream in
    // exactly the order encode wrote it; reordering the arguments would misread every field after
    // the change.
    return PulsarMessage.create(
        STRING.decode(in),
        MessageId.fromByteArray(BYTES.decode(in)),
        KEY.decode(in),
        schema().decode(BYTES.decode(in)),
        LONG.decode(in));
  }
}
