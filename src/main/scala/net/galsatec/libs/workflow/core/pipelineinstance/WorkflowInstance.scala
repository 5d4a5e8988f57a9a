package net.galsatec.libs.workflow.core.pipelineinstance

import akka.actor.{ActorContext, ActorRef}
import akka.pattern.ask
import akka.util.Timeout
import net.galsatec.libs.workflow.core.configuration.{PipelineComInfo, WorkflowConfiguration, WorkflowInfo}
import net.galsatec.libs.cluster.ClusterTools
import net.galsatec.libs.cluster.manager.{ClusterServiceLeader, WorkerOrder}
import net.galsatec.libs.cluster.utils.Logging
import net.galsatec.libs.workflow.core.SerializableActorStatisticsWrapper
import net.galsatec.libs.workflow.core.engine.ReloadConfiguration
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.WFElementLoaderApi

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/**
 * Represents a pipeline launched within the cluster.
 * It's not supposed to be Thread safe. Only one thread should interact with it.
 */
class WorkflowInstance (clusterServiceLeader : ClusterServiceLeader, elementLoader: WFElementLoaderApi)(implicit val ec: ExecutionContext, context: ActorContext) extends Logging {
  var workflowInfo : WorkflowInfo = _

  // We can find the instance within the configuration we received earlier
  private var _workflowConfiguration : Option[WorkflowConfiguration] = None
  /**
   * Throws a NullPointerException until setWorkflowInfo has succeeded.
   */
  def id : String = workflowInfo.id

  // Updated information about the various pipeline steps. We must receive the information about each step frequently to
  // consider the pipeline is behaving correctly.
  private val pipelineSteps : mutable.Map[String, SerializableActorStatisticsWrapper] = mutable.Map.empty

  def setWorkflowConfiguration(workflowConfiguration: WorkflowConfiguration): Unit = {
    // A null argument is stored as None.
    _workflowConfiguration = Option(workflowConfiguration)
  }

  def setWorkflowInfo(workflowId: String): Unit = {
    // Both gets throw if no configuration was set or no pipeline has this id.
    // setWorkflowConfiguration must be called first.
    workflowInfo = _workflowConfiguration.get.pipelines.find(_.id == workflowId).get
  }

  def storeActorStatistics(sender: ActorRef, actorStatistics: SerializableActorStatisticsWrapper): Unit = {
    // Keyed by the actor ref's string, so a newer message from the same actor replaces the older
    // one. diedActorRef must use the same key.
    pipelineSteps.put(sender.toString(), actorStatistics)
  }

  def diedActorRef(actorRef: ActorRef): Unit = {
    pipelineSteps.get(actorRef.toString()) match {
      case Some(_) =>
        pipelineSteps.remove(actorRef.toString())
      case None =>
        // Only logged. A Terminated for an unknown actor leaves the map unchanged.
        error(s"Got a Terminated($actorRef) for an actor ref not linked to a known PipelineStep...")
    }
  }

  def displayInstanceStatistics(): Unit = {
    if(pipelineSteps.nonEmpty) {
      val text = workflowInfo.steps.map(step => {
        val startStepText = s"[wf-${workflowInfo.id}] ${step.name} (${step.id})"
        val infos = pipelineSteps.values.filter(_.stepId == step.id).map(stepStats => {
          val stats = stepStats.actorStatistics
          // Example: an averageProcessingTime of 1234.567 gives round(123456.7) = 123457, then
          // 123457 / 100000 = 1.23457, so the value shown is the average divided by 1000.
          val endStepText = s"m-${stepStats.managerId} - ${stats.totalProcessedMessage} messages, ${math.round(stats.averageProcessingTime*100.0)/100000.0} ms/message, last message @ ${stats.lastMessageTimestamp}"
          s"$startStepText $endStepText"
        })

        // A step with no reporting actor is still listed, so missing steps stay visible.
        if(infos.isEmpty) {
          s"$startStepText - No statistics"
        }
        else {
          infos.mkString("\n")
        }
      }).mkString("\n")
      info(s"$id: Statistics\n$text")
    }
    else {
      warn(s"$id: No statistics available for the moment")
    }
  }

  /**
   * In order to make everything 100% distributed, we must use a communication bus. The easiest way is to use a
   * WorkerOrder on the right worker type to activate every ActorPipelineManager. This techincal point of view must
   * however not be part of the PipelineInstance. The PipelineInstance should just make sure every PipelineStep has a
   * dedicated number of worker (which it checks thanks to the Terminated(...) message) and must also make sure that
   * the statistics it receives makes it clear the different steps are running smoothly. To do so, it will only send
   * WorkerOrders to the ActorPipelineManager, nothing else.
   */
  def sendWorkerOrders(): Future[Unit] = {
    // We send a WorkerOrder based on the type of manager required by the pipeline step. The metadata already contains
    // every required information about the actor,
    val fComs = workflowInfo.steps.map(step => {
      // Throws if the step has no manager worker type. Orders for the earlier steps have then
      // already been sent.
      val managerWorkerTypeId = WorkflowInfo.workerTypeIdForComManager(step).get
      val managerOrderId = WorkflowInfo.orderIdForComManager(workflowInfo.id, step)
      val managerMetadata = PipelineComInfo.toManagerWorkerTypeOrderMetadata(workflowInfo.id, step)
      val managerOrder = WorkerOrder(managerWorkerTypeId, step.managerLoadBalancerType, managerMetadata, Option(managerOrderId))
      debug(s"$id: Send WorkerOrders for the manager of [wf-${workflowInfo.id}, step-${step.name}]. WorkerTypeId" +
        s"Id $managerWorkerTypeId, OrderId: $managerOrderId, load balancer: ${step.managerLoadBalancerType}")
      clusterServiceLeader.communication.sendWorkerOrder(managerOrder)
    })

    // Once the WorkerOrders are send, what can we do ? Nothing for the moment, maybe ensure they are transfered correctly.
    Future.sequence(fComs.map(f => ClusterTools.futureToFutureTry(f))).map(tries => tries.map(_.get)).map(_ => Unit)
  }

  /**
   * Hands a reloaded configuration on to the managers of our steps, found as sendWorkerOrders names them: the
   * WorkflowConfiguration itself when they run in the same JVM, otherwise a ReloadConfiguration.
   */
  def sendReloadConfiguration(workflowConfiguration: WorkflowConfiguration): Future[Unit] = {
    implicit val timeout: Timeout = 10.seconds
    Future.sequence(workflowInfo.steps.map(step => {
      clusterServiceLeader.communication.actorRefsForTypeAndOrder(WorkflowInfo.workerTypeIdForComManager(step).get, WorkflowInfo.orderIdForComManager(workflowInfo.id, step))
        .map(_.foreach(ref => ref ? (if (ClusterTools.actorsFromSameJVM(context.self, ref)) workflowConfiguration else ReloadConfiguration)))
    })).map(_ => ())
  }
}
