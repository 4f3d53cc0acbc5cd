package io.midenix.beam.pulsar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.beam.sdk.coders.AtomicCoder;
import org.apache.beam.sdk.coders.ByteArrayCoder;
import org.apache.pulsar.client.api.MessageId;

/**
 * The restriction of a read: the message ids from {@code from} to {@code to}, both included.
 * {@code to} may be MessageId.latest, which leaves the range open.
 */
public class PulsarMessageIdRange {

  private final MessageId from;
  private final MessageId to;

  public PulsarMessageIdRange(MessageId from, MessageId to) {
    this.from = from;
    this.to = to;
  }

  public MessageId getFrom() {
    return from;
  }

  public MessageId getTo() {
    return to;
  }

  @Override
  public String toString() {
    return "[" + from + ", " + to + "]";
  }

  /** Codes both ids by their byte form. */
  static class RangeCoder extends AtomicCoder<PulsarMessageIdRange> {
    private static final ByteArrayCoder BYTES = ByteArrayCoder.of();

    @Override
    public void encode(PulsarMessageIdRange range, OutputStream out) throws IOException {
      BYTES.encode(range.getFrom().toByteArray(), out);
      BYTES.encode(range.getTo().toByteArray(), out);
    }

    @Override
    public PulsarMessageIdRange decode(InputStream in) throws IOException {
      return new PulsarMessageIdRange(decodeId(in), decodeId(in));
    }

    private static MessageId decodeId(InputStream in) throws IOException {
      return MessageId.fromByteArray(BYTES.decode(in));
    }
  }
}
