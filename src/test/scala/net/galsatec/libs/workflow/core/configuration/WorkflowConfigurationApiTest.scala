/*
 * Loads pipelines through the configuration API and checks the steps that come out. In one
 * diagram, square forks into plus and double, which join before the end. That diagram is loaded
 * both inline and from a file, each with a failure handling end event added. A second test feeds
 * in pipelines that must be dropped.
 */
package net.galsatec.libs.workflow.core.configuration

import java.nio.file.Files

import net.galsatec.libs.workflow.TestSupport._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.util.Try

/**
  * Loading of the pipelines of the configuration, through a DefaultWorkflowConfiguration created by Guice.
  */
class WorkflowConfigurationApiTest {
  /**
   * Pipelines are keyed by id, so a dropped one is simply absent from the map.
   */
  def load(pipelines: Map[String, Map[String, Any]]): Map[String, WorkflowInfo] = configuration(pipelines).pipelines.map(p => p.id -> p).toMap

  @Test def loadsInlineAndFilePipelinesIntoSteps(): Unit = {
    val xml = bpmn(task("square", "Test:Pkg:Square"), """<parallelGateway id="fork"/>""", task("plus", "Test:Pkg:Plus"),
      task("double", "Test:Pkg:Double"), """<parallelGateway id="join"/>""", """<endEvent id="end"/>""",
      flow("f1", "start", "square"), flow("f2", "square", "fork"), flow("f3", "fork", "plus"), flow("f4", "fork", "double"),
      flow("f5", "plus", "join"), flow("f6", "double", "join"), flow("f7", "join", "end"))
    val file = Files.createTempFile("pipeline", ".bpmn")
    Files.write(file, xml.getBytes("UTF-8"))
    // The inner maps are already Java maps, since api converts only the outer two levels.
    val failureHandling = Map("end-event" -> Map("actor-name" -> "Test:Pkg:Failures").asJava).asJava

    val loaded = load(Map(
      "inline" -> Map("workflow-content" -> xml, "failure-handling" -> failureHandling),
      "fromfile" -> Map("workflow-filepath" -> file.toString, "failure-handling" -> failureHandling)))

    assertEquals(Set("inline", "fromfile"), loaded.keySet)
    for (workflow <- loaded.values) {
      val steps = workflow.steps.map(s => s.id -> s).toMap
      def ids(list: Seq[Step]) = list.map(_.id).toList
      assertEquals(Set("start", "square", "fork", "plus", "double", "join", "end", "failure-handling.end-event"), steps.keySet)
      assertEquals("Test:Pkg:Square", steps("square").name)
      // A gateway with no actor-name is named after the auto loader, with the same Test:Pkg prefix
      // as the tasks.
      assertEquals("Test:Pkg:Core.AutoStepElementLoader", steps("fork").name)
      assertEquals("Test:Pkg:Failures", steps("failure-handling.end-event").name)
      assertEquals(List("start"), ids(steps("square").incoming(workflow.steps)))
      // Each task also links to the failure handling step, listed after its regular next step.
      assertEquals(List("fork", "failure-handling.end-event"), ids(steps("square").outgoing(workflow.steps)))
      assertEquals(List("plus", "double"), ids(steps("fork").outgoing(workflow.steps)))
      assertEquals(List("plus", "double"), ids(steps("join").incoming(workflow.steps)))
      // Only the three tasks feed failure handling; start, the gateways and end do not.
      assertEquals(Set("square", "plus", "double"), ids(steps("failure-handling.end-event").incoming(workflow.steps)).toSet)
      assertTrue(steps("failure-handling.end-event").element.forFailureHandling)
    }
    // The file is closed once read
    val openFiles = new java.io.File("/proc/self/fd").listFiles().flatMap(fd => Try(Files.readSymbolicLink(fd.toPath)).toOption)
    assertFalse(openFiles.contains(file.toRealPath()))
  }

  @Test def leavesOutInvalidPipelinesAndCompletesNames(): Unit = {
    val loaded = load(Map(
      "good" -> Map("step-prefix" -> "Test:Pkg", "workflow-content" -> simple(task("t", "Square"))),
      "disabled" -> Map("enabled" -> false, "workflow-content" -> simple(task("t", "Test:Pkg:Square"))),
      "bad id!" -> Map("workflow-content" -> simple(task("t", "Test:Pkg:Square"))),
      "noactor" -> Map("workflow-content" -> simple("""<task id="t"/>""")),
      "badbalancer" -> Map("workflow-content" -> simple(task("t", "Test:Pkg:Square", """<camunda:property name="worker_balancer-type" value="other"/>""")))))

    // Dropped are the disabled pipeline, the id containing a space and !, the task without
    // actor-name, and the one with an unknown balancer type.
    assertEquals(Set("good"), loaded.keySet)
    val names = loaded("good").steps.map(s => s.id -> s.name).toMap
    // step-prefix completes the short name Square of the good pipeline into Test:Pkg:Square.
    assertEquals("Test:Pkg:Square", names("t"))
    // The end event gets the auto loader, prefixed with step-prefix.
    assertEquals("Test:Pkg:Core.AutoStepElementLoader", names("end"))
  }
}
