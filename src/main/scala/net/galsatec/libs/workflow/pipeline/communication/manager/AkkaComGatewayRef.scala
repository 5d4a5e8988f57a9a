package net.galsatec.libs.workflow.pipeline.communication.manager

import akka.actor.ActorRef

/**
  * Simple ActorRef on the remote AkkaComGatewayActor, or None if we cannot communicate with it
  */
@SerialVersionUID(0L)
case class AkkaComGatewayRef(ref: Option[ActorRef])
