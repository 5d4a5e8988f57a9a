package net.galsatec.libs.workflow.core

/**
  * Describe which part is being discuss into a CommunicationProtocol
  */
trait CommunicationProtocolPart
