/*
 * Wraps a single payload of any type inside a case class message.
 */
package net.galsatec.libs.workflow.core.pipelineinstance.workflow

case class WFMessage(message:Any)
