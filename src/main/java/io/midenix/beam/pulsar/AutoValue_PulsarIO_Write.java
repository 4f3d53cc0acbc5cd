/*
 * Holds one fixed set of producer settings for a Pulsar write, plus a mutable Builder that
 * assembles them. Values enter through the Builder's setters. For the nine primitive settings,
 * each setter also records a bit in a mask, and build() refuses to create an instance until all
 * nine bits are present, while the object-typed settings may stay null. The resulting instance
 * exposes each value through an overriding getter and compares and hashes by every setting. It can
 * also hand back a Builder seeded with its current values, so a copy can be changed one setting at
 * a time.
 */
package io.midenix.beam.pulsar;

import java.util.Map;

import org.apache.pulsar.client.api.BatcherBuilder;
import org.apache.pulsar.client.api.CompressionType;
import org.apache.pulsar.client.api.HashingScheme;
import org.apache.pulsar.client.api.ProducerAccessMode;
import org.apache.pulsar.common.schema.SchemaType;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.joda.time.Duration;

/**
 * Every field is final and assigned once in the private constructor, whose only caller here is
 * Builder.build(), so every instance of this class has all nine primitive settings explicitly
 * chosen by the caller.
 */
final class AutoValue_PulsarIO_Write<T> extends PulsarIO.Write<T> {

  private final @Nullable String clientUrl;

  private final @Nullable String authPlugin;

  private final @Nullable String authParameters;

  private final @Nullable String topic;

  private final @Nullable SchemaType schemaType;

  /**
   * Only stored and compared here; the type parameter T of the whole write is tied to this class
   * object, so a builder for one T cannot be given the class of another.
   */
  private final @Nullable Class<T> pojo;

  private final @Nullable String producerName;

  private final @Nullable ProducerAccessMode accessMode;

  private final @Nullable Duration sendTimeout;

  /**
   * Kept boxed so it can be null when never set, even though the builder's setter takes a plain
   * int.
   */
  private final @Nullable Integer maxPendingMessages;

  /**
   * Primitive settings like this one have no null state, so the builder tracks separately whether
   * a value was given rather than relying on a default.
   */
  private final boolean blockIfQueueFull;

  private final @Nullable HashingScheme hashingScheme;

  private final @Nullable CompressionType compressionType;

  private final boolean enableBatching;

  private final boolean enableChunking;

  private final @Nullable Integer chunkMaxMessageSize;

  private final @Nullable Duration batchingMaxPublishDelay;

  private final int roundRobinRouterBatchingPartitionSwitchFrequency;

  private final int batchingMaxMessages;

  private final int batchingMaxBytes;

  private final @Nullable BatcherBuilder batcherBuilder;

  private final @Nullable Long initialSequenceId;

  /**
   * The map reference arrives from the builder unchanged, so later changes made through that same
   * map are seen here and alter the results of equals and hashCode.
   */
  private final @Nullable Map<String, String> properties;

  private final boolean autoUpdatePartitions;

  private final @Nullable Duration autoUpdatePartitionsInterval;

  private final boolean enableLazyStartPartitionedProducers;

  private final int maxRetryCount;

