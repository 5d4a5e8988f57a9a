package net.galsatec.libs.workflow.pipeline.step

import akka.actor.ActorContext
import net.galsatec.libs.workflow.core.configuration.Step
import net.galsatec.libs.workflow.pipeline.datasource._
import net.galsatec.libs.workflow.pipeline.graph.UserElementLoaderApi

import scala.concurrent._

object AutoStepService {
  val NAME = "Core.AutoStepElementLoader"
}

/**
  * Default service used to build steps where the element is directly loaded through the UserElementLoaderApi.
  */
final class AutoStepService(userElementLoaderApi: UserElementLoaderApi) extends PipelineStepService {

  /**
    * Used to build the graph, we must return a BuiltGraphShape which contains our new graph.
    */
  override def build(step: Step)(implicit ec: ExecutionContext, context: ActorContext): Future[BuiltGraphShape] = {
    // Running loadGraph inside Future turns its exceptions into a failed future, which the step
    // actor answers with FailedGraphShape.
    Future(userElementLoaderApi.loadGraph(step)).map(elem => {
      // Option(elem) gives None if the loader returns null.
      BuiltGraphShape(Option(elem), false, false)
    })
  }

  /**
    * Used to process a message received by the PipelineStepActor. In the case of the AutoStepService,
    * the message is simply returned as it's only a pass-through element.
    */
  override def process(message: Any)(implicit ec: ExecutionContext, context: ActorContext): Future[Any] = Future.successful(message)
}
