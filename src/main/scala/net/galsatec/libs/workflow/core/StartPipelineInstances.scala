/*
 * Internal message carrying only a pipeline id, at the default stash priority 15.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class StartPipelineInstances(pipelineId: String)  extends EngineInternalMessage