  /**
   * Parameters follow field order and build() passes them positionally, so adding, removing or
   * reordering a setting means updating this list, the build() call, the copying Builder
   * constructor, equals and hashCode together. No value is checked here; nulls are accepted for
   * every reference-typed setting.
   */
  private AutoValue_PulsarIO_Write(
      @Nullable String clientUrl,
      @Nullable String authPlugin,
      @Nullable String authParameters,
      @Nullable String topic,
      @Nullable SchemaType schemaType,
      @Nullable Class<T> pojo,
      @Nullable String producerName,
      @Nullable ProducerAccessMode accessMode,
      @Nullable Duration sendTimeout,
      @Nullable Integer maxPendingMessages,
      boolean blockIfQueueFull,
      @Nullable HashingScheme hashingScheme,
      @Nullable CompressionType compressionType,
      boolean enableBatching,
      boolean enableChunking,
      @Nullable Integer chunkMaxMessageSize,
      @Nullable Duration batchingMaxPublishDelay,
      int roundRobinRouterBatchingPartitionSwitchFrequency,
      int batchingMaxMessages,
      int batchingMaxBytes,
      @Nullable BatcherBuilder batcherBuilder,
      @Nullable Long initialSequenceId,
      @Nullable Map<String, String> properties,
      boolean autoUpdatePartitions,
      @Nullable Duration autoUpdatePartitionsInterval,
      boolean enableLazyStartPartitionedProducers,
      int maxRetryCount) {
    this.clientUrl = clientUrl;
    this.authPlugin = authPlugin;
    this.authParameters = authParameters;
    this.topic = topic;
    this.schemaType = schemaType;
    this.pojo = pojo;
    this.producerName = producerName;
    this.accessMode = accessMode;
    this.sendTimeout = sendTimeout;
    this.maxPendingMessages = maxPendingMessages;
    this.blockIfQueueFull = blockIfQueueFull;
    this.hashingScheme = hashingScheme;
    this.compressionType = compressionType;
    this.enableBatching = enableBatching;
    this.enableChunking = enableChunking;
    this.chunkMaxMessageSize = chunkMaxMessageSize;
    this.batchingMaxPublishDelay = batchingMaxPublishDelay;
    // Split across two lines only because of the long name; it is a plain assignment like the
    // others.
    this.roundRobinRouterBatchingPartitionSwitchFrequency =
        roundRobinRouterBatchingPartitionSwitchFrequency;
    this.batchingMaxMessages = batchingMaxMessages;
    this.batchingMaxBytes = batchingMaxBytes;
    this.batcherBuilder = batcherBuilder;
    this.initialSequenceId = initialSequenceId;
    this.properties = properties;
    this.autoUpdatePartitions = autoUpdatePartitions;
    this.autoUpdatePartitionsInterval = autoUpdatePartitionsInterval;
    this.enableLazyStartPartitionedProducers = enableLazyStartPartitionedProducers;
    this.maxRetryCount = maxRetryCount;
  }

  /**
   * Each getter returns the stored value itself with no defaulting, so callers must handle null
   * for every reference-typed setting that was never set on the builder.
   */
  @Override
  @Nullable String getClientUrl() {
    return clientUrl;
  }

  @Override
  @Nullable String getAuthPlugin() {
    return authPlugin;
  }

  @Override
  @Nullable String getAuthParameters() {
    return authParameters;
  }

  @Override
  @Nullable String getTopic() {
    return topic;
  }

  @Override
  @Nullable SchemaType getSchemaType() {
    return schemaType;
  }

  @Override
  @Nullable Class<T> getPojo() {
    return pojo;
  }

  @Override
  @Nullable String getProducerName() {
    return producerName;
  }

  @Override
  @Nullable ProducerAccessMode getAccessMode() {
    return accessMode;
  }

  @Override
  @Nullable Duration getSendTimeout() {
    return sendTimeout;
  }

  @Override
  @Nullable Integer getMaxPendingMessages() {
    return maxPendingMessages;
  }

  /**
   * Boolean settings use is-prefixed getters; equals reads them from the other object through
   * these same names.
   */
  @Override
  boolean isBlockIfQueueFull() {
    return blockIfQueueFull;
  }

  @Override
  @Nullable HashingScheme getHashingScheme() {
    return hashingScheme;
  }

  @Override
  @Nullable CompressionType getCompressionType() {
    return compressionType;
  }

  @Override
  boolean isEnableBatching() {
    return enableBatching;
  }

  @Override
  boolean isEnableChunking() {
    return enableChunking;
  }

  @Override
  @Nullable Integer getChunkMaxMessageSize() {
    return chunkMaxMessageSize;
  }

