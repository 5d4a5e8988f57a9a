/*
 * Same fields as PipelineInstanceToHandle, sent at EngineInternalMessage's default priority 15.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class PipelineInstanceWorkingOn(numberId: Int, pipelineManagerId: String) extends EngineInternalMessage
