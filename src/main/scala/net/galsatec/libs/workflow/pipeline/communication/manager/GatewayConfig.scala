package net.galsatec.libs.workflow.pipeline.communication.manager

import net.galsatec.libs.cluster.utils.PriorityStashedMessage
import net.galsatec.libs.workflow.core.configuration.Step
import net.galsatec.libs.workflow.pipeline.communication.protocols.MultipleSourceWrapper

/**
  * Configuration for the AkkaComGatewayActor
  *
  * @param currentStep : Current step for which we must handle the messages
  * @param allSteps    : All the steps. That's a bit heavy to load, but it's needed to keep a correct
  *                    order for the incoming/outgoing steps.
  */
case class GatewayConfig(logId: String, currentStep: Step, allSteps: Seq[Step], multipleSourceWrapper: MultipleSourceWrapper) extends PriorityStashedMessage(20)
