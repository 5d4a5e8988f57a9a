/*
 * Internal message naming a step by its own, instance, manager and step ids.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class PipelineStepToHandle(id: String, pipelineInstanceId: String, pipelineManagerId: String, stepId: String) extends EngineInternalMessage
