/*
 * Internal message pairing a numeric instance id with a manager id, at priority 15.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class PipelineInstanceToHandle(numberId: Int, pipelineManagerId: String) extends EngineInternalMessage
