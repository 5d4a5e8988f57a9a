package net.galsatec.libs.workflow.pipeline.step

import akka.actor.ActorContext
import net.galsatec.libs.workflow.core.configuration.{PipelineConfigTools, PipelineStepInfo, _}
import net.galsatec.libs.workflow.pipeline.datasource.BuiltGraphShape

import scala.concurrent.{ExecutionContext, Future}

/**
  * A PipelineStep is where the processing happens. We should have a representation of the structure inside the Pipeline,
  * and the process logic itself.
  */
abstract class PipelineStepService extends PipelineConfigTools {

  /**
   * Stays None until the library calls setActorId.
   */
  private var _actorId: Option[String] = None // Represent the actorRef name (NOT the path)

  /**
    * Local identifier to the PipelineManager which contains every Pipeline
    */
  def managerId: Option[String] = workerTypeOrderConfig.map{
    // Throws on first access when the config is not a PipelineStepInfo; a missing config gives
    // None instead.
    case cfg: PipelineStepInfo => cfg.managerId
    case other => throw new Exception("Unsupported workerTypeOrderConfig for the PipelineStepService: " + other + "!")
  }

  /**
    * Identifier to the Pipeline which represent the complete graph with every steps
    */
  def workflowId: Option[String] = workerTypeOrderConfig.map(_.workflowId)

  /**
    * Identifier to the Step, from the Pipeline configuration.
    */
  def stepId: Option[String] = workerTypeOrderConfig.map(_.stepId)

  /**
    * Set the ActorId this step is running on.
    * This method mustn't be used outside of the library
    */
  private[workflow] def setActorId(actorId: Option[String]): Unit = {
    _actorId = actorId
  }
  def actorId: Option[String] = _actorId

  /**
   * Before setActorId runs, the id ends in "/NoActorSet", so it changes once the actor is
   * assigned.
   */
  override def id: String = super.id + "/" + actorId.getOrElse("NoActorSet")

  /**
    * New message to process
    * @return New data to transmit to the next pipeline step
    */
  def process(message: Any)(implicit ec: ExecutionContext, context: ActorContext): Future[Any]

  /**
    * Same as process, but with a wrapper. The wrapper is used to avoid serializing/deserialize the object if not needed
    */
  def processStepMessage(message: PipelineStepMessage)(implicit ec: ExecutionContext, context: ActorContext): Future[PipelineStepMessage] = {
    // A failed process Future stays failed; a result is wrapped as is, with no serialization.
    process(message.message).map(res => new PipelineStepMessage(res))
  }

  /**
    * Build the graph shape of this step. By default, no graph shape is provided.
    */
  def build(step: Step)(implicit ec: ExecutionContext, context: ActorContext): Future[BuiltGraphShape] = {
    // Steps that do not override build produce no graph shape.
    Future.successful(BuiltGraphShape(None))
  }
}
