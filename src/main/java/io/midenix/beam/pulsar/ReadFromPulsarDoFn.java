package io.midenix.beam.pulsar;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.beam.sdk.coders.Coder;
import org.apache.beam.sdk.coders.InstantCoder;
import org.apache.beam.sdk.coders.KvCoder;
import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.splittabledofn.RestrictionTracker;
import org.apache.beam.sdk.transforms.splittabledofn.TimestampObservingWatermarkEstimator;
import org.apache.beam.sdk.transforms.splittabledofn.WatermarkEstimator;
import org.apache.beam.sdk.values.KV;
import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Range;
import org.apache.pulsar.client.api.Reader;
import org.apache.pulsar.client.api.ReaderBuilder;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Reads one topic or partition. The restriction is a range of message ids; the read claims each
 * message id and ends at the range end, the descriptor's end bound or the Read's idle timeout, and
 * otherwise hands the rest back to the runner after each read timeout.
 */
@DoFn.UnboundedPerElement
public class ReadFromPulsarDoFn<T> extends DoFn<PulsarSourceDescriptor, PulsarMessage<T>> {

  /** How long one wait for a message lasts when the Read sets no read timeout. */
  private static final Duration DEFAULT_READ_TIMEOUT = Duration.standardSeconds(1);

  private final PulsarIO.Read<T> read;
  private transient Schema<T> schema;
  private transient PulsarClient client;
  private transient PulsarAdmin admin;

  public ReadFromPulsarDoFn(PulsarIO.ReadFromPulsar<T> transform) {
    this.read = transform.read;
  }

  @Setup
  public void setup() {
    schema = PulsarIOUtils.getSchema(read.getSchemaType(), read.getPojo());
  }

  @Teardown
  public void teardown() throws PulsarClientException {
    if (admin != null) {
      admin.close();
    }
    if (client != null) {
      client.close();
    }
  }

  /** From the start message id, else the earliest; to the end message id, else the latest. */
  @GetInitialRestriction
  public PulsarMessageIdRange getInitialRestriction(@Element PulsarSourceDescriptor descriptor) {
    return new PulsarMessageIdRange(
        descriptor.getStartMessageId() != null
            ? descriptor.getStartMessageId()
            : MessageId.earliest,
        descriptor.getEndMessageId() != null ? descriptor.getEndMessageId() : MessageId.latest);
  }

  @GetRestrictionCoder
  public Coder<PulsarMessageIdRange> getRestrictionCoder() {
    return new PulsarMessageIdRange.RangeCoder();
  }

  /** The admin client lets the tracker split and report progress from the topic's stats. */
  @NewTracker
  public PulsarMessageIdRangeTracker newTracker(
      @Element PulsarSourceDescriptor descriptor, @Restriction PulsarMessageIdRange range)
      throws PulsarClientException {
    if (admin == null) {
      admin =
          PulsarAdmin.builder()
              .authentication(descriptor.getAuthPlugin(), descriptor.getAuthParams())
              .serviceHttpUrl(descriptor.getAdminUrl())
              .build();
    }
    return new PulsarMessageIdRangeTracker(range, admin, descriptor.getTopic());
  }

  /** The state is the watermark and the time the read started or last output a message. */
  @GetInitialWatermarkEstimatorState
  public KV<Instant, Instant> getInitialWatermarkEstimatorState(@Timestamp Instant timestamp) {
    return KV.of(timestamp, Instant.now());
  }

  @GetWatermarkEstimatorStateCoder
  public Coder<KV<Instant, Instant>> getWatermarkEstimatorStateCoder() {
    return KvCoder.of(InstantCoder.of(), InstantCoder.of());
  }

  @NewWatermarkEstimator
  public OutputWatermarkEstimator newWatermarkEstimator(
      @WatermarkEstimatorState KV<Instant, Instant> state) {
    return new OutputWatermarkEstimator(state);
  }

