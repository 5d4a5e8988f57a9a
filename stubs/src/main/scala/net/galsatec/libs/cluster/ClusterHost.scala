// Stand-in for the host program of the cluster library (not served by any registry): runs one component in this JVM.
package net.galsatec.libs.cluster

import akka.actor.ActorSystem
import net.galsatec.libs.cluster.manager.{ClusterServiceLeader, ComponentLeaderApi}
import net.galsatec.libs.election.ConfigurationMerge

import scala.concurrent.Future

/**
  * Creates the actor system from the merged configuration, then starts a component: it sets up the workers of each
  * of its packages and starts those that carry a load balancer.
  */
class ClusterHost(configurationMerge: ConfigurationMerge) {
  val system: ActorSystem = ActorSystem("workflow", configurationMerge.config)
  val clusterServiceLeader = new ClusterServiceLeader(system)

  def start(componentLeader: ComponentLeaderApi): Future[Unit] = {
    implicit val ec = system.dispatcher
    for {
      packageLeaders <- componentLeader.packageLeaders()
      _ <- Future.sequence(packageLeaders.map(_.setupWorkers()))
      _ <- clusterServiceLeader.communication.register(componentLeader.componentName, packageLeaders)
    } yield ()
  }
}