  @Override
  @Nullable Duration getBatchingMaxPublishDelay() {
    return batchingMaxPublishDelay;
  }

  @Override
  int getRoundRobinRouterBatchingPartitionSwitchFrequency() {
    return roundRobinRouterBatchingPartitionSwitchFrequency;
  }

  @Override
  int getBatchingMaxMessages() {
    return batchingMaxMessages;
  }

  @Override
  int getBatchingMaxBytes() {
    return batchingMaxBytes;
  }

  @Override
  @Nullable BatcherBuilder getBatcherBuilder() {
    return batcherBuilder;
  }

  @Override
  @Nullable Long getInitialSequenceId() {
    return initialSequenceId;
  }

  /**
   * Returns the same map object that was given to the builder, not a copy.
   */
  @Override
  @Nullable Map<String, String> getProperties() {
    return properties;
  }

  @Override
  boolean isAutoUpdatePartitions() {
    return autoUpdatePartitions;
  }

  @Override
  @Nullable Duration getAutoUpdatePartitionsInterval() {
    return autoUpdatePartitionsInterval;
  }

  @Override
  boolean isEnableLazyStartPartitionedProducers() {
    return enableLazyStartPartitionedProducers;
  }

  /**
   * Always holds a value explicitly set through the builder, since build() fails without it.
   */
  @Override
  int getMaxRetryCount() {
    return maxRetryCount;
  }

