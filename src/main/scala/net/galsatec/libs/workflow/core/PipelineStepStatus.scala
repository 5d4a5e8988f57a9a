package net.galsatec.libs.workflow.core

import akka.actor.ActorRef
import net.galsatec.libs.cluster.utils.ActorStatistics
import net.galsatec.libs.workflow.core.configuration.Step
import net.galsatec.libs.workflow.utils.NotSerializable

/**
  * State of a PipelineStepActor of a given Step, as known by the PipelineComManager which distributes the messages
  * to it: its manager, its state, its ActorRef and its latest statistics.
  *
  * This class is not serialized
  */
@SerialVersionUID(0L)
case class PipelineStepStatus(step: Step, managerId: String, var pipelineStepState: PipelineStepState = PipelineStepUnknown) extends EngineInternalMessage with NotSerializable {
  private var _actorRef: Option[ActorRef] = None
  private var _actorStatistics: Option[ActorStatistics] = None

  def setActorRef(actorRef: ActorRef): Unit = {
    _actorRef = Option(actorRef)
  }
  def actorRef: Option[ActorRef] = _actorRef
  def setActorStatistics(actorStatistics: ActorStatistics): Unit = {
    _actorStatistics = Option(actorStatistics)
  }
  def actorStatistics: Option[ActorStatistics] = _actorStatistics
}
