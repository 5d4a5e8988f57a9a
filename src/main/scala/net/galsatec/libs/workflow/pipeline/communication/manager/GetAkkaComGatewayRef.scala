/*
 * Declares a field-less case class message with no parent type, with its serial version UID fixed
 * at zero.
 */
package net.galsatec.libs.workflow.pipeline.communication.manager

@SerialVersionUID(0)
case class GetAkkaComGatewayRef()
