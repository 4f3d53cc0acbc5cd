/*
 * Builds Apache Beam transforms that read from and write to Pulsar topics, configured through
 * immutable AutoValue objects. On the read side, Read validates its settings and hands itself to
 * ReadFromPulsar, which turns the topics or topic pattern into one PulsarSourceDescriptor per
 * concrete topic or partition and feeds those to ReadFromPulsarDoFn. With a pattern plus a watch
 * interval, a Watch keeps polling the admin API, so partitions created later are picked up as
 * well. Topic discovery opens a PulsarAdmin from the admin URL and auth settings for each call and
 * closes it afterwards. On the write side, Write checks its required settings and runs
 * WriteToPulsarDoFn over the input.
 */
package io.midenix.beam.pulsar;

import static org.apache.beam.vendor.guava.v32_1_2_jre.com.google.common.base.Preconditions.checkArgument;

import com.google.auto.value.AutoValue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.beam.sdk.transforms.Contextful;
import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.Impulse;
import org.apache.beam.sdk.transforms.PTransform;
import org.apache.beam.sdk.transforms.ParDo;
import org.apache.beam.sdk.transforms.SerializableFunction;
import org.apache.beam.sdk.transforms.Watch;
import org.apache.beam.sdk.values.KV;
import org.apache.beam.sdk.values.PBegin;
import org.apache.beam.sdk.values.PCollection;
import org.apache.beam.sdk.values.PDone;
import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.admin.PulsarAdminException;
import org.apache.pulsar.client.api.BatcherBuilder;
import org.apache.pulsar.client.api.CompressionType;
import org.apache.pulsar.client.api.HashingScheme;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.ProducerAccessMode;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Range;
import org.apache.pulsar.common.naming.NamespaceName;
import org.apache.pulsar.common.naming.TopicName;
import org.apache.pulsar.common.partition.PartitionedTopicMetadata;
import org.apache.pulsar.common.schema.SchemaType;
import org.apache.pulsar.common.topics.TopicList;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point holding the static factories; the private constructor keeps it from being
 * instantiated.
 */
public class PulsarIO {

  private PulsarIO() {}

  /**
   * Raw-byte reader: sets both the schema type and the pojo class, the two values checkArguments
   * requires and the output coder is built from.
   */
  public static Read<byte[]> readBytes() {
    return PulsarIO.<byte[]>read().withSchemaType(SchemaType.BYTES).withPojo(byte[].class);
  }

  /**
   * Starts a Read with defaults of a 1000-message receiver queue, no compacted reads, at most 10
   * pending chunked messages, no auto-ack of the oldest chunk, and publish-time output timestamps.
   * Topics, URLs, schema type and pojo stay null until set.
   */
  public static <T> Read<T> read() {
    return new AutoValue_PulsarIO_Read.Builder<T>()
        .setReceiverQueueSize(1000)
        .setReadCompacted(false)
        .setMaxPendingChunkedMessage(10)
        .setAutoAckOldestChunkedMessageOnQueueFull(false)
        .setExtractOutputTimestampFn(ExtractOutputTimestampFn.usePublishTime())
        .build();
  }

  /**
   * Immutable read configuration; each with* method copies the current values through builder(),
   * changes one field and builds a new instance, leaving the receiver unchanged. Unset optional
   * fields stay null.
   */
  @AutoValue
  public abstract static class Read<T> extends PTransform<PBegin, PCollection<PulsarMessage<T>>> {
    @AutoValue.Builder
    abstract static class Builder<T> {
      abstract Builder<T> setClientUrl(String clientUrl);

      abstract Builder<T> setAdminUrl(String adminUrl);

      abstract Builder<T> setAuthPlugin(String authPlugin);

      abstract Builder<T> setAuthParameters(String authParameters);

      abstract Builder<T> setTopics(List<String> topics);

      abstract Builder<T> setTopicPattern(Pattern pattern);

      abstract Builder<T> setStartTimestamp(Long startTimestamp);

      abstract Builder<T> setEndTimestamp(Long endTimestamp);

      abstract Builder<T> setStartMessageId(MessageId startMessageId);

      abstract Builder<T> setEndMessageId(MessageId endMessageId);

      abstract Builder<T> setSchemaType(SchemaType schemaType);

      abstract Builder<T> setPojo(Class<T> tclass);

      abstract Builder<T> setTopicWatchInterval(Duration duration);

