/*
 * Step state singleton that is also an EngineRemoteMessage through PipelineStepState.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case object PipelineStepRunning extends PipelineStepState
