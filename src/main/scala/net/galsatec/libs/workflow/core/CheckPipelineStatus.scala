/*
 * Defines an engine-internal message with no fields, whose serialization version is pinned at
 * zero.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class CheckPipelineStatus() extends EngineInternalMessage
