/*
 * Internal message with the four step ids, at EngineInternalMessage's default priority 15.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class PipelineStepsToHandleForGraph(id: String, pipelineInstanceId: String, pipelineManagerId: String, stepId: String) extends EngineInternalMessage
