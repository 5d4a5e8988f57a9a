package net.galsatec.libs.workflow.pipeline.communication.protocols

import net.galsatec.libs.workflow.utils.NotSerializable

/**
  * In order to get the sink (Flow) from the Start of the step
  */
case class GetProtocolSource() extends NotSerializable
