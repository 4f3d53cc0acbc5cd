package io.midenix.beam.pulsar;

import com.google.auto.value.AutoValue;

import org.apache.pulsar.client.api.MessageId;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One message read from Pulsar. The topic is the full name the message came from, a partition's
 * own name for a partitioned topic; the publish timestamp is in epoch milliseconds.
 */
@AutoValue
public abstract class PulsarMessage<T> {

  public abstract String getTopic();

  public abstract MessageId getMessageId();

  public abstract @Nullable String getKey();

  public abstract T getValue();

  public abstract long getPublishTimestamp();

  public static <T> PulsarMessage<T> create(
      String topic, MessageId messageId, @Nullable String key, T value, long publishTimestamp) {
    return new AutoValue_PulsarMessage<>(topic, messageId, key, value, publishTimestamp);
  }
}