  /**
   * Two instances are equal exactly when all twenty-seven settings match, checked in field order.
   * The identity test first makes comparing an object with itself cost nothing.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any PulsarIO.Write is accepted, not only this class, and the other side is read through its
    // getters, so another implementation holding the same values compares equal.
    if (o instanceof PulsarIO.Write) {
      PulsarIO.Write<?> that = (PulsarIO.Write<?>) o;
      // For each nullable setting, null matches only null, and otherwise the stored value's own
      // equals decides; primitive settings compare with ==. The chain of && stops at the first
      // mismatch, so cheap differences early in the list end the check quickly.
      return (this.clientUrl == null
              ? that.getClientUrl() == null
              : this.clientUrl.equals(that.getClientUrl()))
          && (this.authPlugin == null
              ? that.getAuthPlugin() == null
              : this.authPlugin.equals(that.getAuthPlugin()))
          && (this.authParameters == null
              ? that.getAuthParameters() == null
              : this.authParameters.equals(that.getAuthParameters()))
          && (this.topic == null ? that.getTopic() == null : this.topic.equals(that.getTopic()))
          && (this.schemaType == null
              ? that.getSchemaType() == null
              : this.schemaType.equals(that.getSchemaType()))
          && (this.pojo == null ? that.getPojo() == null : this.pojo.equals(that.getPojo()))
          && (this.producerName == null
              ? that.getProducerName() == null
              : this.producerName.equals(that.getProducerName()))
          && (this.accessMode == null
              ? that.getAccessMode() == null
              : this.accessMode.equals(that.getAccessMode()))
          && (this.sendTimeout == null
              ? that.getSendTimeout() == null
              : this.sendTimeout.equals(that.getSendTimeout()))
          && (this.maxPendingMessages == null
              ? that.getMaxPendingMessages() == null
              : this.maxPendingMessages.equals(that.getMaxPendingMessages()))
          && (this.blockIfQueueFull == that.isBlockIfQueueFull())
          && (this.hashingScheme == null
              ? that.getHashingScheme() == null
              : this.hashingScheme.equals(that.getHashingScheme()))
          && (this.compressionType == null
              ? that.getCompressionType() == null
              : this.compressionType.equals(that.getCompressionType()))
          && (this.enableBatching == that.isEnableBatching())
          && (this.enableChunking == that.isEnableChunking())
          && (this.chunkMaxMessageSize == null
              ? that.getChunkMaxMessageSize() == null
              : this.chunkMaxMessageSize.equals(that.getChunkMaxMessageSize()))
          && (this.batchingMaxPublishDelay == null
              ? that.getBatchingMaxPublishDelay() == null
              : this.batchingMaxPublishDelay.equals(that.getBatchingMaxPublishDelay()))
          && (this.roundRobinRouterBatchingPartitionSwitchFrequency
              == that.getRoundRobinRouterBatchingPartitionSwitchFrequency())
          && (this.batchingMaxMessages == that.getBatchingMaxMessages())
          && (this.batchingMaxBytes == that.getBatchingMaxBytes())
          && (this.batcherBuilder == null
              ? that.getBatcherBuilder() == null
              : this.batcherBuilder.equals(that.getBatcherBuilder()))
          && (this.initialSequenceId == null
              ? that.getInitialSequenceId() == null
              : this.initialSequenceId.equals(that.getInitialSequenceId()))
          && (this.properties == null
              ? that.getProperties() == null
              : this.properties.equals(that.getProperties()))
          && (this.autoUpdatePartitions == that.isAutoUpdatePartitions())
          && (this.autoUpdatePartitionsInterval == null
              ? that.getAutoUpdatePartitionsInterval() == null
              : this.autoUpdatePartitionsInterval.equals(that.getAutoUpdatePartitionsInterval()))
          && (this.enableLazyStartPartitionedProducers
              == that.isEnableLazyStartPartitionedProducers())
          && (this.maxRetryCount == that.getMaxRetryCount());
    }
    // Reached for null and for any object that is not a PulsarIO.Write, since instanceof is false
    // for both.
    return false;
  }

  /**
   * Folds in every setting in the same order equals checks them: multiply the running value by
   * 1000003, then XOR in the next setting's hash. Overflow simply wraps as int arithmetic does, so
   * objects that are equal under equals always produce the same result.
   */
  @Override
  public int hashCode() {
    // Worked start: h$ is 1, becomes 1000003 after the first multiply, and stays 1000003 after the
    // XOR when clientUrl is null, because a null setting contributes 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (clientUrl == null) ? 0 : clientUrl.hashCode();
    h$ *= 1000003;
    h$ ^= (authPlugin == null) ? 0 : authPlugin.hashCode();
    h$ *= 1000003;
    h$ ^= (authParameters == null) ? 0 : authParameters.hashCode();
    h$ *= 1000003;
    h$ ^= (topic == null) ? 0 : topic.hashCode();
    h$ *= 1000003;
    h$ ^= (schemaType == null) ? 0 : schemaType.hashCode();
    h$ *= 1000003;
    h$ ^= (pojo == null) ? 0 : pojo.hashCode();
    h$ *= 1000003;
    h$ ^= (producerName == null) ? 0 : producerName.hashCode();
    h$ *= 1000003;
    h$ ^= (accessMode == null) ? 0 : accessMode.hashCode();
    h$ *= 1000003;
    h$ ^= (sendTimeout == null) ? 0 : sendTimeout.hashCode();
    h$ *= 1000003;
    h$ ^= (maxPendingMessages == null) ? 0 : maxPendingMessages.hashCode();
    h$ *= 1000003;
    // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode
    // returns, so true and false still change the hash.
    h$ ^= blockIfQueueFull ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (hashingScheme == null) ? 0 : hashingScheme.hashCode();
    h$ *= 1000003;
    h$ ^= (compressionType == null) ? 0 : compressionType.hashCode();
    h$ *= 1000003;
    h$ ^= enableBatching ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enableChunking ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (chunkMaxMessageSize == null) ? 0 : chunkMaxMessageSize.hashCode();
    h$ *= 1000003;
    h$ ^= (batchingMaxPublishDelay == null) ? 0 : batchingMaxPublishDelay.hashCode();
    h$ *= 1000003;
    // Int settings are XORed in as their own value, since an int's hash is itself.
    h$ ^= roundRobinRouterBatchingPartitionSwitchFrequency;
    h$ *= 1000003;
    h$ ^= batchingMaxMessages;
    h$ *= 1000003;
    h$ ^= batchingMaxBytes;
    h$ *= 1000003;
    h$ ^= (batcherBuilder == null) ? 0 : batcherBuilder.hashCode();
    h$ *= 1000003;
    h$ ^= (initialSequenceId == null) ? 0 : initialSequenceId.hashCode();
    h$ *= 1000003;
    // Relies on the map's own hashCode, which for a standard Map is the sum of its entry hashes,
    // so it depends on the current map contents.
    h$ ^= (properties == null) ? 0 : properties.hashCode();
    h$ *= 1000003;
    h$ ^= autoUpdatePartitions ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (autoUpdatePartitionsInterval == null) ? 0 : autoUpdatePartitionsInterval.hashCode();
    h$ *= 1000003;
    h$ ^= enableLazyStartPartitionedProducers ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= maxRetryCount;
    return h$;
  }

