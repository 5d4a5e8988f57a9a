/*
 * PipelineManagerState singleton with no data and a fixed serial version of 0.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case object PipelineManagerRunning extends PipelineManagerState
