/*
 * Counterpart of StartPipelineInstances with the same single pipelineId field, at priority 15.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class StopPipelineInstances(pipelineId: String)  extends EngineInternalMessage
