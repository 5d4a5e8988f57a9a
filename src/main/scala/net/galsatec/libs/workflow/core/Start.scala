/*
 * Declares a field-less engine-internal message type whose serial version UID is fixed at zero.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case class Start() extends EngineInternalMessage
