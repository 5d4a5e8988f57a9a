/*
 * Internal message with one manager id, like PipelineManagerToHandle, at priority 15.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class PipelineManagerWorkingOn(id: String) extends EngineInternalMessage
