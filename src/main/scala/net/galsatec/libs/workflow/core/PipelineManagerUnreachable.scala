/*
 * Stateless PipelineManagerState singleton, matched by identity rather than by fields.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case object PipelineManagerUnreachable extends PipelineManagerState
