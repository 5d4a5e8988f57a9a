package net.galsatec.libs.workflow.pipeline.communication.protocols

import akka.actor.ActorContext
import net.galsatec.libs.workflow.core.configuration.{ComActorInfo, PipelineComInfo, PipelineConfigTools, Step}

import scala.concurrent.Future

/**
  * Service of a communication node, linking this node with the previous or next step of the workflow.
  */
trait PipelineComServiceApi extends PipelineConfigTools {
  /**
   * Returns None with a warning until the configuration is loaded; a loaded config that is not a
   * ComActorInfo throws.
   */
  def comActorInfo: Option[ComActorInfo] = {
    workerTypeOrderConfig match {
      case Some(config) =>
        config match {
          case x: ComActorInfo => Option(x)
          case _: Any       => throw new Exception(
            s"${id()}: Coding issue, the PipelineComServiceApi must only have a ComActorInfo instead it has ${config.getClass}!"
          )
        }
      case None =>
        warn(s"${id()}: ComActorInfo not yet loaded")
        None
    }
  }
  /**
   * None while the configuration is not loaded.
   */
  override def managerId: Option[String] = comActorInfo.flatMap(_.managerId)

  /**
    * Return the next step, if any.
    * @return
    */
  final protected def nextStep(): Option[Step] = {
    // Needs the configuration loaded, as .get throws on None; for a source it only warns and
    // carries on.
    if(comActorInfo.get.tpe == PipelineComInfo.COM_SOURCE)
      warn(s"${id()}: Accessing the nextStep() method is probably not what you should do to build a local source!")

    // None when no next step id is set.
    comActorInfo.get.nextStepId.map(nextStepId => getStep(workflowConfiguration, Option(nextStepId)))
  }

  /**
    * Return the previous step, if any.
    * @return
    */
  final protected def previousStep(): Option[Step] = {
    // Same precondition as nextStep(); a sink only gets a warning.
    if(comActorInfo.get.tpe == PipelineComInfo.COM_SINK)
      warn(s"${id()}: Accessing the previousStep() method is probably not what you should do to build a local end-flow!")

    comActorInfo.get.previousStepId.map(previousStepId => getStep(workflowConfiguration, Option(previousStepId)))
  }

  /**
    * Generate a local source using the configuration of the actor.
    * @param context
    * @return
    */
  def buildLocalSource()(implicit context: ActorContext): Future[SourceWrapper]

  /**
    * Generate a local end of flow using the configuration of the actor.
    * @param context
    * @return
    */
  def buildLocalEndFlow()(implicit context: ActorContext): Future[EndFlowWrapper]
}
