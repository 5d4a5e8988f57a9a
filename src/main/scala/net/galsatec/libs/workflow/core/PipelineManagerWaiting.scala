/*
 * PipelineManagerState singleton; as a case object it has one shared instance.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case object PipelineManagerWaiting extends PipelineManagerState
