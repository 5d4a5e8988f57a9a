package net.galsatec.libs.workflow.core.engine

import akka.actor._
import akka.pattern.ask
import akka.util.Timeout
import net.galsatec.libs.cluster.ClusterTools
import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.cluster.utils.PriorityStashedActor
import net.galsatec.libs.workflow.core.configuration._
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.duration._
import scala.concurrent.Future
import scala.util.{Failure, Success}

case object FirstLoading
@SerialVersionUID(0L) case object ReloadConfiguration
@SerialVersionUID(0L) case object ReceivedReloadConfiguration
/**
 * An empty list means "fetch the current PipelineInstance refs and schedule a send"; a non-empty
 * list means "ask exactly these refs now".
 */
@SerialVersionUID(0L) case class SendReloadConfigurationToInstances(remainingActorRefs: Seq[ActorRef])

/**
  * The EngineActor should not die unless something is terribly going wrong. It will always re-try to do an action
  * if it fails.
  */
class EngineActor(clusterServiceLeader: ClusterServiceLeader, workflowConfigurationApi: WorkflowConfigurationApi) extends PriorityStashedActor {
  var _workflowConfiguration: Option[WorkflowConfiguration] = None
  val engine = new Engine(clusterServiceLeader)(workflowConfigurationApi.executionContext, context)
  var _scheduledSendReloadConfiguration: Option[Cancellable] = None

  override def preStart(): Unit = {
    super.preStart()

    // We load the configuration when the actor starts, and then periodically to update the engine if there are any changes
    self ! FirstLoading
  }

  override def receive: Receive = {
    case FirstLoading =>
      debug("Initialize the Engine")
      val init = load().andThen {
        case Success(s) =>
          debug(s"Successfully initialized the Engine.")

          // Switch before scheduling ReloadConfiguration, because receive treats it as an unknown
          // message.
          context.become(running)

          // We can now correctly handle the ReloadConfiguration
          context.system.scheduler.scheduleOnce(_workflowConfiguration.get.checkConfigurationInterval, self, ReloadConfiguration)
        case Failure(e) =>
          error(s"Impossible to load the WorkflowConfiguration at boot, restart it in 5 seconds.", e)

          // If the loading goes wrong, we try again
          context.system.scheduler.scheduleOnce(5.seconds, self, FirstLoading)
      }
      endProcessing(FirstLoading, init)

    // Until the first load succeeds, every other message, ReloadConfiguration included, is logged
    // and dropped.
    case other =>
      error(s"Received unknown message in the EngineActor: $other")
      endProcessing(other)
  }

  def running: Receive = {
    case ReloadConfiguration =>
      debug("(Re)load the WorkflowConfiguration")
      val reloadConfiguration = load().andThen {
        case Success(s) =>
          debug(s"Successfully loaded the WorkflowConfiguration and sent the different WorkerOrders to the manager.")
          // The next reload is scheduled only here or in the failure branch, so exactly one
          // ReloadConfiguration chain stays pending.
          context.system.scheduler.scheduleOnce(_workflowConfiguration.get.checkConfigurationInterval, self, ReloadConfiguration)

          // We only notify the instances if the configuration has changed
          if(s._2) {
            // Sent with an empty list so the current instance refs are fetched fresh.
            self ! SendReloadConfigurationToInstances(List.empty)
          }
        case Failure(e) =>
          error(s"Impossible to reload the WorkflowConfiguration or sent the WorkerOrders to the Manager, we will re-try in 10 seconds.", e)

          // If the reloading goes wrong, we keep the current workerOrders and try again
          context.system.scheduler.scheduleOnce(10.seconds, self, ReloadConfiguration)
      }
      endProcessing(ReloadConfiguration, reloadConfiguration)

    case sendReloadConfigurationToInstances: SendReloadConfigurationToInstances =>
      // Only the empty list goes through the 20-second delayed scheduling; retries already carry
      // their refs and are sent at once.
      val reloadOrNotifySuccessful = if(sendReloadConfigurationToInstances.remainingActorRefs.isEmpty) {
        scheduleNotifyReloadConfiguration().recover{
          case t =>
            error(s"Problem to fetch ActorRefs for SendReloadConfigurationToInstances", t)
            // Re-sends the same empty-list message, so the whole fetch-and-schedule step is
            // retried.
            context.system.scheduler.scheduleOnce(10.seconds, self, sendReloadConfigurationToInstances)
        }
      } else {
        notifyReloadConfiguration(sendReloadConfigurationToInstances).recover{
          case t =>
            error("Implementation error, the notifyReloadConfiguration should always be a successful future", t)
            ()
        }
      }
      endProcessing(sendReloadConfigurationToInstances, reloadOrNotifySuccessful)
    case other =>
      error(s"Received unknown message in the EngineActor: $other")
      endProcessing(other)
  }