  /**
   * Starts a new builder from this instance's current values with all nine mask bits already set,
   * so build() succeeds immediately. Setters on that builder change only the builder's own fields
   * and never this instance.
   */
  @Override
  PulsarIO.Write.Builder<T> builder() {
    return new AutoValue_PulsarIO_Write.Builder<T>(this);
  }

  /**
   * Mutable counterpart of the outer class. Every setter returns this so calls can be chained, and
   * build() may be called more than once, each time producing a new instance from the current
   * values.
   */
  static final class Builder<T> extends PulsarIO.Write.Builder<T> {
    private @Nullable String clientUrl;
    private @Nullable String authPlugin;
    private @Nullable String authParameters;
    private @Nullable String topic;
    private @Nullable SchemaType schemaType;
    private @Nullable Class<T> pojo;
    private @Nullable String producerName;
    private @Nullable ProducerAccessMode accessMode;
    private @Nullable Duration sendTimeout;
    private @Nullable Integer maxPendingMessages;
    private boolean blockIfQueueFull;
    private @Nullable HashingScheme hashingScheme;
    private @Nullable CompressionType compressionType;
    private boolean enableBatching;
    private boolean enableChunking;
    private @Nullable Integer chunkMaxMessageSize;
    private @Nullable Duration batchingMaxPublishDelay;
    private int roundRobinRouterBatchingPartitionSwitchFrequency;
    private int batchingMaxMessages;
    private int batchingMaxBytes;
    private @Nullable BatcherBuilder batcherBuilder;
    private @Nullable Long initialSequenceId;
    private @Nullable Map<String, String> properties;
    private boolean autoUpdatePartitions;
    private @Nullable Duration autoUpdatePartitionsInterval;
    private boolean enableLazyStartPartitionedProducers;
    private int maxRetryCount;
    /**
     * Bitmask of which primitive settings were given: 1 blockIfQueueFull, 2 enableBatching, 4
     * enableChunking, 8 the round-robin switch frequency, 16 batchingMaxMessages, 32
     * batchingMaxBytes, 64 autoUpdatePartitions, 128 lazy start, 256 maxRetryCount. All nine
     * together sum to 511, which is 0x1ff, and a short is wide enough for that.
     */
    private short set$0;

    /**
     * Starts with every reference null, every primitive false or 0, and the mask at 0, so build()
     * fails until all nine primitive setters have been called.
     */
    Builder() {
    }

