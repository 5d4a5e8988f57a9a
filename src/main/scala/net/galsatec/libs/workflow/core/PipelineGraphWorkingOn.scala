/*
 * Internal engine message naming a step by four string ids, at priority 15.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class PipelineGraphWorkingOn(id: String, pipelineInstanceId: String, pipelineManagerId: String, stepId: String) extends EngineInternalMessage
