/*
 * Runs one workflow instance as an actor: on start it sends itself FirstLoading, loads the
 * workflow configuration and the workflow id held in its own actor metadata, then switches to the
 * running behaviour. Once running, it sends worker orders, reloads configuration on request, and
 * passes worker deaths and statistics to the WorkflowInstance it owns. Loading and order sending
 * are asynchronous, and each handler passes its Future to endProcessing. A failed load or send
 * schedules the same message again after 10 seconds.
 */
package net.galsatec.libs.workflow.core.pipelineinstance

import akka.actor.{ActorRef, Terminated}
import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.cluster.utils.PriorityStashedActor
import net.galsatec.libs.workflow.core.SerializableActorStatisticsWrapper
import net.galsatec.libs.workflow.core.configuration.{WorkflowConfiguration, WorkflowConfigurationApi}
import net.galsatec.libs.workflow.core.engine.{FirstLoading, ReceivedReloadConfiguration, ReloadConfiguration}
import net.galsatec.libs.workflow.core.configuration.WorkflowInstanceActorOrder
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.WFElementLoaderApi
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success}

case object CheckPipelineStepState

/**
 * Sent to self every 15 seconds once the first load succeeds; only the running behaviour acts on
 * it.
 */
case object DisplayActorStatistics

/**
 * Sent to self after each successful load, and again after 10 seconds when sending fails.
 */
case object SendWorkerOrders

/**
  * Manages a workflow instance: loads its configuration, sends the worker orders and keeps track of the
  * statistics of its workers
  */
