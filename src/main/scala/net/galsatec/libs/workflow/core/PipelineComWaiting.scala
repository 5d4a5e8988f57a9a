/*
 * Com state for which PipelineComStatus.isUnreachable returns false.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case object PipelineComWaiting extends PipelineComState
