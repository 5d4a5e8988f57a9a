/*
 * State that makes PipelineComStatus.isUnreachable return true, as PipelineComUnknown does.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case object PipelineComUnreachable extends PipelineComState