      abstract Builder<T> setReceiverQueueSize(int size);

      abstract Builder<T> setReaderName(String readerName);

      abstract Builder<T> setSubscriptionRolePrefix(String subscriptionRolePrefix);

      abstract Builder<T> setSubscriptionName(String subscriptionName);

      abstract Builder<T> setReadCompacted(boolean readCompacted);

      abstract Builder<T> setKeyHashRanges(List<Range> ranges);

      abstract Builder<T> setMaxPendingChunkedMessage(int maxPendingChunkedMessage);

      abstract Builder<T> setAutoAckOldestChunkedMessageOnQueueFull(
          boolean autoAckOldestChunkedMessageOnQueueFull);

      abstract Builder<T> setExpireTimeOfIncompleteChunkedMessage(
          Duration expireTimeOfIncompleteChunkedMessage);

      abstract Builder<T> setExtractOutputTimestampFn(
          SerializableFunction<Message<T>, Instant> fn);

      abstract Builder<T> setReadTimeout(Duration readTimeout);

      abstract Builder<T> setIdleTimeout(Duration idleTimeout);

      abstract Builder<T> setAckSubscriptionName(String subscriptionName);

      abstract Read<T> build();
    }

    abstract @Nullable String getClientUrl();

    abstract @Nullable String getAdminUrl();

    abstract @Nullable String getAuthPlugin();

    abstract @Nullable String getAuthParameters();

    abstract @Nullable List<String> getTopics();

    abstract @Nullable Pattern getTopicPattern();

    abstract @Nullable Long getStartTimestamp();

    abstract @Nullable Long getEndTimestamp();

    abstract @Nullable MessageId getStartMessageId();

    abstract @Nullable MessageId getEndMessageId();

    abstract @Nullable SchemaType getSchemaType();

    abstract @Nullable Class<T> getPojo();

    abstract @Nullable Duration getTopicWatchInterval();

    abstract int getReceiverQueueSize();

    abstract @Nullable String getReaderName();

    abstract @Nullable String getSubscriptionRolePrefix();

    abstract @Nullable String getSubscriptionName();

    abstract boolean isReadCompacted();

    abstract @Nullable List<Range> getKeyHashRanges();

    abstract int getMaxPendingChunkedMessage();

    abstract boolean isAutoAckOldestChunkedMessageOnQueueFull();

    abstract @Nullable Duration getExpireTimeOfIncompleteChunkedMessage();

    abstract @Nullable SerializableFunction<Message<T>, Instant> getExtractOutputTimestampFn();

    abstract @Nullable Duration getReadTimeout();

    abstract @Nullable Duration getIdleTimeout();

    abstract @Nullable String getAckSubscriptionName();

    /**
     * AutoValue implements this as a builder pre-filled with this instance's values, which is what
     * lets every with* method change a single setting.
     */
    abstract Builder<T> builder();

    public Read<T> withAdminUrl(String url) {
      return builder().setAdminUrl(url).build();
    }

    public Read<T> withClientUrl(String url) {
      return builder().setClientUrl(url).build();
    }

    public Read<T> withAuthPlugin(String authPlugin) {
      return builder().setAuthPlugin(authPlugin).build();
    }

    public Read<T> withAuthParameters(String parameters) {
      return builder().setAuthParameters(parameters).build();
    }

    /**
     * Wraps the single topic in an immutable one-element list, so it passes the topic checks
     * exactly like withTopics with one entry.
     */
    public Read<T> withTopic(String topic) {
      return withTopics(List.of(topic));
    }

    public Read<T> withTopics(List<String> topics) {
      return builder().setTopics(topics).build();
    }

    public Read<T> withTopicPattern(Pattern topicPattern) {
      return builder().setTopicPattern(topicPattern).build();
    }

    public Read<T> withStartTimestamp(Long timestamp) {
      return builder().setStartTimestamp(timestamp).build();
    }

    public Read<T> withEndTimestamp(Long timestamp) {
      return builder().setEndTimestamp(timestamp).build();
    }

    public Read<T> withStartMessageId(MessageId msgId) {
      return builder().setStartMessageId(msgId).build();
    }

    public Read<T> withEndMessageId(MessageId msgId) {
      return builder().setEndMessageId(msgId).build();
    }

    public Read<T> withSchemaType(SchemaType schemaType) {
      return builder().setSchemaType(schemaType).build();
    }

