package net.galsatec.libs.workflow.core.engine

import akka.actor.{ActorContext, ActorRef}
import net.galsatec.libs.cluster.ClusterTools
import net.galsatec.libs.cluster.balancing.BasicLoadBalancerType
import net.galsatec.libs.cluster.manager.{ClusterServiceLeader, Communication, WorkerOrder}
import net.galsatec.libs.cluster.messages.ClusterInstance
import net.galsatec.libs.cluster.utils.Logging
import net.galsatec.libs.workflow.core.configuration.{EngineActorOrder, WorkflowConfiguration, WorkflowInfo}
import net.galsatec.libs.workflow.core.pipelineinstance.WorkflowInstanceActor
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}

/**
  * The engine is the core of this library: it is responsible to spawn the different actors, requests the creation
  * of the different worker, load balance the order between them, monitor the state of the pipeline.
  * One instance of the engine will only work on a selected set of "WorkflowInfo", and will only monitor one
  * Actor (MasterActor). This will allow an instance of the engine to be responsible to translate the "high-level" order
  * from the cluster library into a lower level order for the other actors, most notably the MessageDispatcher for a
  * pipeline.
  */
class Engine(clusterServiceLeader: ClusterServiceLeader)(implicit val ec: ExecutionContext, actorContext: ActorContext) extends Logging {
  // The engineActorOrder will only appear once the MasterActor has been created for a given workflow, and the information
  //  have been transmitted back to the engine
  private var _workflowConfiguration: Option[WorkflowConfiguration] = None
  private var _engineActorOrder: Option[EngineActorOrder] = None

  def engineActorOrder: Option[EngineActorOrder] = _engineActorOrder

  /**
   * Option(...) turns a null argument into None, so passing null clears the stored order instead
   * of storing null.
   */
  def setEngineActorOrder(engineActorOrder: EngineActorOrder): Unit = {
    _engineActorOrder = Option(engineActorOrder)
  }

  /**
    * WorkflowConfiguration for the workflows assigned to this engine. Very useful to create the workers, get stats
    * about the executions, etc.
    */
  def setWorkflowConfiguration(workflowConfiguration: WorkflowConfiguration): Unit = {
    // Same null handling as setEngineActorOrder: a null configuration leaves none set, and
    // sendWorkerOrders then returns a failed future.
    _workflowConfiguration = Option(workflowConfiguration)
  }

  def instanceActorRefs(): Future[Seq[ActorRef]] = {
    // Must build the same id as sendWorkerOrders so that the actors created by those orders are
    // the ones found here. The .get throws at once, not through the future, if no EngineActorOrder
    // was set yet.
    val workerTypeId = Communication.fullActorName(engineActorOrder.get.componentName, engineActorOrder.get.packageName, WorkflowInstanceActor.NAME)
    clusterServiceLeader.communication.actorRefsForId(workerTypeId)
  }

  /**
    * Send the different worker order to create a pipeline instance for all the different assigned workflows
    */
  def sendWorkerOrders(): Future[Any] = {
    _workflowConfiguration match {
      case Some(cfg) =>
        debug(s"Send WorkerOrders for ${cfg.pipelines.size} pipelines.")
        ClusterTools.foldFutures[WorkflowInfo, Unit.type](cfg.pipelines.toIterator, sendWorkerOrders).map(_.map(_.get))
      case None =>
        // That's really weird, we set it before ...
        error(s"There is no workflow configuration available, this is weird.")
        // Fails through the returned future rather than throwing, so callers see the error where
        // they wait for the orders.
        Future.failed(new Exception("There is no workflow configuration available to send work orders, this should not happen"))
    }
  }

  /**
    * We need to send the WorkerOrder to create the associated WorkflowInstanceActor on all the Play nodes
    */
  private def sendWorkerOrders(workflowInfo: WorkflowInfo): Future[Unit.type] = {
    debug(s"Send WorkerOrders to create a WorkflowInstance for the workflow '${workflowInfo.id}'.")
    val workerTypeId = Communication.fullActorName(engineActorOrder.get.componentName, engineActorOrder.get.packageName, WorkflowInstanceActor.NAME)
    // The order id depends only on the workflow id and the worker type, so each workflow gets one
    // stable order id per worker type.
    val orderId = WorkflowInfo.orderIdForInstance(workflowInfo.id, workerTypeId)
    // We provide the workflow ID to know for which workflow the order has been made, so that the actor can load
    // the appropriate data inside the database. Each WorkflowInstance will load the full configuration, and will
    // focus on a given part only.
    val metadata = Json.obj("component_name" -> engineActorOrder.get.componentName,
      "package_name" -> engineActorOrder.get.packageName,
      "workflow_id" -> workflowInfo.id)

    val order = WorkerOrder(workerTypeId, new BasicLoadBalancerType(1, ClusterInstance), metadata, orderId=Option(orderId))
    clusterServiceLeader.communication.sendWorkerOrder(order)
  }
}
