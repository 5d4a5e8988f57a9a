package net.galsatec.libs.workflow.pipeline.communication.manager

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import net.galsatec.libs.cluster.utils.PriorityStashedActor
import net.galsatec.libs.workflow.pipeline.communication.protocols.{AkkaSourceWrapper, PipelineComActor}
import net.galsatec.libs.workflow.pipeline.step.PipelineStepMessageWrapper

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}
import scala.concurrent.duration._

/**
  * Special gateway which will be used by akka-communication, receiving batches of messages.
  */
class AkkaComGatewayActor(manager: PipelineComManagerApi) extends PriorityStashedActor {
  /**
   * The ask to the local source may wait up to an hour before the forwarding future fails.
   */
  implicit val timeout: Timeout = 3600 seconds
  var actorRefMapping: Map[String, Option[ActorRef]] = Map.empty

  // That's the ID received from the config, used only for logging purposes
  setId("UnknownAkkaGatewayId")

  /**
    * Update the configuration of the Gateway.
    */
  def updateConfig(config: GatewayConfig): Unit = {
    // Depending on the source, we have to send the message to different akka actors
    val incomingSteps = config.currentStep.incoming(config.allSteps)
    // Inlet numbers are positions in the incoming-step order derived from allSteps, so the source
    // wrapper at index i is paired with the i-th incoming step. Non-Akka sources still get a key,
    // mapped to None. The field is only reassigned after the whole map succeeds, so a failing
    // config leaves the previous mapping in place.
    actorRefMapping = incomingSteps.indices.map(inletNumber => {
      val multiSource = config.multipleSourceWrapper.getSourceWrapper(inletNumber)

      val actorRef = multiSource match {
        case a: AkkaSourceWrapper => Option(a.actorRef)
        case _ => None
      }
      val stepId = incomingSteps(inletNumber).id
      stepId -> actorRef
    }).toMap
  }

  def targetSourceRef(batchMessage: PipelineComActor.BatchMessage): Option[ActorRef] = {
    // If there are messages, they should all be for the same inlet. This allows to send the message to the correct sources
    if (!actorRefMapping.keySet.contains(batchMessage.senderStepId)) {
      // An unknown sender step id throws, while a known step without an Akka source only warns and
      // returns None.
      throw new Exception(s"${id()}: Missing senderStepId in the AkkaGateway, it should not happen!")
    }

    actorRefMapping.get(batchMessage.senderStepId).flatten match {
      case Some(r) =>
        Option(r)
      case None =>
        warn(s"${id()}:  Got a BatchMessage from step-id ${batchMessage.senderStepId}, but there is no local actorRef to redirect the message...")
        None
    }
  }

  /**
    * Simply wait for the configuration.
    * @return
    */
  override def receive: Receive = {
    // Update of the possible targetActorRef for the messages
    case gatewayConfig:GatewayConfig =>
      setId(gatewayConfig.logId)
      Try(updateConfig(gatewayConfig)) match {
        case Success(_) =>
          debug(s"${id()}: [receive] Correctly loaded the GatewayConfig, switch to running")
          context.become(running)
        case Failure(e) =>
          error(s"${id()}: [receive] Problem while trying to load the configuration for the AkkaGateway", e)
      }
      // Runs whether or not the config loaded. On failure the actor stays in this state and keeps
      // answering GatewayNotReadyYet.
      endProcessing(gatewayConfig)
    case e:PipelineComActor.BatchPipelineStepMessageWrapper =>
      warn(s"${id()}: [receive] The GatewayActor is not yet ready to receive messages")
      sender() ! GatewayNotReadyYet()
      endProcessing(e)
    case other =>
      warn(s"${id()}: [receive] Received an unknown message ($other) in a AkkaGateway even though we should only receive BatchMessages...")
      endProcessing(other)
  }

  def running: Receive = {
    case gatewayConfig:GatewayConfig =>
      setId(gatewayConfig.logId)
      Try(updateConfig(gatewayConfig)) match {
        case Success(_) =>
          debug(s"${id()}: [running] Correctly re-loaded the configuration")
        case Failure(e) =>
          error(s"${id()}: [running] Problem while trying to re-load the configuration for the AkkaGateway", e)
      }
      endProcessing(gatewayConfig)
    // Handle the batchMessage
    case e:PipelineComActor.BatchPipelineStepMessageWrapper =>
      // Send the batch message to the actor directly
      val currentSender = sender()

      val future = Try(targetSourceRef(e)) match {
        case Success(Some(ref)) =>
          debug(s"${id()}: [running] send batch of ${e.messages.size} messages to the TargetSourceRef $ref")
          // transform maps both outcomes to a Try of the reply, so the original sender gets either
          // the ack or the error object itself.
          ref ? e transform {
            case Success(ack) =>
              debug(s"${id()}: [running] message was sent to the local $ref and the reply was $ack")
              Try(currentSender ! ack)
            case Failure(err) =>
              error(s"${id()}: [running] problem while trying to process a BatchMessage", err)
              Try(currentSender ! err)
          }
        case Success(None) =>
          warn(s"${id()}: [running] no TargetSourceRef available from the AkkaGateway.")
          Future(currentSender ! GatewayNotReadyYet())
        case Failure(err) =>
          // The sender gets the error, as when the local source fails, and the gateway keeps running
          error(s"${id()}: [running] problem while trying to process a BatchMessage", err)
          Future(currentSender ! err)
      }
      endProcessing(e, future)
    case e:PipelineStepMessageWrapper =>
      // We should only have batch messages in a Gateway
      error(s"${id()}: [running] Received a single message in a AkkaGateway even though we should always receive BatchMessages. We cannot handle that as we do not know from which stepId we have received that message.")
      endProcessing(e)
    case other =>
      warn(s"${id()}: [running] Received an unknown message ($other) in a AkkaGateway even though we should only receive BatchMessages...")
      endProcessing(other)
  }
}
