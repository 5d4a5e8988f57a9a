/*
 * Same four ids as PipelineStepToHandle, as an internal message at priority 15.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class PipelineStepWorkingOn(id: String, pipelineInstanceId: String, pipelineManagerId: String, stepId: String) extends EngineInternalMessage
