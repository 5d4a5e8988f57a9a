/*
 * Calls the step services directly, without a running actor: the implicit ActorContext is null.
 * The cases check how a PipelineStepService wraps or fails a result, how a FailureHandlingService
 * sends failure messages to its own handler, and the graph shapes that build returns for the
 * failure end event and the end step. A final case checks that DefaultMessageSerializer
 * round-trips JSON objects.
 */
package net.galsatec.libs.workflow.pipeline.step

import akka.actor.ActorContext
import net.galsatec.libs.workflow.TestSupport._
import net.galsatec.libs.workflow.pipeline.failurehandling.{FailureHandlingMessage, FailureHandlingService}
import net.galsatec.libs.workflow.pipeline.graph.DefaultUserElementLoader
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
  * The services that process the messages of a step.
  */
class StepServicesTest {
  implicit val ec: ExecutionContext = system.dispatcher
  implicit val context: ActorContext = null
  /**
   * The failure-handling actor is given here as a dotted key. build looks the end event up under
   * the step id "failure-handling.end-event".
   */
  val workflowConfiguration = configuration(Map("p" -> Map("workflow-content" -> simple(task("t", "Test:Pkg:Square")),
    "failure-handling.end-event.actor-name" -> "Test:Pkg:Failures")))
  def step(id: String) = workflowConfiguration.stepFromStepId("p", id).get

  def await[T](future: Future[T]): T = Await.result(future, 10.seconds)

  /**
   * "abc" yields its length, 3, wrapped back into a PipelineStepMessage. A failed future from
   * process makes the Await in await throw.
   */
  @Test def processStepMessageWrapsTheResultOrFails(): Unit = {
    val service = new PipelineStepService {
      override def process(message: Any)(implicit ec: ExecutionContext, context: ActorContext): Future[Any] =
        if (message == "x") Future.failed(new Exception("x")) else Future.successful(message.toString.length)
    }
    assertEquals(3, await(service.processStepMessage(new PipelineStepMessage("abc"))).message)
    assertThrows(classOf[Exception], () => await(service.processStepMessage(new PipelineStepMessage("x"))))
  }

  @Test def failureHandlingServiceDispatchesAndEndsInASink(): Unit = {
    val service = new FailureHandlingService {
      override def processStepMessage(message: FailureHandlingMessage)(implicit ec: ExecutionContext, context: ActorContext): Future[FailureHandlingMessage] =
        Future.successful(FailureHandlingMessage.from(message, Some("handled"), None))
    }
    val failure = FailureHandlingMessage.from(new PipelineStepMessage(1), None, Some(new Exception("e")))
    // The argument is typed as a plain PipelineStepMessage, yet the override for
    // FailureHandlingMessage runs and sets the reason to "handled".
    assertEquals(Some("handled"), await(service.processStepMessage(failure: PipelineStepMessage)).asInstanceOf[FailureHandlingMessage].reason)
    val other = new PipelineStepMessage(2)
    // A message that is not a failure comes back as the same instance, and a direct process call
    // fails.
    assertSame(other, await(service.processStepMessage(other)))
    assertThrows(classOf[Exception], () => await(service.process(2)))

    // The end event gets a sink-like shape: one inlet, no outlet, with defaultFlowBefore set and
    // defaultFlowAfter clear. A plain task such as t gets no shape.
    val end = await(service.build(step("failure-handling.end-event")))
    assertEquals((1, 0, true, false), (end.graphShapeWrapper.get.inlets.size, end.graphShapeWrapper.get.outlets.size, end.defaultFlowBefore, end.defaultFlowAfter))
    assertEquals(None, await(service.build(step("t"))).graphShapeWrapper)
  }

  @Test def autoStepServicePassesThroughTheLoadedGraph(): Unit = {
    val service = new AutoStepService(new DefaultUserElementLoader)
    // process returns the message unchanged. For the end step, build gives one inlet, no outlets
    // and both default-flow flags false. For t, build fails.
    assertEquals("m", await(service.process("m")))
    val end = await(service.build(step("end")))
    assertEquals((1, 0, false, false), (end.graphShapeWrapper.get.inlets.size, end.graphShapeWrapper.get.outlets.size, end.defaultFlowBefore, end.defaultFlowAfter))
    assertThrows(classOf[Exception], () => await(service.build(step("t"))))
  }

  @Test def defaultMessageSerializerRoundTrip(): Unit = {
    val serializer = new DefaultMessageSerializer
    val json = Json.obj("a" -> 1, "b" -> Json.arr("c"))
    // A JSON object survives serialize and then deserialize unchanged. A JSON array such as "[1]"
    // is refused.
    assertEquals(json, serializer.deserialize(serializer.serialize(json)))
    assertThrows(classOf[Exception], () => serializer.deserialize("[1]"))
  }
}
