package net.galsatec.libs.workflow.core

import net.galsatec.libs.cluster.utils.ActorStatistics
import net.galsatec.libs.workflow.pipeline.step.ActorStatisticsWrapper

/**
  * Statistics of an actor together with the id of its pipeline step, its manager and its state,
  * in a form that can be sent remotely.
  */
case class SerializableActorStatisticsWrapper(actorStatistics: ActorStatistics, stepId: String, managerId: String, pipelineStepState: PipelineStepState = PipelineStepUnknown)
  extends EngineRemoteMessage

object SerializableActorStatisticsWrapper {
  /**
   * Flattens the wrapper's stepStatus into its step id, manager id and state, so the remote
   * message carries those values rather than the stepStatus itself.
   */
  def from(wrapper: ActorStatisticsWrapper): SerializableActorStatisticsWrapper = {
    SerializableActorStatisticsWrapper(wrapper.actorStatistics,
      wrapper.stepStatus.step.id,
      wrapper.stepStatus.managerId,
      wrapper.stepStatus.pipelineStepState
    )
  }
}
