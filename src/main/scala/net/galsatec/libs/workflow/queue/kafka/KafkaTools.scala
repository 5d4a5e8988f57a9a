/*
 * Builds string-deserializing Kafka consumer settings, opens a committable source on one topic,
 * and commits offsets by hand. Because auto-commit is off, offsets move only through explicit
 * commits. Commit opens its own short-lived consumer, so it must get the same settings as the
 * source, with the same group id, for the offset to land on that group.
 */
package net.galsatec.libs.workflow.queue.kafka

import akka.actor.ActorContext
import akka.kafka.scaladsl.Consumer
import akka.kafka.{ConsumerSettings, Subscriptions}
import org.apache.kafka.clients.consumer.{ConsumerConfig, OffsetAndMetadata}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer

/**
  * Class containing the basic elements to interact with Kafka (consume messages)
  */
object KafkaTools {
  def getConsumerSettings(groupId: String, bootstrapServers: String)(implicit context: ActorContext): ConsumerSettings[String, String] = {
    ConsumerSettings(context.system, new StringDeserializer, new StringDeserializer)
      .withBootstrapServers(bootstrapServers)
      .withGroupId(groupId)
      .withProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
      .withProperty(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "1")
      .withProperty(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, "500")
      .withProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
  }

  def consumer(consumerSettings: ConsumerSettings[String, String], topic: String) = {
    Consumer.committableSource(consumerSettings, Subscriptions.topics(topic))
  }

  /**
    * Directly commit to Kafka. We must use the same config than the consumer one (kafka_host, group_id, ...)
    */
  def commit(consumerSettings: ConsumerSettings[String, String], topic: String, partition: Int, offset: Long) = {
    val topicPartition = new TopicPartition(topic, partition)
    val offsetAndMetadata = new OffsetAndMetadata(offset)

    import java.util
    val allOffsets = new util.HashMap[TopicPartition, OffsetAndMetadata]()
    allOffsets.put(topicPartition, offsetAndMetadata)

    val kafkaConsumer = consumerSettings.createKafkaConsumer()
    // commitSync blocks until the broker answers and throws on failure; the finally still closes
    // the consumer opened for this single commit.
    try {
      kafkaConsumer.commitSync(allOffsets)
    } finally {
      kafkaConsumer.close()
    }
  }
}
