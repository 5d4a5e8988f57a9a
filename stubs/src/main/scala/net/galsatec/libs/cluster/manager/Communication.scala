// Stand-in for the cluster library's communication with the host (not served by any registry): one host actor in
// this JVM starts the workers of the registered packages and answers who is who.
package net.galsatec.libs.cluster.manager

import akka.actor.{Actor, ActorContext, ActorRef, ActorSystem, Props, Status, Terminated}
import akka.pattern.ask
import akka.util.Timeout
import net.galsatec.libs.cluster.messages.WorkerTypeOrder
import net.galsatec.libs.cluster.utils.Logging

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/**
  * What the host knows of a worker: the order that started it.
  */
case class InfoFromActorRef(workerTypeOrder: WorkerTypeOrder)

/**
  * Entry point of the workers to the host.
  */
class ClusterServiceLeader(system: ActorSystem) {
  val communication: Communication = new Communication(system.actorOf(Props(new HostActor(this)), "cluster-host"))(system.dispatcher)
}

object Communication {
  def fullActorName(componentName: String, packageName: String, actorName: String): String = s"$componentName:$packageName:$actorName"
}

class Communication(host: ActorRef)(implicit ec: ExecutionContext) {
  implicit val timeout: Timeout = 30.seconds

  private[cluster] def register(componentName: String, packageLeaders: Seq[PackageLeaderApi]): Future[Any] =
    host ? HostActor.Register(componentName, packageLeaders)

  /**
    * Starts the instances the order still lacks, recording the order and its sender.
    */
  def sendWorkerOrder(order: WorkerOrder)(implicit context: ActorContext): Future[Unit.type] =
    (host ? HostActor.Order(order, context.self)).map(_ => Unit)

  def actorRefsForId(workerTypeId: String): Future[Seq[ActorRef]] =
    (host ? HostActor.ActorRefs(workerTypeId, None)).mapTo[Seq[ActorRef]]

  def actorRefsForTypeAndOrder(workerTypeId: String, orderId: String)(implicit context: ActorContext): Future[Seq[ActorRef]] =
    (host ? HostActor.ActorRefs(workerTypeId, Option(orderId))).mapTo[Seq[ActorRef]]

  def infoFromActorRef(actorRef: ActorRef)(implicit context: ActorContext): Future[Option[InfoFromActorRef]] =
    (host ? HostActor.Info(actorRef)).mapTo[Option[InfoFromActorRef]]
}

private[cluster] object HostActor {
  case class Register(componentName: String, packageLeaders: Seq[PackageLeaderApi])
  case class Order(order: WorkerOrder, creator: ActorRef)
  case class ActorRefs(workerTypeId: String, orderId: Option[String])
  case class Info(actorRef: ActorRef)
  case class Refill(orderId: String)
}

/**
  * Creates every worker as its own child, so that each look-up it answers sees every worker created before.
  */
private[cluster] class HostActor(clusterServiceLeader: ClusterServiceLeader) extends Actor with Logging {
  import HostActor._

  private var workerTypes = Map.empty[String, (PackageLeaderApi, StartWorkerWrapper => ActorRef)]
  private var orders = Map.empty[String, Order]
  private var instances = Map.empty[String, Vector[ActorRef]].withDefaultValue(Vector.empty)
  private var started = 0

  override def receive: Receive = {
    case Register(componentName, packageLeaders) =>
      for (leader <- packageLeaders; (workerInfo, start) <- leader.workers) {
        val workerTypeId = Communication.fullActorName(componentName, leader.packageName, workerInfo.shortName)
        workerTypes += workerTypeId -> ((leader, start))
        workerInfo.loadBalancerType.foreach(balancer => order(Order(WorkerOrder(workerTypeId, balancer, workerInfo.metadata, Option(workerTypeId)), self)))
      }
      sender() ! Unit
    case newOrder: Order if !workerTypes.contains(newOrder.order.workerTypeId) =>
      sender() ! Status.Failure(new Exception(s"Unknown worker type ${newOrder.order.workerTypeId}"))
    case newOrder: Order =>
      order(newOrder)
      sender() ! Unit
    case Refill(orderId) =>
      orders.get(orderId).foreach(order)
    case ActorRefs(workerTypeId, orderId) =>
      sender() ! orders.filter { case (id, o) => o.order.workerTypeId == workerTypeId && orderId.forall(_ == id) }.keys.toSeq.flatMap(instances)
    case Info(actorRef) =>
      sender() ! instances.collectFirst { case (orderId, refs) if refs.contains(actorRef) => orders(orderId) }
        .map(found => InfoFromActorRef(WorkerTypeOrder(found.order.metadata.toString, found.creator)))
    case Terminated(actorRef) =>
      instances.find(_._2.contains(actorRef)).foreach { case (orderId, refs) =>
        warn(s"Worker $actorRef of order $orderId stopped, a new one will be started")
        instances += orderId -> refs.filterNot(_ == actorRef)
        context.system.scheduler.scheduleOnce(1.second, self, Refill(orderId))(context.dispatcher)
      }
  }

  private def order(newOrder: Order): Unit = {
    val orderId = newOrder.order.orderId.getOrElse(newOrder.order.workerTypeId)
    orders += orderId -> newOrder
    val (leader, start) = workerTypes(newOrder.order.workerTypeId)
    for (_ <- instances(orderId).size until newOrder.order.loadBalancerType.quantity) {
      started += 1
      leader._context = context
      leader._clusterServiceLeader = clusterServiceLeader
      val actorName = newOrder.order.workerTypeId.replaceAll("[^A-Za-z0-9:._-]", "_") + "-" + started
      val actorRef = context.watch(start(StartWorkerWrapper(actorName)))
      debug(s"Started $actorRef for order $orderId")
      instances += orderId -> (instances(orderId) :+ actorRef)
    }
  }
}
