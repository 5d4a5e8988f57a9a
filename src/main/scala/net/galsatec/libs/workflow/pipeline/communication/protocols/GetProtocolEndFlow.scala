package net.galsatec.libs.workflow.pipeline.communication.protocols

import net.galsatec.libs.workflow.utils.NotSerializable

/**
  * Sent to the StepParentActor to get the End Sink
  */
case class GetProtocolEndFlow() extends NotSerializable
