/*
 * Singleton that marks the sink side of a communication protocol part.
 */
package net.galsatec.libs.workflow.core

@SerialVersionUID(0L)
case object CommunicationProtocolAsSink extends CommunicationProtocolPart