  /**
   * Messages published before the start time are claimed but not output; one published after the
   * end time ends the read. The idle timeout counts from the last output, kept in the watermark
   * state so that it goes on across checkpoints.
   */
  @ProcessElement
  public ProcessContinuation processElement(
      @Element PulsarSourceDescriptor descriptor,
      RestrictionTracker<PulsarMessageIdRange, MessageId> tracker,
      WatermarkEstimator<KV<Instant, Instant>> watermarkEstimator,
      OutputReceiver<PulsarMessage<T>> receiver)
      throws IOException {
    if (client == null) {
      client =
          PulsarIOUtils.getPulsarClient(
              descriptor.getClientUrl(), descriptor.getAuthPlugin(), descriptor.getAuthParams());
    }
    Duration readTimeout =
        read.getReadTimeout() != null ? read.getReadTimeout() : DEFAULT_READ_TIMEOUT;
    Long startTime = descriptor.getStartReadTime();
    Long stopTime = descriptor.getStopReadTime();
    MessageId endId = descriptor.getEndMessageId();

    Reader<T> reader = newReader(descriptor.getTopic(), tracker.currentRestriction().getFrom());
    Consumer<T> ackConsumer = null;
    try {
      if (read.getAckSubscriptionName() != null) {
        ackConsumer =
            client
                .newConsumer(schema)
                .topic(descriptor.getTopic())
                .subscriptionName(read.getAckSubscriptionName())
                .subscriptionInitialPosition(SubscriptionInitialPosition.Earliest)
                .subscribe();
      }
      while (true) {
        Message<T> message = reader.readNext((int) readTimeout.getMillis(), TimeUnit.MILLISECONDS);
        if (message == null) {
          Duration idleTimeout = read.getIdleTimeout();
          Instant lastOutput = watermarkEstimator.getState().getValue();
          if (idleTimeout != null && !Instant.now().isBefore(lastOutput.plus(idleTimeout))) {
            return ProcessContinuation.stop();
          }
          return ProcessContinuation.resume();
        }
        if (stopTime != null && message.getPublishTime() > stopTime) {
          return ProcessContinuation.stop();
        }
        if (!tracker.tryClaim(message.getMessageId())) {
          return ProcessContinuation.stop();
        }
        if (startTime == null || message.getPublishTime() >= startTime) {
          receiver.outputWithTimestamp(
              PulsarMessage.create(
                  message.getTopicName(),
                  message.getMessageId(),
                  message.getKey(),
                  message.getValue(),
                  message.getPublishTime()),
              read.getExtractOutputTimestampFn().apply(message));
          if (ackConsumer != null) {
            ackConsumer.acknowledge(message.getMessageId());
          }
        }
        if (endId != null && message.getMessageId().compareTo(endId) >= 0) {
          return ProcessContinuation.stop();
        }
      }
    } finally {
      reader.close();
      if (ackConsumer != null) {
        ackConsumer.close();
      }
    }
  }

  /** A reader from {@code from}, inclusive, with every reader option that the Read sets. */
  private Reader<T> newReader(String topic, MessageId from) throws PulsarClientException {
    ReaderBuilder<T> builder =
        client
            .newReader(schema)
            .topic(topic)
            .startMessageId(from)
            .startMessageIdInclusive()
            .receiverQueueSize(read.getReceiverQueueSize())
            .readCompacted(read.isReadCompacted())
            .maxPendingChunkedMessage(read.getMaxPendingChunkedMessage())
            .autoAckOldestChunkedMessageOnQueueFull(
                read.isAutoAckOldestChunkedMessageOnQueueFull());
    if (read.getReaderName() != null) {
      builder.readerName(read.getReaderName());
    }
    if (read.getSubscriptionRolePrefix() != null) {
      builder.subscriptionRolePrefix(read.getSubscriptionRolePrefix());
    }
    if (read.getSubscriptionName() != null) {
      builder.subscriptionName(read.getSubscriptionName());
    }
    if (read.getKeyHashRanges() != null) {
      builder.keyHashRange(read.getKeyHashRanges().toArray(new Range[0]));
    }
    if (read.getExpireTimeOfIncompleteChunkedMessage() != null) {
      builder.expireTimeOfIncompleteChunkedMessage(
          read.getExpireTimeOfIncompleteChunkedMessage().getMillis(), TimeUnit.MILLISECONDS);
    }
    return builder.create();
  }

  /** Follows the output timestamps, and keeps the time of the last output in its state. */
  static class OutputWatermarkEstimator
      implements TimestampObservingWatermarkEstimator<KV<Instant, Instant>> {
    private Instant watermark;
    private Instant lastOutput;

    OutputWatermarkEstimator(KV<Instant, Instant> state) {
      this.watermark = state.getKey();
      this.lastOutput = state.getValue();
    }

    @Override
    public void observeTimestamp(Instant timestamp) {
      if (timestamp.isAfter(watermark)) {
        watermark = timestamp;
      }
      lastOutput = Instant.now();
    }

    @Override
    public Instant currentWatermark() {
      return watermark;
    }

    @Override
    public KV<Instant, Instant> getState() {
      return KV.of(watermark, lastOutput);
    }
  }
}
