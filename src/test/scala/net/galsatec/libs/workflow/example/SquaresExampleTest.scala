/*
 * Runs the whole example on a live host with an input file of 3, 4 and x. Standard output is
 * copied into a buffer, which is polled for printed lines. The tests check the results end to end,
 * check that a stopped step actor is no longer asked for statistics, and check that editing the
 * diagram file replaces two managers and runs the file again.
 */
package net.galsatec.libs.workflow.example

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.{Files, Paths}
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.{Actor, DeadLetter, Props}
import com.typesafe.config.{Config, ConfigFactory}
import net.galsatec.libs.cluster.ClusterHost
import net.galsatec.libs.cluster.utils.GetActorStatistics
import net.galsatec.libs.workflow.core.configuration.WorkflowConfigurationMerge
import org.apache.commons.io.output.TeeOutputStream
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

/**
  * The example component run on the stand-in host, from the lines of an input file to the end event.
  */
class SquaresExampleTest {
  val printed = new ByteArrayOutputStream()

  /**
   * Counts lines that start with the prefix, so "Failed: x" also matches the line with its error
   * after it.
   */
  def count(line: String): Int = printed.toString.split("\n").count(_.startsWith(line))

  def waitFor(condition: => Boolean): Unit = {
    val deadline = 120.seconds.fromNow
    // Polls every 200 ms for at most 120 seconds and never fails by itself; the assertions that
    // follow do.
    while (!condition && deadline.hasTimeLeft()) Thread.sleep(200)
  }

  def run(test: ClusterHost => Unit, configurationMerge: WorkflowConfigurationMerge = new WorkflowConfigurationMerge()): Unit = {
    val input = Files.createTempFile("numbers", ".txt")
    Files.write(input, "3\n4\nx\n".getBytes("UTF-8"))
    val out = System.out
    // An autoflushed tee, so output still reaches the console while printed collects it.
    System.setOut(new PrintStream(new TeeOutputStream(out, printed), true))
    val host = SquaresExample.start(input.toString, configurationMerge)
    // Standard output is restored and the actor system terminated even when the test fails.
    try test(host) finally {
      System.setOut(out)
      Await.result(host.system.terminate(), 30.seconds)
    }
  }

  @Test def runsThePipelineFromStartToEnd(): Unit = run { _ =>
    // 3 squared is 9, giving 10 through PlusOne and 18 through Double. 4 gives 16, then 17 and 32,
    // and x fails at Square.
    val expected = Seq("Result: 10", "Result: 18", "Result: 17", "Result: 32", "Failed: x")
    waitFor(expected.forall(count(_) > 0))
    expected.foreach(line => assertEquals(1, count(line), s"'$line' was not printed once"))
  }

  @Test def aStoppedStepActorNoLongerAsksForItsStatistics(): Unit = run { host =>
    waitFor(count("Result: 32") == 1)
    // The id joins the component, package and step names given by the leaders.
    val square = Await.result(host.clusterServiceLeader.communication.actorRefsForId("Example:Squares:Square"), 10.seconds).head
    val deadLetters = new ConcurrentLinkedQueue[Any]()
    host.system.eventStream.subscribe(host.system.actorOf(Props(new Actor {
      override def receive: Receive = { case letter: DeadLetter if letter.recipient == square => deadLetters.add(letter.message) }
    })), classOf[DeadLetter])
    host.system.stop(square)
    // Leaves time for statistics requests to be sent; any sent to the stopped actor would show up
    // as dead letters.
    Thread.sleep(11000)
    assertFalse(deadLetters.asScala.exists(_.isInstanceOf[GetActorStatistics]))
  }

  @Test def changedConfigurationReachesTheManagers(): Unit = {
    val bpmn = Files.createTempFile("squares", ".bpmn")
    Files.copy(Paths.get("example/squares.bpmn"), bpmn, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    val merge = new WorkflowConfigurationMerge {
      // The pipeline reads the copied file, which is checked for changes every second.
      override lazy val config: Config = ConfigFactory.parseString(s"""workflow.pipelines.squares.workflow-filepath = "$bpmn"
        |workflow.internal.engine-actor.check-configuration-ms = 1000""".stripMargin).withFallback(new WorkflowConfigurationMerge().config)
    }
    run({ host =>
      // A def, so each use fetches the current set of manager actors.
      def managers = Await.result(host.clusterServiceLeader.communication.actorRefsForId("Example:Squares:Core.CommunicationManager"), 10.seconds).toSet
      waitFor(count("Result: 32") == 1)
      val before = managers
      assertEquals(9, before.size)

      // A new setting of the start event and of the square task: their managers restart, the start step reads its
      // file again, and its messages go through the new square manager to the end
      val changed = new String(Files.readAllBytes(bpmn), "UTF-8")
        .replace("""value="Example:Squares:Reader"/>""", """value="Example:Squares:Reader"/><camunda:property name="buffer-size" value="2"/>""")
        .replace("""name="timeout-ms" value="10000"""", """name="timeout-ms" value="20000"""")
      Files.write(bpmn, changed.getBytes("UTF-8"))

      // Done once the file has run a second time and two managers of the first set are gone.
      waitFor(count("Result: 32") == 2 && (before -- managers).size == 2)
      assertEquals(2, (before -- managers).size)
      // The two replaced managers have successors, so the total is back to nine.
      assertEquals(9, managers.size)
      assertEquals(2, count("Result: 32"))
      assertEquals(2, count("Failed: x"))
    }, merge)
  }
}
