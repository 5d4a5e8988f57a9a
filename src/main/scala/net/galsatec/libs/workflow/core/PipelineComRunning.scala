/*
 * State value that PipelineComStatus.isUnreachable does not count as unreachable.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case object PipelineComRunning extends PipelineComState
