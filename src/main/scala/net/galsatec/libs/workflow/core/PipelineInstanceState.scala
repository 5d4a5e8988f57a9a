/*
 * Marker trait grouping the instance states Running, Waiting and Unreachable.
 */
package net.galsatec.libs.workflow.core

trait PipelineInstanceState