    public Read<T> withPojo(Class<T> pojo) {
      return builder().setPojo(pojo).build();
    }

    public Read<T> withTopicWatchInterval(Duration duration) {
      return builder().setTopicWatchInterval(duration).build();
    }

    public Read<T> withReceiverQueueSize(int receiverQueueSize) {
      return builder().setReceiverQueueSize(receiverQueueSize).build();
    }

    public Read<T> withReaderName(String readerName) {
      return builder().setReaderName(readerName).build();
    }

    public Read<T> withSubscriptionRolePrefix(String subscriptionRolePrefix) {
      return builder().setSubscriptionRolePrefix(subscriptionRolePrefix).build();
    }

    public Read<T> withSubscriptionName(String subscriptionName) {
      return builder().setSubscriptionName(subscriptionName).build();
    }

    public Read<T> withReadCompacted(boolean readCompacted) {
      return builder().setReadCompacted(readCompacted).build();
    }

    /**
     * Replaces any ranges set before rather than adding to them.
     */
    public Read<T> withKeyHashRange(List<Range> ranges) {
      return builder().setKeyHashRanges(ranges).build();
    }

    public Read<T> withMaxPendingChunkedMessage(int maxPendingChunkedMessage) {
      return builder().setMaxPendingChunkedMessage(maxPendingChunkedMessage).build();
    }

    public Read<T> withAutoAckOldestChunkedMessageOnQueueFull(
        boolean autoAckOldestChunkedMessageOnQueueFull) {
      return builder()
          .setAutoAckOldestChunkedMessageOnQueueFull(autoAckOldestChunkedMessageOnQueueFull)
          .build();
    }

    public Read<T> withExpireTimeOfIncompleteChunkedMessage(Duration duration) {
      return builder().setExpireTimeOfIncompleteChunkedMessage(duration).build();
    }

    public Read<T> withExtractOutputTimestampFn(
        SerializableFunction<Message<T>, Instant> timestampFn) {
      return builder().setExtractOutputTimestampFn(timestampFn).build();
    }

    /**
     * Restores the default: the output timestamp comes from the message's publish time.
     */
    public Read<T> withPublishTime() {
      return withExtractOutputTimestampFn(ExtractOutputTimestampFn.usePublishTime());
    }

    /**
     * Switches output timestamps to the worker's clock at the time each message is handled.
     */
    public Read<T> withProcessingTime() {
      return withExtractOutputTimestampFn(ExtractOutputTimestampFn.useProcessingTime());
    }

    public Read<T> withReadTimeout(Duration duration) {
      return builder().setReadTimeout(duration).build();
    }

    public Read<T> withIdleTimeout(Duration duration) {
      return builder().setIdleTimeout(duration).build();
    }

    public Read<T> withAckSubscriptionName(String subscriptionName) {
      return builder().setAckSubscriptionName(subscriptionName).build();
    }

    /**
     * Validation runs at pipeline construction, so a bad combination fails before any Pulsar
     * connection is made.
     */
    @Override
    public PCollection<PulsarMessage<T>> expand(PBegin input) {
      checkArguments();
      return input.apply(new ReadFromPulsar<>(this));
    }

    /**
     * Taken together, the three topic checks require exactly one of a non-empty topic list or a
     * pattern. For example, neither set fails the first check; a pattern with an empty list passes
     * the first two checks but fails the third, because the list is non-null. The client and admin
     * URLs are not checked here.
     */
    private void checkArguments() {
      checkArgument(getPojo() != null, "pojo class can not be null");
      checkArgument(getSchemaType() != null, "schema type can not be null");

      // Without a pattern, a non-empty topic list is required.
      if (getTopicPattern() == null) {
        checkArgument(
            getTopics() != null && !getTopics().isEmpty(),
            "topic(s) and topicPattern are mutually exclusive. "
                + "Please set only one of them.");
      }

      // With no usable topic list, a pattern is required.
      if (getTopics() == null || getTopics().isEmpty()) {
        checkArgument(
            getTopicPattern() != null,
            "topic(s) and topicPattern are mutually exclusive. "
                + "Please set only one of them.");
      }

      // Any topic list, even an empty one, rules out a pattern.
      if (getTopics() != null) {
        checkArgument(
            getTopicPattern() == null,
            "topic(s) and topicPattern are mutually exclusive. "
                + "Please set only one of them.");
      }
      // Each end of the range may be given as a message ID or a timestamp, never both; leaving
      // both unset is allowed.
      checkArgument(
          getStartMessageId() == null || getStartTimestamp() == null,
          "startMessageId and startTimestamp are optional but mutually exclusive. "
              + "Please set only one of them.");
      checkArgument(
          getEndMessageId() == null || getEndTimestamp() == null,
          "endMessageId and endTimestamp are optional but mutually exclusive. "
              + "Please set only one of them.");

      // Message IDs are tied to a single topic, so they are rejected when there are two or more
      // topics or when a pattern may match several.
      if ((getTopics() != null && getTopics().size() > 1) || getTopicPattern() != null) {
        checkArgument(
            getStartMessageId() == null && getEndMessageId() == null,
            "startMessageId and endMessageId should only by used when there is only 1 topic set.");
      }
    }
  }

