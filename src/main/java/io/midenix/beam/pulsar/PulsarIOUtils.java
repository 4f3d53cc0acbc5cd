package io.midenix.beam.pulsar;

import org.apache.pulsar.client.api.ClientBuilder;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.common.schema.SchemaType;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Builds the Pulsar clients and schemas that the read and the write share. */
public class PulsarIOUtils {

  private PulsarIOUtils() {}

  /**
   * Authentication is set only when a plugin is given; the parameters are handed to it as they
   * are.
   */
  public static PulsarClient getPulsarClient(
      String serviceUrl, @Nullable String authPlugin, @Nullable String authParameters)
      throws PulsarClientException {
    ClientBuilder builder = PulsarClient.builder().serviceUrl(serviceUrl);
    if (authPlugin != null) {
      builder.authentication(authPlugin, authParameters);
    }
    return builder.build();
  }

  /**
   * BYTES and STRING ignore the pojo; JSON and AVRO describe it. Any other type is refused with
   * IllegalArgumentException.
   */
  @SuppressWarnings("unchecked")
  public static <T> Schema<T> getSchema(SchemaType schemaType, Class<T> pojo) {
    switch (schemaType) {
      case BYTES:
        return (Schema<T>) Schema.BYTES;
      case STRING:
        return (Schema<T>) Schema.STRING;
      case JSON:
        return Schema.JSON(pojo);
      case AVRO:
        return Schema.AVRO(pojo);
      default:
        throw new IllegalArgumentException("Unsupported schema type: " + schemaType);
    }
  }
}
