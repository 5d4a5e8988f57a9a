// Stand-in for the cluster library's leader API (not served by any registry).
package net.galsatec.libs.cluster.manager

import akka.actor.{ActorContext, ActorRef}
import net.galsatec.libs.cluster.messages.LoadBalancerType
import play.api.libs.json.{JsObject, Json}

import scala.collection.mutable
import scala.concurrent.Future

/**
  * A worker type of a package. Those with a load balancer are started by the host itself, with this metadata.
  */
case class WorkerInfo(shortName: String, loadBalancerType: Option[LoadBalancerType] = None, metadata: JsObject = Json.obj())

/**
  * Handed to a worker factory: the unique name the new actor may take.
  */
case class StartWorkerWrapper(actorName: String)

/**
  * Asks for the instances of the worker type workerTypeId; the same orderId is only fulfilled once.
  */
case class WorkerOrder(workerTypeId: String, loadBalancerType: LoadBalancerType, metadata: JsObject, orderId: Option[String])

/**
  * A component: the set of packages one program runs.
  */
trait ComponentLeaderApi {
  def componentName: String
  def packageLeaders(): Future[Seq[PackageLeaderApi]]
}

/**
  * A package registers its worker types in setupWorkers. The host sets _context and _clusterServiceLeader before it
  * starts a worker.
  */
trait PackageLeaderApi {
  def packageName: String
  var _context: ActorContext
  var _clusterServiceLeader: ClusterServiceLeader

  val workers: mutable.Map[WorkerInfo, StartWorkerWrapper => ActorRef] = mutable.Map.empty

  def setupWorkers(): Future[Unit]

  def setWorker(workerInfo: WorkerInfo, start: StartWorkerWrapper => ActorRef): Unit = workers.put(workerInfo, start)
}
