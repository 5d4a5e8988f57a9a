package net.galsatec.libs.workflow.core

/**
  * Asks a worker to start an instance of the given pipeline step.
  */
case class RemoteStartPipelineStepInstance(remotePipelineStep: RemotePipelineStep) extends EngineRemoteMessage