    /**
     * Copies each value by reference from any PulsarIO.Write, including the properties map.
     * Because the source already went through build(), every primitive counts as given.
     */
    Builder(PulsarIO.Write<T> source) {
      this.clientUrl = source.getClientUrl();
      this.authPlugin = source.getAuthPlugin();
      this.authParameters = source.getAuthParameters();
      this.topic = source.getTopic();
      this.schemaType = source.getSchemaType();
      this.pojo = source.getPojo();
      this.producerName = source.getProducerName();
      this.accessMode = source.getAccessMode();
      this.sendTimeout = source.getSendTimeout();
      this.maxPendingMessages = source.getMaxPendingMessages();
      this.blockIfQueueFull = source.isBlockIfQueueFull();
      this.hashingScheme = source.getHashingScheme();
      this.compressionType = source.getCompressionType();
      this.enableBatching = source.isEnableBatching();
      this.enableChunking = source.isEnableChunking();
      this.chunkMaxMessageSize = source.getChunkMaxMessageSize();
      this.batchingMaxPublishDelay = source.getBatchingMaxPublishDelay();
      this.roundRobinRouterBatchingPartitionSwitchFrequency =
          source.getRoundRobinRouterBatchingPartitionSwitchFrequency();
      this.batchingMaxMessages = source.getBatchingMaxMessages();
      this.batchingMaxBytes = source.getBatchingMaxBytes();
      this.batcherBuilder = source.getBatcherBuilder();
      this.initialSequenceId = source.getInitialSequenceId();
      this.properties = source.getProperties();
      this.autoUpdatePartitions = source.isAutoUpdatePartitions();
      this.autoUpdatePartitionsInterval = source.getAutoUpdatePartitionsInterval();
      this.enableLazyStartPartitionedProducers = source.isEnableLazyStartPartitionedProducers();
      this.maxRetryCount = source.getMaxRetryCount();
      set$0 = (short) 0x1ff; // all properties set
    }

