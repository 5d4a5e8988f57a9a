package net.galsatec.libs.workflow.core

/**
  * Any message between the master & the slave in the workflow engine should extend this trait
  */
trait EngineRemoteMessage extends Serializable
