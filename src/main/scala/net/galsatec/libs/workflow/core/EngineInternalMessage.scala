package net.galsatec.libs.workflow.core

import net.galsatec.libs.cluster.utils.PriorityStashedMessage

/**
  * Various message internal to a specific PipelineManager (not specific to a PipelineInstance)
  */
@SerialVersionUID(0L)
abstract class EngineInternalMessage(priority: Int = 15) extends PriorityStashedMessage(priority)