    /**
     * Setters for reference-typed settings store the value without touching the mask; a setting
     * never given stays null and build() still accepts it.
     */
    @Override
    PulsarIO.Write.Builder<T> setClientUrl(String clientUrl) {
      this.clientUrl = clientUrl;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setAuthPlugin(String authPlugin) {
      this.authPlugin = authPlugin;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setAuthParameters(String authParameters) {
      this.authParameters = authParameters;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setTopic(String topic) {
      this.topic = topic;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setSchemaType(SchemaType schemaType) {
      this.schemaType = schemaType;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setPojo(Class<T> pojo) {
      this.pojo = pojo;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setProducerName(String producerName) {
      this.producerName = producerName;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setAccessMode(ProducerAccessMode accessMode) {
      this.accessMode = accessMode;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setSendTimeout(Duration sendTimeout) {
      this.sendTimeout = sendTimeout;
      return this;
    }

    /**
     * The int is autoboxed into the Integer field, so once this setter has been called the
     * matching getter no longer returns null.
     */
    @Override
    PulsarIO.Write.Builder<T> setMaxPendingMessages(int maxPendingMessages) {
      this.maxPendingMessages = maxPendingMessages;
      return this;
    }

    /**
     * ORing the bit in is idempotent: calling this setter twice keeps the last value, and the bit
     * stays set.
     */
    @Override
    PulsarIO.Write.Builder<T> setBlockIfQueueFull(boolean blockIfQueueFull) {
      this.blockIfQueueFull = blockIfQueueFull;
      set$0 |= (short) 1;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setHashingScheme(HashingScheme hashingScheme) {
      this.hashingScheme = hashingScheme;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setCompressionType(CompressionType compressionType) {
      this.compressionType = compressionType;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setEnableBatching(boolean enableBatching) {
      this.enableBatching = enableBatching;
      set$0 |= (short) 2;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setEnableChunking(boolean enableChunking) {
      this.enableChunking = enableChunking;
      set$0 |= (short) 4;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setChunkMaxMessageSize(Integer chunkMaxMessageSize) {
      this.chunkMaxMessageSize = chunkMaxMessageSize;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setBatchingMaxPublishDelay(Duration batchingMaxPublishDelay) {
      this.batchingMaxPublishDelay = batchingMaxPublishDelay;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setRoundRobinRouterBatchingPartitionSwitchFrequency(
        int roundRobinRouterBatchingPartitionSwitchFrequency) {
      this.roundRobinRouterBatchingPartitionSwitchFrequency =
          roundRobinRouterBatchingPartitionSwitchFrequency;
      // Example: after setting only blockIfQueueFull, enableBatching and this value, the mask is 1
      // | 2 | 8 = 11.
      set$0 |= (short) 8;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setBatchingMaxMessages(int batchingMaxMessages) {
      this.batchingMaxMessages = batchingMaxMessages;
      set$0 |= (short) 16;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setBatchingMaxBytes(int batchingMaxBytes) {
      this.batchingMaxBytes = batchingMaxBytes;
      set$0 |= (short) 32;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setBatcherBuilder(BatcherBuilder batcherBuilder) {
      this.batcherBuilder = batcherBuilder;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setInitialSequenceId(Long initialSequenceId) {
      this.initialSequenceId = initialSequenceId;
      return this;
    }

    /**
     * Keeps the caller's map object itself; later edits to that map before or after build() show
     * through the built instance.
     */
    @Override
    PulsarIO.Write.Builder<T> setProperties(Map<String, String> properties) {
      this.properties = properties;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setAutoUpdatePartitions(boolean autoUpdatePartitions) {
      this.autoUpdatePartitions = autoUpdatePartitions;
      set$0 |= (short) 64;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setAutoUpdatePartitionsInterval(Duration autoUpdatePartitionsInterval) {
      this.autoUpdatePartitionsInterval = autoUpdatePartitionsInterval;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setEnableLazyStartPartitionedProducers(
        boolean enableLazyStartPartitionedProducers) {
      this.enableLazyStartPartitionedProducers = enableLazyStartPartitionedProducers;
      set$0 |= (short) 128;
      return this;
    }

    @Override
    PulsarIO.Write.Builder<T> setMaxRetryCount(int maxRetryCount) {
      this.maxRetryCount = maxRetryCount;
      set$0 |= (short) 256;
      return this;
    }

    /**
     * Checks the mask first and creates nothing if any primitive setting is missing. Otherwise it
     * passes every current value, nulls included, to the private constructor in field order.
     */
    @Override
    PulsarIO.Write<T> build() {
      // Each test below isolates one bit, so the message names every missing setting at once, in
      // bit order, rather than failing on the first one.
      if (set$0 != 0x1ff) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" blockIfQueueFull");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" enableBatching");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" enableChunking");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" roundRobinRouterBatchingPartitionSwitchFrequency");
        }
        if ((set$0 & 16) == 0) {
          missing.append(" batchingMaxMessages");
        }
        if ((set$0 & 32) == 0) {
          missing.append(" batchingMaxBytes");
        }
        if ((set$0 & 64) == 0) {
          missing.append(" autoUpdatePartitions");
        }
        if ((set$0 & 128) == 0) {
          missing.append(" enableLazyStartPartitionedProducers");
        }
        if ((set$0 & 256) == 0) {
          missing.append(" maxRetryCount");
        }
        // Each appended name begins with a space, so the literal needs none after its colon.
        // Worked example: setting everything except maxRetryCount leaves the mask at 255, only the
        // 256 test fires, and the message reads "Missing required properties: maxRetryCount".
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Reference-typed settings that were never set go in as null; the argument order must match
      // the constructor's parameter order exactly.
      return new AutoValue_PulsarIO_Write<T>(
          clientUrl,
          authPlugin,
          authParameters,
          topic,
          schemaType,
          pojo,
          producerName,
          accessMode,
          sendTimeout,
          maxPendingMessages,
          blockIfQueueFull,
          hashingScheme,
          compressionType,
          enableBatching,
          enableChunking,
          chunkMaxMessageSize,
          batchingMaxPublishDelay,
          roundRobinRouterBatchingPartitionSwitchFrequency,
          batchingMaxMessages,
          batchingMaxBytes,
          batcherBuilder,
          initialSequenceId,
          properties,
          autoUpdatePartitions,
          autoUpdatePartitionsInterval,
          enableLazyStartPartitionedProducers,
          maxRetryCount);
    }
  }

}
