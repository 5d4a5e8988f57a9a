/*
 * Runs KafkaTools against a real broker in this JVM. The test starts ZooKeeper and Kafka on ports
 * chosen by the OS and writes four records to topic numbers. It then reads them through
 * KafkaTools.consumer, using settings made by getConsumerSettings inside an actor, and commits an
 * offset with KafkaTools.commit. A later consumer of the same group must resume right after that
 * offset. The finally block stops the actor system, then the broker, then ZooKeeper.
 */
package net.galsatec.libs.workflow.queue.kafka

import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Properties

import akka.actor.{Actor, ActorSystem, Props}
import akka.kafka.ConsumerSettings
import akka.pattern.ask
import akka.stream.scaladsl.{Keep, Sink}
import akka.stream.{ActorMaterializer, Materializer}
import akka.util.Timeout
import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

/**
  * KafkaTools against an in-process broker (with its ZooKeeper) on free loopback ports.
  */
class KafkaToolsTest {
  /** Consumer settings are built in an actor, as a step would */
  class SettingsActor(bootstrapServers: String) extends Actor {
    /**
     * Answers a group id with consumer settings for the given bootstrap servers.
     */
    override def receive: Receive = { case groupId: String => sender() ! KafkaTools.getConsumerSettings(groupId, bootstrapServers) }
  }

  @Test def consumesAndCommitsAgainstABroker(): Unit = {
    // Snapshot and log directories for ZooKeeper, with a tick of 2000 ms.
    val zooKeeper = new ZooKeeperServer(Files.createTempDirectory("zk").toFile, Files.createTempDirectory("zk").toFile, 2000)
    // Port 0 lets the OS pick a free port, with at most 10 client connections.
    val connections = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10)
    connections.startup(zooKeeper)
    val properties = new Properties()
    // The offsets topic gets one replica and one partition because there is only one broker. A
    // zero initial rebalance delay lets each consumer join its group at once.
    Map("zookeeper.connect" -> s"127.0.0.1:${connections.getLocalPort}", "listeners" -> "PLAINTEXT://127.0.0.1:0",
      "log.dirs" -> Files.createTempDirectory("kafka").toString, "offsets.topic.replication.factor" -> "1",
      "offsets.topic.num.partitions" -> "1", "group.initial.rebalance.delay.ms" -> "0").foreach(p => properties.put(p._1, p._2))
    val broker = new KafkaServer(KafkaConfig.fromProps(properties))
    broker.startup()
    // The broker was told to listen on port 0, so its real port is read back from the PLAINTEXT
    // listener.
    val bootstrapServers = s"127.0.0.1:${broker.boundPort(ListenerName.normalised("PLAINTEXT"))}"
    implicit val system: ActorSystem = ActorSystem("kafka")
    implicit val materializer: Materializer = ActorMaterializer()
    implicit val timeout: Timeout = 10.seconds
    try {
      val producer = new KafkaProducer[String, String](java.util.Collections.singletonMap[String, AnyRef]("bootstrap.servers", bootstrapServers), new StringSerializer, new StringSerializer)
      // Each send is awaited with get(), so the records are stored in order: a to d at offsets 0
      // to 3, as the assertions expect.
      Seq("a", "b", "c", "d").foreach(value => producer.send(new ProducerRecord("numbers", value)).get())
      producer.close()

      val settings = Await.result(system.actorOf(Props(new SettingsActor(bootstrapServers))) ? "group", 10.seconds).asInstanceOf[ConsumerSettings[String, String]]
      // Each consumer leaves its group as soon as it has read, so that the commit is made for an empty group
      def read(count: Int) = {
        // take(count) ends the stream after count records. Keep.both keeps both the consumer
        // control and the collected records.
        val (control, records) = KafkaTools.consumer(settings.withStopTimeout(Duration.Zero), "numbers").take(count).toMat(Sink.seq)(Keep.both).run()
        val read = Await.result(records, 60.seconds).map(_.record)
        // Waits for the consumer to shut down fully before the next step uses the group.
        Await.result(control.isShutdown, 60.seconds)
        read
      }

      val first = read(2)
      assertEquals(Seq("a" -> 0L, "b" -> 1L), first.map(r => r.value -> r.offset))
      // Trace: the first read gives a at 0 and b at 1. The commit stores 1 + 1 = 2, so the next
      // consumer starts at c, offset 2.
      KafkaTools.commit(settings, "numbers", first.last.partition, first.last.offset + 1)
      assertEquals(Seq("c" -> 2L), read(1).map(r => r.value -> r.offset))
    } finally {
      Await.result(system.terminate(), 30.seconds)
      broker.shutdown()
      connections.shutdown()
    }
  }

}
