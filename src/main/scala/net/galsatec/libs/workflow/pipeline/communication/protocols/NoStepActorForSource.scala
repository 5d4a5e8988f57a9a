package net.galsatec.libs.workflow.pipeline.communication.protocols

// When the StepConnectorActor tries to get the source of a remote step, but it does not yet have any sources
@SerialVersionUID(0L)
case class NoStepActorForSource()
