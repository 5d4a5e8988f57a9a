package net.galsatec.libs.workflow.pipeline.step

import net.galsatec.libs.cluster.utils.ActorStatistics
import net.galsatec.libs.workflow.core.PipelineStepStatus
import net.galsatec.libs.workflow.utils.NotSerializable

/**
  * When sending the statistics to the pipeline instance, we must add some information such as
  * the pipeline step and the manager ID.
  */
final case class ActorStatisticsWrapper(actorStatistics: ActorStatistics, stepStatus: PipelineStepStatus) extends NotSerializable