  /**
    * Load the WorkflowConfiguration from the external API. If the configuration has changed, we load it in the engine
    * and returns "true" in the Future. If the configuration was not changed, we don't do anything and return "false"
    * @return
    */
  def load(): Future[(WorkflowConfiguration, Boolean)] = {
    // Fetch the workflow configuration
    WorkflowConfiguration.from(workflowConfigurationApi).flatMap(workflowConfiguration => {
      // A missing ActorRef info makes .get throw, so the Future fails and the caller's retry path
      // runs.
      clusterServiceLeader.communication.infoFromActorRef(self)(context).map(_.get).map(infoRef => {
        val actorInfo = new EngineActorOrder(Json.parse(infoRef.workerTypeOrder.metadata).as[JsObject])

        // If it is the first time we load the WorkflowConfiguration, or if it has changed since the last time, we apply the changes,
        // otherwise we do nothing
        if(_workflowConfiguration.isEmpty || WorkflowConfiguration.hasChanged(_workflowConfiguration.get, workflowConfiguration)) {
          info(s"WorkflowConfiguration first loading, or it has changed, apply it for the Engine")
          _workflowConfiguration = Option(workflowConfiguration)

          // Setup the engine with that new configuration
          engine.setEngineActorOrder(actorInfo)
          engine.setWorkflowConfiguration(workflowConfiguration)
          engine.sendWorkerOrders().map(_ => (workflowConfiguration, true))
        } else Future.successful((workflowConfiguration, false))
      })
    }).flatten
  }

  /**
    * We don't want to immediatly call all the pipelineInstances to reload their configuration when our own configuration has just
    * been reloaded. It is better to wait for the different workers to be sure that they indeed have the new configuration.
    * We wait a few seconds.
    */
  def scheduleNotifyReloadConfiguration():Future[Unit] = {
    // If a reload was already planned, we cancel it
    _scheduledSendReloadConfiguration.foreach(previousReload => {
      debug("A previous attempt to send ReloadConfiguration to pipelineInstances has been canceled as the config has just changed")
      previousReload.cancel()
    })

    engine.instanceActorRefs().map(actorRefs => {
      debug(s"Send ReloadConfiguration to ${actorRefs.size} PipelineInstances")

      // An empty list would mean "fetch again", so with no instance to notify nothing is scheduled
      _scheduledSendReloadConfiguration = if(actorRefs.isEmpty) None else Option(context.system.scheduler.scheduleOnce(20.seconds, self, SendReloadConfigurationToInstances(actorRefs)))
    })
  }

  /**
    * Send a ReloadConfiguration to the PipelineInstances, if it could not be done, a new attempt will be made in 20 seconds
    * If the actorRef is on the same JVM, then the message sent contained the WorkflowConfiguration itself, meaning
    * that there is no additional action to perform by the receiving actor, no need to contact the external data source.
    */
  def notifyReloadConfiguration(sendReloadConfigurationToInstances: SendReloadConfigurationToInstances):Future[Any] = {
    // Each ask gets 10 seconds; a timeout lands in the Failure branch below.
    implicit val timeout:Timeout = 10.seconds
    val allResults = sendReloadConfigurationToInstances.remainingActorRefs.map(actorRef => {
      val futureResult = if(ClusterTools.actorsFromSameJVM(self, actorRef)) {
        // We send the configuration directly
        actorRef ? _workflowConfiguration.get
      } else {
        actorRef ? ReloadConfiguration
      }
      futureResult.transformWith{
        case Success(s) =>
          debug(s"Successfully notified pipelineInstance $actorRef to reload its configuration.")
          Future((actorRef, true))
        case Failure(f) =>
          error(s"Failure to contact pipelineInstance $actorRef to reload its configuration", f)

          // The actor may have died in between, it's not a problem so we alert only if the ActorRef still exists
          clusterServiceLeader.communication.infoFromActorRef(actorRef)(context).flatMap{
            // The instance is still known, so it is marked as not notified and will be retried.
            case Some(s) =>
              Future((actorRef, false))
            case None =>
              error(s"Seems like the pipelineInstance $actorRef does not exist anymore, false alert.")
              Future((actorRef, true))
          }.recoverWith{
            case t: Throwable =>
              Future((actorRef, false))
          }
      }
    })

    // Each Future is turned into a Try first, so one failed element cannot fail the whole sequence
    // and lose the other results.
    Future.sequence(allResults.map(ClusterTools.futureToFutureTry)).map(rawResults => {
      // We just need to schedule again a SendReloadConfigurationToInstances if some actors could not be contacted
      // We will extract only the actorRef that we need to contact which could not be contacted with that method
      val actorRefs = rawResults.flatMap(raw => {
        if(raw.isFailure) {
          error("Seems like the developer made a mistake, every future to connect to the pipelineInstance should be proper recovered to not have any failure", raw.failed.get)
        }
        raw.toOption
      }).filterNot(_._2).map(_._1)

      if(actorRefs.isEmpty) {
        debug("All PipelineInstances were correctly notified with a ReloadConfiguration.")
        // Cleared so a later scheduleNotifyReloadConfiguration does not cancel an already finished
        // send.
        _scheduledSendReloadConfiguration = None
      } else {
        warn(s"Some PipelineInstances could not be notified of a ReloadConfiguration: ${actorRefs.map(_.toString).mkString(", ")}, we will try again")
        // We try again in 20 seconds with the new actor refs
        _scheduledSendReloadConfiguration = Option(context.system.scheduler.scheduleOnce(20.seconds, self, SendReloadConfigurationToInstances(actorRefs)))
      }
    })
  }
}

object EngineActor {
  val NAME = "Core.EngineActor"
}
