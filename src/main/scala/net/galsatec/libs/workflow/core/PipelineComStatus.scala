package net.galsatec.libs.workflow.core

import akka.actor.ActorRef
import net.galsatec.libs.cluster.utils.ActorStatistics
import net.galsatec.libs.workflow.core.configuration.Step
import net.galsatec.libs.workflow.utils.NotSerializable

/**
  * This object is used to update the state of the pipelineCom of a given Step between a PipelineInstanceManager and
  * a PipelineInstance.
  *
  * This class is not serialized
  */
@SerialVersionUID(0L)
case class PipelineComStatus(step: Step, communicationProtocolPart: CommunicationProtocolPart, var pipelineInstanceId: String, var pipelineComState: PipelineComState = PipelineComUnknown) extends EngineInternalMessage with NotSerializable {
  // Store the information related to the remote Engine
  private var _actorRef: Option[ActorRef] = None
  /**
   * Both fields start as None, so callers must handle an absent remote Engine.
   */
  private var _actorStatistics: Option[ActorStatistics] = None

  def setActorRef(actorRef: ActorRef): Unit = {
    // Option() turns a null ref into None, not Some(null).
    _actorRef = Option(actorRef)
  }
  def removeActorRef(): Unit = {
    _actorRef = None
  }
  def actorRef: Option[ActorRef] = _actorRef
  def setActorStatistics(actorStatistics: ActorStatistics) = {
    // A null statistics value likewise becomes None.
    _actorStatistics = Option(actorStatistics)
  }
  def actorStatistics: Option[ActorStatistics] = _actorStatistics

  /**
    * Indicate if the connexion is unreachable
    */
  def isUnreachable: Boolean = {
    // A fresh status defaults to Unknown, so it reads as unreachable until set.
    pipelineComState == PipelineComUnreachable || pipelineComState == PipelineComUnknown
  }
}
