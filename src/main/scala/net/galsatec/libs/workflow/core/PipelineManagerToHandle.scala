/*
 * Internal message carrying only a manager id, stashed at the default priority 15.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class PipelineManagerToHandle(id: String) extends EngineInternalMessage
