package net.galsatec.libs.workflow.core.configuration

import akka.actor.{ActorRef, Kill}
import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.cluster.messages.WorkerTypeOrder
import net.galsatec.libs.cluster.utils.PriorityStashedActor
import net.galsatec.libs.workflow.core.engine.{ReceivedReloadConfiguration, ReloadConfiguration}
import net.galsatec.libs.workflow.core.Start
import net.galsatec.libs.workflow.pipeline.communication.protocols._
import net.galsatec.libs.workflow.pipeline.datasource.{AskGraphShape, NotYetReadyForGraphShape}

import scala.concurrent.duration._
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
  * The PipelineConfigActor is in charge of keeping the WorkflowConfiguration up-to-date.
  *
  * Other actors should extend this class instead of doing it on their own.
  *
  */
abstract class PipelineConfigActor(clusterServiceLeader: ClusterServiceLeader, workflowConfigurationApi: WorkflowConfigurationApi, tools: PipelineConfigTools) extends PriorityStashedActor {

  /**
   * Final so subclasses cannot raise it: messages are processed one at a time, and every handler
   * must call endProcessing(msg) to let the next one through.
   */
  final override protected val maximumRunningMessages: Int = 1

  protected var creator: Option[ActorRef] = None

  /**
    * Each actor should be able to load its own worker configuration based on the updated WorkflowConfiguration
    * @param workerTypeOrder Information about the actor, comes from the ClusterManager
    */
  def loadWorkerTypeOrderConfig(workerTypeOrder: WorkerTypeOrder) : Try[WorkerTypeOrderConfig]

  override def preStart(): Unit = {
    super.preStart()
    tools.setClusterServiceLeader(clusterServiceLeader)
    trace(id + ": Trying to load the WorkflowConfiguration")

    // The outcome comes back as a message, so the switch to running happens on the actor's own
    // thread.
    load().andThen {
      case Success(wf) =>
        self ! Start()
      case Failure(e) =>
        error(id + ": Impossible to load the WorkflowConfiguration, we will kill ourselves", e)
        self ! Kill
    }
  }

  def loadWorkflowConfiguration(workflowConfiguration: Option[WorkflowConfiguration]) : Future[WorkflowConfiguration] = {
    Future {
      // Wrapping in a Future turns an exception thrown synchronously by WorkflowConfiguration.from
      // into a failed future.
      if (workflowConfiguration.isDefined) Future.successful(workflowConfiguration.get)
      else WorkflowConfiguration.from(workflowConfigurationApi)
    }.flatten
  }

  def load(workflowConfiguration: Option[WorkflowConfiguration] = None) : Future[WorkflowConfiguration] = {
    for {
      wf <- loadWorkflowConfiguration(workflowConfiguration)
      actorInfo <- clusterServiceLeader.communication.infoFromActorRef(self)(context) map {
        case Some(infoActor) =>
          debug(s"Found information about current actor: ${infoActor}")
          infoActor
        case None =>
          // Throwing here fails the whole load, which in preStart leads to Kill.
          throw new Exception(s"Impossible to find information about my own actor: ${self}")
      }

      workerInfo <- Future.fromTry(loadWorkerTypeOrderConfig(actorInfo.workerTypeOrder))
    } yield {
      // Reached only if all three steps succeeded, so a failure leaves creator, tools and the id
      // unchanged.
      creator = Option(actorInfo.workerTypeOrder.actorRef)
      tools.setWorkflowConfiguration(wf)
      tools.setWorkerTypeOrderConfig(workerInfo)

      // We update the id of the current actor
      setId(tools.id)

      wf
    }
  }

  /**
    * Until the configuration is loaded, we only tell the other actors that we are not ready yet.
    */
  override def receive: Receive = {
    case msg: Start =>
      debug(s"[receive] $id: Configuration loaded, switching to 'running'.")
      // Become before sending PostStart, so PostStart is handled by running.
      context.become(running)
      self ! PostStart()
      endProcessing(msg)
    // Not-ready replies are sent instead of stashing, so callers must ask again later.
    case msg: AskGraphShape =>
      debug(s"[receive] $id: Configuration not yet loaded, cannot send back the graph for now.")
      sender() ! NotYetReadyForGraphShape()
      endProcessing(msg)
    case msg:GetProtocolEndFlow =>
      sender() ! NotReadyForStream()
      endProcessing(msg)
    case msg:GetProtocolSource =>
      sender() ! NotReadyForStream()
      endProcessing(msg)
    case msg =>
      error(s"[receive] $id: Received unknown message $msg")
      endProcessing(msg)
  }

  def running: Receive

  /**
    * Reload the WorkflowConfiguration, will mostly be called from the PipelineInstanceActor
    * (which knows when a configuration changes). If a configuration is provided, then we
    * do not reload it but use the one provided.
    */
  def reloadConfiguration(remoteWorkflowConfiguration: Option[WorkflowConfiguration] = None) : Future[Unit] = {
    remoteWorkflowConfiguration match {
      case Some(_) => debug(s"$id: Received a new WorkflowConfiguration directly from the PipelineInstanceActor running in the same JVM, load the remaining configuration.")
      case None => debug(s"$id: Received the order to reload the configuration")
    }

    // Scheduled retries are sent with self as sender, so they get no acknowledgement.
    if(sender() != self) {
      // No acknowledgement for internal calls of this actor (mostly if error in the loading)
      sender() ! ReceivedReloadConfiguration
    }

    val f = for {
      // We always reload the configuration of the workflow. Only then will we start analyzing
      // if we need to do something !
      newWF <- loadWorkflowConfiguration(remoteWorkflowConfiguration)

      // We may want to kill ourselves directly if the configuration change really too much of our internal configuration
      configHasImpact <- Future(tools.configurationChangeHasImpact(newWF))

      // That will update our WorkflowConfiguration / WorkerTypeOrderConfiguration
      configuration <- load(Option(newWF))
    } yield {
      if(configHasImpact) {
        debug(s"$id: WorkflowConfiguration correctly reloaded, but it seems that we need to kill ourselves anyway")
        // A successful reload can still end in Kill when the change affects this actor.
        self ! Kill
      } else {
        debug(s"$id: WorkflowConfiguration correctly reloaded, but it does not seem that we need to kill ourselves")
      }
    }

    f.andThen {
      case Failure(r) =>
        error(s"$id: Failure to reload the configuration of the PipelineComActor, we will retry", r)

        remoteWorkflowConfiguration match {
          // Retrying with the same WorkflowConfiguration keeps the pushed version instead of
          // fetching a new one.
          case Some(wf) =>
            // We send the WorkflowConfiguration to ourself, in case of it was coming from the PipelineInstanceActor
            context.system.scheduler.scheduleOnce(10.seconds, self, wf)
          case None =>
            context.system.scheduler.scheduleOnce(10.seconds, self, ReloadConfiguration)
        }
    }
  }

}
