package net.galsatec.libs.workflow.core

/**
  * Various possible states between a PipelineInstance and a PipelineInstanceManager
  */

@SerialVersionUID(0L)
case object PipelineInstanceUnreachable extends PipelineInstanceState