class WorkflowInstanceActor(clusterServiceLeader: ClusterServiceLeader, workflowConfigurationApi: WorkflowConfigurationApi,
                            elementLoader: WFElementLoaderApi) extends PriorityStashedActor {
  var pipelineManagerActor : Option[ActorRef] = None

  val pipelineInstance = new WorkflowInstance(clusterServiceLeader, elementLoader)
  /**
   * Stays None until a load completes; being empty marks the first load, so the id and the
   * statistics timer are set up only once.
   */
  private var _workflowConfiguration : Option[WorkflowConfiguration] = None

  /**
    * Load everything required to start the PipelineStepActor actor
    */
  def load(workflowConfiguration: Option[WorkflowConfiguration] = None): Future[WorkflowConfiguration] = {
    // If the configuration was directly given to us, we use it, otherwise we load it
    Future {
      // Building the future inside another Future and flattening it means an exception thrown
      // while starting WorkflowConfiguration.from becomes a failed future instead of escaping
      // load.
      if(workflowConfiguration.isDefined)
        Future(workflowConfiguration.get)
      else
       WorkflowConfiguration.from(this.workflowConfigurationApi)
    }.flatten
      .flatMap(config => {
      // Load the remaining information
      clusterServiceLeader.communication.infoFromActorRef(self)
        .map(_.get)
        .flatMap(actorInfo => {
          // We received an InfoFromActorRef, extract the necessary actor parameters for this actor
          Future {
            // The metadata of this actor's worker type order must parse as a JSON object; a parse
            // error, like missing actor info through the .get above, fails the returned future and
            // triggers the caller's retry.
            new WorkflowInstanceActorOrder(Json.parse(actorInfo.workerTypeOrder.metadata).as[JsObject])
          }.map(pipelineInstanceInfo => {
            pipelineInstance.setWorkflowConfiguration(config)
            pipelineInstance.setWorkflowInfo(pipelineInstanceInfo.workflowId)
            // Checked before _workflowConfiguration is assigned below, so only the first
            // successful load sets the id and starts the 15 second timer.
            if(_workflowConfiguration.isEmpty) {
              // First time that we load our information
              setId(pipelineInstanceInfo.workflowId)

              // Regularly display the list of actors managed
              context.system.scheduler.schedule(15.seconds, 15.seconds, self, DisplayActorStatistics)
            }
            this._workflowConfiguration = Option(config)
            config
          })
        })
    })
  }

  /**
    * Start our actor by loading all the necessary information
    */
  override def preStart() = {
    super.preStart()
    // Loading is started through a message so it runs inside receive, where failures can
    // reschedule it.
    self ! FirstLoading
  }

  /**
    * Default message processing until we are fully initialized
    */
  override def receive: Receive = {
    case FirstLoading =>
      debug("Initializing PipelineInstanceActor by loading its configuration")
      // On success the actor switches to running and queues SendWorkerOrders; on failure it keeps
      // this behaviour and retries FirstLoading after 10 seconds.
      val f = load().andThen {
        case Success(info) =>
          debug("Successfully initialized the PipelineInstanceActor")
          self ! SendWorkerOrders
          context.become(running)
        case Failure(e) =>
          error("Impossible to initialize the PipelineInstanceActor " + self + ", retry in a few seconds", e)
          context.system.scheduler.scheduleOnce(10.seconds, self, FirstLoading)
      }
      endProcessing(FirstLoading, f)
    case ReloadConfiguration =>
      // ReloadConfiguration is sent by the EngineActor, we only acknowledge it while initializing
      warn("Received a ReloadConfiguration from the EngineActor, but we are still initializing the PipelineInstance, it should not happen often but it is not a problem.")
      // The acknowledgement is sent only when another actor sent the message, so the actor does
      // not reply to itself.
      if(sender() != self) {
        sender() ! ReceivedReloadConfiguration
      }
      endProcessing(ReloadConfiguration)
    // While initializing, a pushed configuration is acknowledged but dropped; FirstLoading loads
    // its own.
    case msg:WorkflowConfiguration =>
      // Only acknowledged while initializing
      warn("Received a WorkflowConfiguration from the EngineActor (as it seems to be running in the same JVM), but we are still initializing the PipelineInstance, it should not happen often but it is not a problem.")
      if(sender() != self) {
        sender() ! ReceivedReloadConfiguration
      }
      endProcessing(msg)
    // Any other message before initialization is logged and dropped.
    case any: Any =>
      error("[receive] Received unknown message in a PipelineInstanceActor: " + any)
      endProcessing(any)
  }

  /**
    * We can now handle the "normal" messages that we can receive
    */
  def running: Receive = {
    // The pushed configuration is used as is, skipping WorkflowConfiguration.from; only the actor
    // info is fetched again.
    case reloadedConfiguration: WorkflowConfiguration =>
      debug("Received a new WorkflowConfiguration directly from the EngineActor running in the same JVM, load the remaining configuration.")
      if(sender() != self) {
        sender() ! ReceivedReloadConfiguration
      }
      val f = load(Option(reloadedConfiguration)).andThen {
        case Success(info) =>
          self ! SendWorkerOrders
          // After a reload, worker orders are re-sent and the new configuration is passed on
          // through the workflow instance.
          pipelineInstance.sendReloadConfiguration(info)
        case Failure(r) =>
          error("Failure to load the remaining configuration of the PipelineInstanceActor from an internal message WorkflowConfiguration, we will retry", r)
          // The retry resends the same configuration object, not a freshly loaded one.
          context.system.scheduler.scheduleOnce(10.seconds, self, reloadedConfiguration)
      }
      endProcessing(reloadedConfiguration, f)
    case ReloadConfiguration =>
      debug("Received the order to reload the configuration for the PipelineInstanceActor.")
      if(sender() != self) {
        sender() ! ReceivedReloadConfiguration
      }
      // Unlike the pushed case, this reloads the configuration from workflowConfigurationApi.
      val f = load().andThen {
        case Success(info) =>
          self ! SendWorkerOrders
          pipelineInstance.sendReloadConfiguration(info)
        case Failure(r) =>
          error("Failure to load the remaining configuration of the PipelineInstanceActor, we will retry.", r)
          context.system.scheduler.scheduleOnce(10.seconds, self, ReloadConfiguration)
      }
      endProcessing(ReloadConfiguration, f)
    case SendWorkerOrders =>
      // A failed send reschedules SendWorkerOrders after 10 seconds, repeating until it succeeds.
      val f = pipelineInstance.sendWorkerOrders()
      f.andThen {
        case Success(info) =>
          debug(s"$id: Successfully sent worker orders for our pipeline instance")
        case Failure(e) =>
          error(s"$id: Problem to send the worker orders for our pipeline instance, this should not happen, we will retry in a few seconds", e)
          context.system.scheduler.scheduleOnce(10.seconds, self, SendWorkerOrders)
      }
      endProcessing(SendWorkerOrders, f)
    // The dead worker's ActorRef is handed to the workflow instance, which does its own
    // bookkeeping for it.
    case terminated:Terminated =>
      warn("Got a " + terminated + " from a PipelineStepActor.")
      pipelineInstance.diedActorRef(terminated.actor)
      endProcessing(terminated)
    case actorStatistics:SerializableActorStatisticsWrapper =>
      debug(s"$id: Received ActorStatistics information from " + sender())
      // Statistics are stored against the sending actor's ref.
      pipelineInstance.storeActorStatistics(sender(), actorStatistics)
      endProcessing(actorStatistics)
    case DisplayActorStatistics =>
      pipelineInstance.displayInstanceStatistics()
      endProcessing(DisplayActorStatistics)
    case any: Any =>
      error("Received unknown message in a PipelineInstanceActor: " + any)
      endProcessing(any)
  }
}

object WorkflowInstanceActor {
  /**
   * Name under which this actor is referred to elsewhere.
   */
  val NAME = "Core.PipelineInstanceActor"
}
