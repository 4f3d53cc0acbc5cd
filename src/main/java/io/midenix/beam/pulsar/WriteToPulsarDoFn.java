/*
 * Sends every input element to one Pulsar topic and emits nothing downstream. Setup builds the
 * Pulsar client, schema and producer from the PulsarIO.Write settings and keeps them on the
 * instance, so each element processed later reuses them. Process calls send on that producer
 * synchronously and retries on failure, which means setup must have run first. Teardown closes the
 * producer and then the client.
 */
package io.midenix.beam.pulsar;

import java.util.concurrent.TimeUnit;

import org.apache.beam.sdk.transforms.DoFn;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.ProducerBuilder;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;

public class WriteToPulsarDoFn<T> extends DoFn<T, Void> {

    /**
     * Holds every setting read by setup and processElement.
     */
    private final PulsarIO.Write<T> write;
    private PulsarClient client;
    private Producer<T> producer;
    /**
     * Marked transient, so it is not serialized with the DoFn; setup rebuilds it from the
     * configured schema type and POJO class.
     */
    private transient Schema<T> schema;

    public WriteToPulsarDoFn(PulsarIO.Write<T> write) {
        this.write = write;
    }

    @Setup
    public void setup() throws PulsarClientException {
        // The null checks let a repeated setup call reuse objects that already exist instead of
        // creating new ones.
        if (client == null) {
            client = PulsarIOUtils
                    .getPulsarClient(
                            write.getClientUrl(),
                            write.getAuthPlugin(),
                            write.getAuthParameters()
                    );
        }
        if (schema == null) {
            schema = PulsarIOUtils.getSchema(write.getSchemaType(), write.getPojo());
        }

        if (producer == null) {

            // The six options chained here always take the configured values; the options below
            // are applied only when they are set.
            ProducerBuilder<T> producerBuilder = client.newProducer(schema)
                    .topic(write.getTopic())
                    .blockIfQueueFull(write.isBlockIfQueueFull())
                    .enableBatching(write.isEnableBatching())
                    .enableChunking(write.isEnableChunking())
                    .autoUpdatePartitions(write.isAutoUpdatePartitions())
                    .enableLazyStartPartitionedProducers(write.isEnableLazyStartPartitionedProducers());


            if (write.getProducerName() != null) {
                producerBuilder.producerName(write.getProducerName());
            }

            if (write.getAccessMode() != null) {
                producerBuilder.accessMode(write.getAccessMode());
            }


            // The millisecond count is narrowed to int, so it passes unchanged only within int
            // range. For example, 30 seconds becomes 30000 ms.
            if (write.getSendTimeout() != null) {
                producerBuilder.sendTimeout((int) write.getSendTimeout().getMillis(), TimeUnit.MILLISECONDS);
            }

            if (write.getMaxPendingMessages() != null) {
                producerBuilder.maxPendingMessages(write.getMaxPendingMessages());
            }
            if (write.getHashingScheme() != null) {
                producerBuilder.hashingScheme(write.getHashingScheme());
            }
            if (write.getCompressionType() != null) {
                producerBuilder.compressionType(write.getCompressionType());
            }
            if (write.getChunkMaxMessageSize() != null) {
                producerBuilder.chunkMaxMessageSize(write.getChunkMaxMessageSize());
            }

            if (write.getBatchingMaxPublishDelay() != null) {
                // Kept in milliseconds, so no precision is lost here.
                producerBuilder.batchingMaxPublishDelay(write.getBatchingMaxPublishDelay().getMillis(), TimeUnit.MILLISECONDS);
            }
            // For these three int settings, zero or a negative value leaves the builder's default
            // in place.
            if (write.getRoundRobinRouterBatchingPartitionSwitchFrequency() > 0) {
                producerBuilder.roundRobinRouterBatchingPartitionSwitchFrequency(write.getRoundRobinRouterBatchingPartitionSwitchFrequency());
            }
            if (write.getBatchingMaxMessages() > 0) {
                producerBuilder.batchingMaxMessages(write.getBatchingMaxMessages());
            }
            if (write.getBatchingMaxBytes() > 0) {
                producerBuilder.batchingMaxBytes(write.getBatchingMaxBytes());
            }
            if (write.getBatcherBuilder() != null) {
                producerBuilder.batcherBuilder(write.getBatcherBuilder());
            }
            if (write.getInitialSequenceId() != null) {
                producerBuilder.initialSequenceId(write.getInitialSequenceId());
            }
            if (write.getProperties() != null) {
                producerBuilder.properties(write.getProperties());
            }
            if (write.getAutoUpdatePartitionsInterval() != null) {
                // getStandardSeconds drops any partial second. For example, 90500 ms becomes 90
                // seconds.
                producerBuilder.autoUpdatePartitionsInterval((int) write.getAutoUpdatePartitionsInterval().getStandardSeconds(), TimeUnit.SECONDS);
            }

            // create connects to the broker; a PulsarClientException thrown here propagates out of
            // setup.
            producer = producerBuilder.create();
        }
    }

    @Teardown
    public void teardown() throws PulsarClientException {

        // Close the producer before the client it was created from; the client closes even if
        // the producer fails to.
        try {
            // The null checks cover a teardown that follows a setup which failed partway, before
            // the producer or client existed.
            if (producer != null) {
                producer.close();
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }

    }

    @ProcessElement
    public void processElement(@Element T element) {

        // retryCount counts failed sends, so maxRetryCount is the total number of attempts. With a
        // configured value of 0, the default of 3 applies: three failures in a row throw on the
        // third, and one success stops the loop at once.
        int retryCount = 0;
        int maxRetryCount = write.getMaxRetryCount();
        if (maxRetryCount <= 0) {
            maxRetryCount = 3;
        }

        do {
            try {
                // send blocks until the broker acknowledges the message or an error is raised.
                producer.send(element);
                break;
            } catch (PulsarClientException e) {
                retryCount++;
                if (retryCount == maxRetryCount) {
                    // The exception is wrapped unchecked because processElement declares no
                    // checked exceptions; it carries the last cause up to the runner.
                    throw new RuntimeException("Failed to send message to Pulsar after " + maxRetryCount + " retries", e);
                }
            }
        } while (retryCount < maxRetryCount);
    }
}
