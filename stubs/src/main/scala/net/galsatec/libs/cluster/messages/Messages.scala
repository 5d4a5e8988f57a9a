// Stand-in for the cluster library's messages (not served by any registry).
package net.galsatec.libs.cluster.messages

import akka.actor.ActorRef

/**
  * How the instances of a worker are spread: the kind of instance they are counted on.
  */
trait InstanceType extends Serializable
@SerialVersionUID(0L) case object ClusterInstance extends InstanceType
@SerialVersionUID(0L) case object JVMInstance extends InstanceType

/**
  * How many instances of a worker an order asks for, and where.
  */
trait LoadBalancerType extends Serializable {
  def quantity: Int
}

/**
  * The order that made a worker start: its metadata (the order's JSON) and the actor that sent the order.
  */
@SerialVersionUID(0L)
case class WorkerTypeOrder(metadata: String, actorRef: ActorRef)