  /**
   * Factories for the functions that pick each element's output timestamp from a Pulsar message.
   */
  static class ExtractOutputTimestampFn {
    public static <T> SerializableFunction<Message<T>, Instant> useProcessingTime() {
      // Processing time is read on the worker, so a retried message may get a different timestamp.
      return message -> Instant.now();
    }

    /**
     * Pulsar's publish time is epoch milliseconds, which the Joda Instant constructor takes
     * directly.
     */
    public static <T> SerializableFunction<Message<T>, Instant> usePublishTime() {
      return message -> new Instant(message.getPublishTime());
    }
  }

  /**
   * Expands a validated Read into topic discovery followed by the actual reading.
   */
  static class ReadFromPulsar<T> extends PTransform<PBegin, PCollection<PulsarMessage<T>>> {

    Read<T> read;

    ReadFromPulsar(Read<T> read) {
      this.read = read;
    }

    /**
     * The watch branch is taken only when both a pattern and a watch interval are set. A pattern
     * without an interval is expanded once, like a fixed topic list.
     */
    @Override
    public PCollection<PulsarMessage<T>> expand(PBegin input) {
      PCollection<PulsarSourceDescriptor> output;

      // Impulse emits a single element that starts the Watch. The Watch then polls
      // WatchPartitionFn at the given interval and emits only topic names it has not emitted
      // before, so each newly created partition yields one new descriptor.
      if (read.getTopicPattern() != null && read.getTopicWatchInterval() != null) {
        output =
            input
                .apply(Impulse.create())
                .apply(
                    "Match new TopicPartitions",
                    Watch.growthOf(new WatchPartitionFn(read))
                        .withPollInterval(read.getTopicWatchInterval()))
                .apply(
                    ParDo.of(
                        new DoFn<KV<byte[], String>, PulsarSourceDescriptor>() {
                          // Builds a descriptor from the discovered topic name plus the shared
                          // range and connection settings of the Read; the key of the pair is the
                          // impulse element and is unused.
                          @ProcessElement
                          public void processElement(
                              @Element KV<byte[], String> partition,
                              OutputReceiver<PulsarSourceDescriptor> receiver) {
                            receiver.output(
                                PulsarSourceDescriptor.of(
                                    partition.getValue(),
                                    read.getStartTimestamp(),
                                    read.getEndTimestamp(),
                                    read.getStartMessageId(),
                                    read.getEndMessageId(),
                                    read.getClientUrl(),
                                    read.getAdminUrl(),
                                    read.getAuthPlugin(),
                                    read.getAuthParameters()));
                          }
                        }));
      } else if (read.getTopics() != null || read.getTopicPattern() != null) {
        // One-shot path: the single impulse element triggers one run of
        // GeneratePulsarSourceDescriptor, which emits every topic or partition found at that
        // moment.
        output =
            input
                .getPipeline()
                .apply(Impulse.create())
                .apply(ParDo.of(new GeneratePulsarSourceDescriptor(read)));
      } else {
        // Only reachable when ReadFromPulsar is applied without the topic checks of Read.expand.
        throw new IllegalArgumentException("Either topic, topics or topicPattern must be set");
      }

      // The coder is built from the schema type and pojo class, which is why Read requires both.
      // ReadFromPulsarDoFn is given this transform and so has access to the Read settings.
      return output
          .apply(ParDo.of(new ReadFromPulsarDoFn<>(this)))
          .setCoder(PulsarMessageCoder.of(read.getSchemaType(), read.getPojo()));
    }
  }

