/*
 * Carries everything one read of a single topic or partition needs into the splittable read: the
 * topic, optional publish-time and message-id bounds, and the client URL, admin URL and
 * authentication settings. Any field but the topic may be null; ReadFromPulsarDoFn turns null id
 * bounds into earliest and latest. It is coded with Java serialization, so every field must stay
 * Serializable.
 */
package io.midenix.beam.pulsar;

import com.google.auto.value.AutoValue;

import java.io.Serializable;

import org.apache.beam.sdk.coders.DefaultCoder;
import org.apache.beam.sdk.coders.SerializableCoder;
import org.apache.pulsar.client.api.MessageId;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One topic or partition to read, with the read's bounds and connection settings. Times are epoch
 * milliseconds of publish time.
 */
@AutoValue
@DefaultCoder(SerializableCoder.class)
public abstract class PulsarSourceDescriptor implements Serializable {

  abstract String getTopic();

  abstract @Nullable Long getStartReadTime();

  abstract @Nullable Long getStopReadTime();

  abstract @Nullable MessageId getStartMessageId();

  abstract @Nullable MessageId getEndMessageId();

  abstract @Nullable String getClientUrl();

  abstract @Nullable String getAdminUrl();

  abstract @Nullable String getAuthPlugin();

  abstract @Nullable String getAuthParams();

  /**
   * Arguments follow the getters' order. The two Long times sit side by side, as do the two
   * message ids, so swapping a pair still compiles.
   */
  static PulsarSourceDescriptor of(
      String topic,
      @Nullable Long startReadTime,
      @Nullable Long stopReadTime,
      @Nullable MessageId startMessageId,
      @Nullable MessageId endMessageId,
      @Nullable String clientUrl,
      @Nullable String adminUrl,
      @Nullable String authPlugin,
      @Nullable String authParams) {
    return new AutoValue_PulsarSourceDescriptor(
        topic,
        startReadTime,
        stopReadTime,
        startMessageId,
        endMessageId,
        clientUrl,
        adminUrl,
        authPlugin,
        authParams);
  }
}
