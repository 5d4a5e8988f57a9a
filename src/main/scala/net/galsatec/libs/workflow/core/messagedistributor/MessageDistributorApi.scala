package net.galsatec.libs.workflow.core.messagedistributor

import net.galsatec.libs.cluster.utils.Logging
import net.galsatec.libs.workflow.core.PipelineStepStatus
import net.galsatec.libs.workflow.core.configuration.Step
import net.galsatec.libs.workflow.pipeline.communication.protocols.PipelineComActor.Message

/**
  * The message distributor is used to split the load between the different actors referenced inside a pipeline.
  */
trait MessageDistributorApi extends Logging {

  /**
    * Return the best referenced actor with the given status
    *
    * 'targetedStep': I'd love to say, this step is useless, as what really matters is what's behind the actorRef of
    *                 the given status. BUUUUT, we have router, which is where the limit of a "node" from a workflow matter
    *                 and not a workflow instance (which contains all the nodes from the workflows, and all the routers).
    *                 It means the router which will process the message should be targeted, and not the "next router" which
    *                 is behind the corresponding actor. And if we want to target a specific node (to return to an "end" node),
    *                 the node can be targeted using the stepStatuses.last element.
    */
  def bestPipelineStepStatus(m: Message, targetedStep: Step, stepStatuses: Seq[PipelineStepStatus]): Option[PipelineStepStatus]
}