  /**
   * Poll function for Watch: each poll lists the topics currently matching the pattern, with only
   * the admin connection settings kept from the Read.
   */
  private static class WatchPartitionFn extends Watch.Growth.PollFn<byte[], String> {
    private static final Logger LOG = LoggerFactory.getLogger(WatchPartitionFn.class);
    private final @Nullable Pattern topicPattern;
    private final @Nullable String adminUrl;
    private final @Nullable String authPlugin;
    private final @Nullable String authParams;

    /**
     * Takes a raw Read because only non-generic settings are copied.
     */
    WatchPartitionFn(Read read) {
      this.topicPattern = read.getTopicPattern();
      this.adminUrl = read.getAdminUrl();
      this.authPlugin = read.getAuthPlugin();
      this.authParams = read.getAuthParameters();
    }

    /**
     * The result is always incomplete, so the Watch never ends on its own and keeps polling. Both
     * the result timestamp and the watermark are the poll time.
     */
    @Override
    public Watch.Growth.PollResult<String> apply(byte[] element, Contextful.Fn.Context context) {
      Instant now = Instant.now();
      return Watch.Growth.PollResult.incomplete(now, getAllTopicPartitions()).withWatermark(now);
    }

    /**
     * Opens a new admin client for each poll and closes it through try-with-resources. Client
     * build and admin failures are logged and rethrown unchecked, which fails the poll.
     */
    private List<String> getAllTopicPartitions() {
      try (PulsarAdmin admin =
          PulsarAdmin.builder()
              .authentication(authPlugin, authParams)
              .serviceHttpUrl(adminUrl)
              .build()) {
        return PulsarIO.getAllTopicPartitions(admin, topicPattern);
      } catch (PulsarClientException | PulsarAdminException e) {
        LOG.error("Failed to get all topic partitions", e);
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Lists topics by pattern using only the namespace named by the pattern's own text, so the
   * pattern must start with a plain namespace prefix and can never match topics in other
   * namespaces.
   */
  private static List<String> getAllTopicPartitions(PulsarAdmin admin, Pattern topicPattern)
      throws PulsarAdminException {
    String regex = topicPattern.pattern();
    // Parses the regex source as a topic name only to extract its namespace part.
    TopicName destination = TopicName.get(regex);
    NamespaceName namespaceName = destination.getNamespaceObject();
    // Fetches the namespace's whole topic list, as the admin API returns it, before any filtering.
    List<String> partitionedTopicList = admin.topics().getList(namespaceName.toString());
    // get topics that match topicPattern
    return TopicList.filterTopics(partitionedTopicList, topicPattern);
  }

  /**
   * Turns a fixed topic list or a pattern into one descriptor per concrete topic or partition in a
   * single pass, copying every setting it needs into fields at construction.
   */
  static class GeneratePulsarSourceDescriptor extends DoFn<byte[], PulsarSourceDescriptor> {

    private static final Logger LOG = LoggerFactory.getLogger(GeneratePulsarSourceDescriptor.class);

    private final @Nullable Long startReadTime;
    private final @Nullable Long stopReadTime;
    final @Nullable List<String> topics;
    private final @Nullable Pattern topicPattern;
    private final @Nullable String clientUrl;
    private final @Nullable String adminUrl;
    private final @Nullable String authPlugin;
    private final @Nullable String authParams;
    private final @Nullable MessageId startMessageId;
    private final @Nullable MessageId endMessageId;

    GeneratePulsarSourceDescriptor(Read<?> read) {
      this.topics = read.getTopics();
      this.topicPattern = read.getTopicPattern();
      this.startReadTime = read.getStartTimestamp();
      this.stopReadTime = read.getEndTimestamp();
      this.clientUrl = read.getClientUrl();
      this.adminUrl = read.getAdminUrl();
      this.authPlugin = read.getAuthPlugin();
      this.authParams = read.getAuthParameters();
      this.startMessageId = read.getStartMessageId();
      this.endMessageId = read.getEndMessageId();
    }

    /**
     * Runs once for the single impulse element, using one admin client for all lookups and closing
     * it at the end.
     */
    @ProcessElement
    public void processElement(OutputReceiver<PulsarSourceDescriptor> receiver) {
      try (PulsarAdmin admin =
          PulsarAdmin.builder()
              .authentication(authPlugin, authParams)
              .serviceHttpUrl(adminUrl)
              .build()) {
        // A set, so a topic reached twice is emitted once. For example, listing both "t" and
        // "t-partition-0" for a two-partition topic "t" yields t-partition-0 and t-partition-1
        // once each. The set does not keep input order.
        Set<String> partitionedTopics = new HashSet<>();
        if (topicPattern != null) {
          partitionedTopics.addAll(getAllTopicPartitions(admin, topicPattern));
        } else {
          // Only reached without a pattern, which checkArguments pairs with a non-empty topic
          // list.
          for (String topic : topics) {
            TopicName topicName = TopicName.get(topic);
            // A name that already denotes one partition is used as given, with no admin lookup.
            if (topicName.isPartitioned()) {
              partitionedTopics.add(topic);
            } else {
              try {
                PartitionedTopicMetadata metadata = admin.topics().getPartitionedTopicMetadata(topic);
                // Zero partitions marks a non-partitioned topic, which is read under its own name.
                if (metadata.partitions == 0) {
                  partitionedTopics.add(topic);
                } else {
                  // A partitioned topic expands to its numbered partitions; for example "orders"
                  // with 3 partitions gives orders-partition-0, orders-partition-1 and
                  // orders-partition-2.
                  for (int i = 0; i < metadata.partitions; i++) {
                    partitionedTopics.add(topic + "-partition-" + i);
                  }
                }
              } catch (PulsarAdminException e) {
                // The metadata failure is rethrown unchecked, so it escapes the outer catch, which
                // handles only checked exceptions.
                LOG.error("Failed to get partitioned topic metadata for topic {}", topic, e);
                throw new RuntimeException(e);
              }
            }
          }
        }
        // Every descriptor carries the same range bounds and connection settings; only the topic
        // differs.
        for (String topic : partitionedTopics) {
          LOG.info(
              "Adding topic {} to PulsarSourceDescriptor startReadTime: {} stopReadTime: {} startMessageId: {} endMessageId: {}",
              topic,
              startReadTime,
              stopReadTime,
              startMessageId,
              endMessageId);
          receiver.output(
              PulsarSourceDescriptor.of(
                  topic,
                  startReadTime,
                  stopReadTime,
                  startMessageId,
                  endMessageId,
                  clientUrl,
                  adminUrl,
                  authPlugin,
                  authParams));
        }

      } catch (PulsarClientException | PulsarAdminException e) {
        // Reached when building the admin client or listing by pattern fails; the unchecked
        // rethrow fails the bundle.
        LOG.error("Failed to get partitioned topic metadata", e);
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Raw-byte writer: sets the schema type and pojo class that Write.expand requires.
   */
  public static Write<byte[]> writeBytes() {
    return PulsarIO.<byte[]>write().withSchemaType(SchemaType.BYTES).withPojo(byte[].class);
  }

  /**
   * Starts a Write with defaults of non-blocking full queues, batching on, chunking off, automatic
   * partition updates, no lazy-start producers, a round-robin switch frequency of 10, batches of
   * up to 1000 messages or 131072 bytes (1024 * 128), LZ4 compression and up to 3 retries. Client
   * URL and topic stay null.
   */
  public static <T> Write<T> write() {
    return new AutoValue_PulsarIO_Write.Builder<T>()
        .setBlockIfQueueFull(false)
        .setEnableBatching(true)
        .setEnableChunking(false)
        .setAutoUpdatePartitions(true)
        .setEnableLazyStartPartitionedProducers(false)
        .setRoundRobinRouterBatchingPartitionSwitchFrequency(10)
        .setBatchingMaxMessages(1000)
        .setBatchingMaxBytes(1024 * 128)
        .setCompressionType(CompressionType.LZ4)
        .setMaxRetryCount(3)
        .build();
  }

  /**
   * Immutable write configuration with the same copy-on-change pattern as Read: each with* method
   * builds a new instance through builder().
   */
  @AutoValue
  public abstract static class Write<T> extends PTransform<PCollection<T>, PDone> {
    @AutoValue.Builder
    abstract static class Builder<T> {

      abstract Builder<T> setClientUrl(String clientUrl);

      abstract Builder<T> setAuthPlugin(String authPlugin);

      abstract Builder<T> setAuthParameters(String authParameters);

      abstract Builder<T> setTopic(String topic);

      abstract Builder<T> setSchemaType(SchemaType schemaType);

      abstract Builder<T> setPojo(Class<T> pojo);

      abstract Builder<T> setProducerName(String producerName);

      abstract Builder<T> setAccessMode(ProducerAccessMode accessMode);

      abstract Builder<T> setSendTimeout(Duration sendTimeout);

      abstract Builder<T> setMaxPendingMessages(int maxPendingMessages);

      abstract Builder<T> setBlockIfQueueFull(boolean blockIfQueueFull);

      abstract Builder<T> setHashingScheme(HashingScheme hashingScheme);

      abstract Builder<T> setCompressionType(CompressionType compressionType);

      abstract Builder<T> setEnableBatching(boolean enableBatching);

      abstract Builder<T> setEnableChunking(boolean enableChunking);

      abstract Builder<T> setChunkMaxMessageSize(Integer chunkMaxMessageSize);

      abstract Builder<T> setBatchingMaxPublishDelay(Duration batchingMaxPublishDelay);

      abstract Builder<T> setRoundRobinRouterBatchingPartitionSwitchFrequency(
          int roundRobinRouterBatchingPartitionSwitchFrequency);

      abstract Builder<T> setBatchingMaxMessages(int batchingMaxMessages);

      abstract Builder<T> setBatchingMaxBytes(int batchingMaxBytes);

      abstract Builder<T> setBatcherBuilder(BatcherBuilder batcherBuilder);

      abstract Builder<T> setInitialSequenceId(Long initialSequenceId);

      abstract Builder<T> setProperties(Map<String, String> properties);

      abstract Builder<T> setAutoUpdatePartitions(boolean autoUpdatePartitions);

      abstract Builder<T> setAutoUpdatePartitionsInterval(Duration autoUpdatePartitionsInterval);

      abstract Builder<T> setEnableLazyStartPartitionedProducers(
          boolean enableLazyStartPartitionedProducers);

      abstract Builder<T> setMaxRetryCount(int maxRetryCount);

      abstract Write<T> build();
    }

    abstract @Nullable String getClientUrl();

    abstract @Nullable String getAuthPlugin();

    abstract @Nullable String getAuthParameters();

    abstract @Nullable String getTopic();

    abstract @Nullable SchemaType getSchemaType();

    abstract @Nullable Class<T> getPojo();

    abstract @Nullable String getProducerName();

    abstract @Nullable ProducerAccessMode getAccessMode();

    abstract @Nullable Duration getSendTimeout();

    /**
     * Boxed so that an unset value stays null, unlike the primitive settings that always carry a
     * default.
     */
    abstract @Nullable Integer getMaxPendingMessages();

    abstract boolean isBlockIfQueueFull();

    abstract @Nullable HashingScheme getHashingScheme();

    abstract @Nullable CompressionType getCompressionType();

    abstract boolean isEnableBatching();

    abstract boolean isEnableChunking();

    abstract @Nullable Integer getChunkMaxMessageSize();

    abstract @Nullable Duration getBatchingMaxPublishDelay();

    abstract int getRoundRobinRouterBatchingPartitionSwitchFrequency();

    abstract int getBatchingMaxMessages();

    abstract int getBatchingMaxBytes();

    abstract @Nullable BatcherBuilder getBatcherBuilder();

    abstract @Nullable Long getInitialSequenceId();

    abstract @Nullable Map<String, String> getProperties();

    abstract boolean isAutoUpdatePartitions();

    abstract @Nullable Duration getAutoUpdatePartitionsInterval();

    abstract boolean isEnableLazyStartPartitionedProducers();

    abstract int getMaxRetryCount();

    /**
     * AutoValue fills this builder with the current instance's values.
     */
    abstract Builder<T> builder();

    public Write<T> withClientUrl(String url) {
      return builder().setClientUrl(url).build();
    }

    public Write<T> withAuthPlugin(String authPlugin) {
      return builder().setAuthPlugin(authPlugin).build();
    }

    public Write<T> withAuthParameters(String authParameters) {
      return builder().setAuthParameters(authParameters).build();
    }

    public Write<T> withTopic(String topic) {
      return builder().setTopic(topic).build();
    }

    public Write<T> withSchemaType(SchemaType schemaType) {
      return builder().setSchemaType(schemaType).build();
    }

    public Write<T> withPojo(Class<T> pojo) {
      return builder().setPojo(pojo).build();
    }

    public Write<T> withProducerName(String producerName) {
      return builder().setProducerName(producerName).build();
    }

    public Write<T> withAccessMode(ProducerAccessMode accessMode) {
      return builder().setAccessMode(accessMode).build();
    }

    public Write<T> withSendTimeout(Duration sendTimeout) {
      return builder().setSendTimeout(sendTimeout).build();
    }

    public Write<T> withMaxPendingMessages(int maxPendingMessages) {
      return builder().setMaxPendingMessages(maxPendingMessages).build();
    }

    public Write<T> withBlockIfQueueFull(boolean blockIfQueueFull) {
      return builder().setBlockIfQueueFull(blockIfQueueFull).build();
    }

    public Write<T> withHashingScheme(HashingScheme hashingScheme) {
      return builder().setHashingScheme(hashingScheme).build();
    }

    public Write<T> withCompressionType(CompressionType compressionType) {
      return builder().setCompressionType(compressionType).build();
    }

    public Write<T> withEnableBatching(boolean enableBatching) {
      return builder().setEnableBatching(enableBatching).build();
    }

    public Write<T> withEnableChunking(boolean enableChunking) {
      return builder().setEnableChunking(enableChunking).build();
    }

    public Write<T> withChunkMaxMessageSize(Integer chunkMaxMessageSize) {
      return builder().setChunkMaxMessageSize(chunkMaxMessageSize).build();
    }

    public Write<T> withBatchingMaxPublishDelay(Duration batchingMaxPublishDelay) {
      return builder().setBatchingMaxPublishDelay(batchingMaxPublishDelay).build();
    }

    public Write<T> withRoundRobinRouterBatchingPartitionSwitchFrequency(
        int roundRobinRouterBatchingPartitionSwitchFrequency) {
      return builder()
          .setRoundRobinRouterBatchingPartitionSwitchFrequency(
              roundRobinRouterBatchingPartitionSwitchFrequency)
          .build();
    }

    public Write<T> withBatchingMaxMessages(int batchingMaxMessages) {
      return builder().setBatchingMaxMessages(batchingMaxMessages).build();
    }

    public Write<T> withBatchingMaxBytes(int batchingMaxBytes) {
      return builder().setBatchingMaxBytes(batchingMaxBytes).build();
    }

    public Write<T> withBatcherBuilder(BatcherBuilder batcherBuilder) {
      return builder().setBatcherBuilder(batcherBuilder).build();
    }

    /**
     * The primitive argument is boxed when stored, so once this is called the value is never null.
     */
    public Write<T> withInitialSequenceId(long initialSequenceId) {
      return builder().setInitialSequenceId(initialSequenceId).build();
    }

    public Write<T> withProperties(Map<String, String> properties) {
      return builder().setProperties(properties).build();
    }

    public Write<T> withAutoUpdatePartitions(boolean autoUpdatePartitions) {
      return builder().setAutoUpdatePartitions(autoUpdatePartitions).build();
    }

    public Write<T> withAutoUpdatePartitionsInterval(Duration autoUpdatePartitionsInterval) {
      return builder().setAutoUpdatePartitionsInterval(autoUpdatePartitionsInterval).build();
    }

    public Write<T> withEnableLazyStartPartitionedProducers(
        boolean enableLazyStartPartitionedProducers) {
      return builder()
          .setEnableLazyStartPartitionedProducers(enableLazyStartPartitionedProducers)
          .build();
    }

    public Write<T> withMaxRetryCount(int maxRetryCount) {
      return builder().setMaxRetryCount(maxRetryCount).build();
    }

    /**
     * Checks the four settings needed to connect and encode before adding the writing step; the
     * optional settings may stay null.
     */
    @Override
    public PDone expand(PCollection<T> input) {
      checkArgument(getClientUrl() != null, "clientUrl can not be null");
      checkArgument(getTopic() != null, "topic can not be null");
      checkArgument(getPojo() != null, "pojo class can not be null");
      checkArgument(getSchemaType() != null, "schema type can not be null");
      // The writer DoFn receives this whole configuration; the transform returns PDone because it
      // produces no output collection.
      input.apply(ParDo.of(new WriteToPulsarDoFn<>(this)));
      return PDone.in(input.getPipeline());
    }
  }
}
