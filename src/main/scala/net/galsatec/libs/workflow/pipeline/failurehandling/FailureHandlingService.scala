package net.galsatec.libs.workflow.pipeline.failurehandling

import akka.actor.ActorContext
import akka.stream.AmorphousShape
import akka.stream.scaladsl.{GraphDSL, Sink}
import net.galsatec.libs.workflow.core.configuration.Step
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.{GraphShapeWrapper, WFElement}
import net.galsatec.libs.workflow.pipeline.datasource.BuiltGraphShape
import net.galsatec.libs.workflow.pipeline.step.{PipelineStepMessage, PipelineStepService}

import scala.concurrent.{ExecutionContext, Future}

/**
  * Failure handling service is doing something when a step is failing.
  */
abstract class FailureHandlingService extends PipelineStepService {
  // We should not use those methods
  override final def process(message: Any)(implicit ec: ExecutionContext, context: ActorContext): Future[Any] = {
    // Both entry points are final, so subclasses can only implement the FailureHandlingMessage
    // overload.
    Future.failed(new Exception(s"This method is not supposed to be called in a failure handling service! Message was $message"))
  }

  override final def processStepMessage(message: PipelineStepMessage)(implicit ec: ExecutionContext, context: ActorContext): Future[PipelineStepMessage] = {
    message match {
      // The static type here is FailureHandlingMessage, so this calls the abstract overload below
      // instead of recursing into this method.
      case fm: FailureHandlingMessage => processStepMessage(fm)
      case _ =>
        error(s"Message of unknown type received in a FailureHandlingService '${this.id} / ${this.stepId}': $message. The actor might crash, so we just let the message go through.")
        // Unknown messages are logged and returned unchanged instead of failing the future, so the
        // pipeline keeps running.
        Future.successful(message)
    }
  }

  def processStepMessage(message: FailureHandlingMessage)(implicit ec: ExecutionContext, context: ActorContext): Future[FailureHandlingMessage]

  /**
    * Construct the graph which will be used to represent the element. Only the end event gets a specific graph,
    * any other element gets the default shape.
    **/
  override def build(step: Step)(implicit ec: ExecutionContext, context: ActorContext): Future[BuiltGraphShape] = Future {
    step.element.tpe match {
      case WFElement.END_EVENT =>
        val graph = GraphDSL.create() { implicit builder =>
          val a = builder.add(Sink.ignore)
          new AmorphousShape(a.inlets, a.outlets)
        }

        // The end event is a Sink.ignore: one inlet, no outlets, and every message reaching it is
        // dropped.
        BuiltGraphShape(Some(GraphShapeWrapper(graph)), true, false)
      case _ =>
        BuiltGraphShape.default
    }
  }
}
