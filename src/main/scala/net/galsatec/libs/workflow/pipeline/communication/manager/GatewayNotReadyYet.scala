/*
 * Declares a plain field-less case class message with no parent type and serial version zero.
 */
package net.galsatec.libs.workflow.pipeline.communication.manager

@SerialVersionUID(0)
case class GatewayNotReadyYet()
