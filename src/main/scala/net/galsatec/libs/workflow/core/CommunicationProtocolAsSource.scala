package net.galsatec.libs.workflow.core

/**
  * Describe which part is being discuss into a CommunicationProtocol
  */
@SerialVersionUID(0L)
case object CommunicationProtocolAsSource extends CommunicationProtocolPart
