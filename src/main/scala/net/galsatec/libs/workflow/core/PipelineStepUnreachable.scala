/*
 * Step state singleton that can be sent as an EngineRemoteMessage through PipelineStepState.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case object PipelineStepUnreachable extends PipelineStepState
