package net.galsatec.libs.workflow.core

/**
  * Reference to a pipeline step, exchanged between the master and the slaves.
  */
case class RemotePipelineStep(id: String) extends EngineRemoteMessage
