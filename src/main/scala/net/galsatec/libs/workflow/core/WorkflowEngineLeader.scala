package net.galsatec.libs.workflow.core

import javax.inject.{Inject, Singleton}
import akka.actor.Props
import net.galsatec.libs.cluster.balancing.BasicLoadBalancerType
import net.galsatec.libs.workflow.core.configuration.WorkflowConfigurationApi
import net.galsatec.libs.workflow.core.engine.EngineActor
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.WFElementLoaderApi
import net.galsatec.libs.workflow.core.pipelineinstance.WorkflowInstanceActor
import net.galsatec.libs.cluster.manager._
import net.galsatec.libs.cluster.messages.ClusterInstance
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}

object WorkflowEngineLeader {
  val PACKAGE_NAME = "Core.WorkflowEngine"
}

/**
  * We assume that the actors will have an unique name :)
  */
@Singleton
final class WorkflowEngineLeader @Inject()(workflowConfiguration: WorkflowConfigurationApi, elementLoader: WFElementLoaderApi) extends PackageLeaderApi {
  /**
   * Both stay null until assigned; the worker factories below dereference them when a worker
   * starts.
   */
  var _context: akka.actor.ActorContext = _
  var _clusterServiceLeader: ClusterServiceLeader = _
  implicit val ec: ExecutionContext = workflowConfiguration.executionContext

  /** Unique name of the package. **/
  override val packageName: String = WorkflowEngineLeader.PACKAGE_NAME

  /**
    * Registers the workers of the package once the pipelines have been loaded.
    * @return
    */
  override def setupWorkers(): Future[Unit] = {
    // Workers are registered only after the pipelines load; if that Future fails, none are set.
    workflowConfiguration.pipelines.map(pipelines => {
      val metadata = Json.obj("component_name" -> WorkflowComponentLeader.COMPONENT, "package_name" -> packageName)
      // Worker running an EngineActor, balanced with one instance per ClusterInstance
      setWorker(WorkerInfo(EngineActor.NAME, Option(BasicLoadBalancerType(1, ClusterInstance)), metadata), (work: StartWorkerWrapper) => {
        // The "priority-stashed-actor" mailbox must exist in the Akka config, or actor creation
        // fails.
        _context.actorOf(Props.create(classOf[EngineActor], _clusterServiceLeader, workflowConfiguration).withMailbox("priority-stashed-actor"), name = work.actorName)
      })

      // Worker running a WorkflowInstanceActor, with the default balancing and metadata
      setWorker(WorkerInfo(WorkflowInstanceActor.NAME), (work: StartWorkerWrapper) => {
        // actorName must be unique among the children of _context, otherwise actorOf throws.
        _context.actorOf(Props.create(classOf[WorkflowInstanceActor], _clusterServiceLeader, workflowConfiguration, elementLoader).withMailbox("priority-stashed-actor"), name = work.actorName)
      })
    })
  }

}
