/*
 * Marker trait for com states; isUnreachable treats Unreachable and Unknown as unreachable.
 */
package net.galsatec.libs.workflow.core

trait PipelineComState
