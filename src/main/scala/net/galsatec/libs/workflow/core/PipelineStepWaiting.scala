/*
 * Step state singleton; like its siblings, a remote message with no fields.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case object PipelineStepWaiting extends PipelineStepState
