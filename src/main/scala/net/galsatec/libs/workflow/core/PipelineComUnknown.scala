package net.galsatec.libs.workflow.core

/**
  * Various possible states between two PipelineComs
  */

@SerialVersionUID(0L)
case object PipelineComUnknown extends PipelineComState
