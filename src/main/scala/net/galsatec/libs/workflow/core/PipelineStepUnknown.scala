package net.galsatec.libs.workflow.core

/**
  * Various possible states between a PipelineStep and a PipelineInstanceManager
  */

@SerialVersionUID(0L)
case object PipelineStepUnknown extends PipelineStepState
