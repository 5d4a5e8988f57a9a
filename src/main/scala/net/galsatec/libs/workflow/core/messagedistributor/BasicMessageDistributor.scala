/*
 * Chooses the pipeline step status that receives a message uniformly at random, ignoring the
 * message and the targeted step.
 */
package net.galsatec.libs.workflow.core.messagedistributor

import net.galsatec.libs.workflow.core.PipelineStepStatus
import net.galsatec.libs.workflow.core.configuration.Step
import net.galsatec.libs.workflow.pipeline.communication.protocols.PipelineComActor.Message

import scala.util.Random

/**
  * Basic message distributed which just use a random distribution
  */
class BasicMessageDistributor extends MessageDistributorApi {
  override def bestPipelineStepStatus(m: Message, targetedStep: Step, stepStatuses: Seq[PipelineStepStatus]): Option[PipelineStepStatus] = {
    // Shuffling and then taking the head gives None for an empty sequence.
    Random.shuffle(stepStatuses).headOption
  }
}
