package net.galsatec.libs.workflow.pipeline.communication.protocols

// When asking for a source but the step is not ready
@SerialVersionUID(0L)
case class NotReadyForStream()
