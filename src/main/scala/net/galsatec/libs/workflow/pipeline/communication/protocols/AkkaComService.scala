package net.galsatec.libs.workflow.pipeline.communication.protocols

import akka.NotUsed
import akka.actor.{ActorContext, ActorRef}
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Source
import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.workflow.core.configuration.{Step, WorkflowInfo}
import net.galsatec.libs.workflow.pipeline.communication.manager.{AkkaComGatewayRef, AkkaGatewayNotYetReady, GatewayNotReadyYet, GetAkkaComGatewayRef}

import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.util.{Failure, Random, Success}
import akka.pattern.{after, ask}
import akka.stream.scaladsl.Flow
import akka.util.Timeout
import net.galsatec.libs.workflow.pipeline.communication.protocols.PipelineComActor.{BatchMessage, BatchPipelineStepMessageWrapper}

import scala.concurrent.duration._

/**
  * A dumb implementation using the native Akka remoting
  */
class AkkaComService(clusterServiceLeader: ClusterServiceLeader) extends PipelineComServiceApi {

  /**
    * Build the local source receiving the batches sent by the previous step
    */
  override def buildLocalSource()(implicit context: ActorContext): Future[SourceWrapper] = {
    // A materializer is needed for preMaterialize.
    implicit val materializer = ActorMaterializer()
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    Future{
      // We don't need to handle the ack in a specific manner, we use the default mechanism of Akka which is using a specific message (AkkaAck)
      // The actorRefWithAck materialize into an ActorRef on which we can send our BatchPipelineStepMessageWrapper
      val s = Source.actorRefWithAck[PipelineComActor.BatchMessage](AkkaAck()).map{elem =>
        debug(s"${this.id}: Received a batch of ${elem.messages.size} messages in the local source of the AkkaComService")
        elem
      }
      // Pre-materializing exposes the ActorRef before the stream runs, so it can be handed to
      // senders through the wrapper. The ack element is sent back to the sender for each batch
      // pulled.
      val (ref, source) = s.preMaterialize()
      // Senders deliver whole batches; downstream stages see individual messages.
      val simplerSource: Source[PipelineComActor.Message, NotUsed] = source.map(_.messages).mapConcat(identity)
      AkkaSourceWrapper(simplerSource, ref)
    }
  }

  override def buildLocalEndFlow()(implicit context: ActorContext): Future[EndFlowWrapper] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    // We don't need the full StepMessageWrapper from the previous steps. Using the "source" of the step,
    // we are able to know from who is the wrapper in the "targetFlow" of this step.
    val senderStepId: String = currentStep.id
    val followingStep: Option[Step] = nextStep

    // The flow groups the messages sent by the agent processes
    Future{
      // Batches close at 1000 messages or after 100 ms, whichever comes first. For example, a
      // burst of 2500 messages is sent as 1000, 1000 and 500.
      val flow = Flow[PipelineComActor.Message]
        .groupedWithin(1000, 100.millis) // Send every 100ms or every 1000 elements
        .mapAsync(1) { rawBatchMessage =>
        debug(s"${this.id}: Trying to send a batch message to ${followingStep.get.id}")
        // The sender step id is carried with the batch because the receiver does not get the full
        // step wrappers.
        val batchMessage = BatchPipelineStepMessageWrapper(rawBatchMessage.to[Vector], senderStepId)
        handleEndFlowMessage(batchMessage)
      }.map(_.messages).mapConcat(identity)
      new EndFlowWrapper(flow)
    }
  }

  /**
    * Handle the sending of a message using this specific method: we try any available remote gateway.
    */
  protected def handleEndFlowMessage(batchMessage: BatchMessage)(implicit context: ActorContext): Future[BatchMessage] = {
    // We look for an actor that is in charge of the next step
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    // Requires a following step. Calling this on the last step throws NoSuchElementException.
    val followingStep: Step = nextStep.get
    // If this long ask timeout expires, the AskTimeoutException takes the 5-second retry path
    // below.
    implicit val timeout = Timeout(3600.second) // We may wait a long time that the receiving buffer is ready again
    getAkkaGatewayActors().flatMap{actors =>
      if(actors.nonEmpty) {
        // Picking a random gateway spreads batches across the nodes of the next step. The nonEmpty
        // check above is needed because head throws on an empty list.
        val actorRef = Random.shuffle(actors).head
        debug(s"${AkkaComService.this.id}: Send batch message (${batchMessage.messages.size} elements) to ${followingStep.id} / ${actorRef}")
        (actorRef ? batchMessage).map{
          case AkkaAck() =>
            debug(s"${AkkaComService.this.id}: Got ack from ${followingStep.id} / ${actorRef} after sending our batchMessage of ${batchMessage.messages.size} elements")
            batchMessage
          case GatewayNotReadyYet() =>
            warn(s"${AkkaComService.this.id}: Got GatewayNotReadyYet from ${followingStep.id} / ${actorRef}, consider it as a failure and try again later on")
            // A dedicated exception type so recoverWith can choose the shorter 1-second retry.
            throw new AkkaGatewayNotYetReady(s"${AkkaComService.this.id}: GatewayActor ${followingStep.id} / ${actorRef} not yet ready")
          case unknown =>
            warn(s"${AkkaComService.this.id}: Got unknown reply ${unknown} from ${followingStep.id}/ ${actorRef}, consider it as a failure")
            throw new Exception(s"${AkkaComService.this.id}: Unknown message from GatewayActor ${followingStep.id} / ${actorRef}: ${unknown}")
        }

      } else{
        // No gateway found is handled like any other failure, with a retry after 5 seconds.
        Future.failed(new Exception(s"${AkkaComService.this.id}: No GatewayActor for ${followingStep.id} available to send our message"))
      }
    }.recoverWith{
      case t =>
        // We avoid an infinite recursive call as we would not re-call the method if the actor is alive and answer correctly
        val delay = if(t.isInstanceOf[AkkaGatewayNotYetReady]){
          warn(s"${AkkaComService.this.id}: The remote AkkaGatewayActor for ${followingStep.id} is not yet ready, we will retry in 1 second.")
          1.second
        } else {
          // We let some time for the cluster to see if it can auto-heal itself.
          warn(s"${AkkaComService.this.id}: There was a problem to send a message to the GatewayActor for ${followingStep.id} and receive a reply, we will retry in a 5 seconds. This can happen at the first initialization of the stream, when all actors are not yet up.", t)
          5.seconds
        }
        // Retries until a gateway answers with AkkaAck, looking the gateways up again each time.
        // The mapAsync(1) stage waits on this future, so the stream stays backpressured for as
        // long as the retries go on.
        after(delay, context.system.scheduler)(handleEndFlowMessage(batchMessage))
    }

  }

  /**
    * Try to contact the actors responsible for the next step, so we can send them our messages
    */
  protected def getAkkaGatewayActors()(implicit context: ActorContext): Future[Seq[ActorRef]] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher
    implicit val timeout = Timeout(30 seconds)
    val followingStep = nextStep

    getManagerActors().flatMap { managerActors =>
      val allFutures: Seq[Future[Option[ActorRef]]] = managerActors.map { managerActor =>
        (managerActor ? GetAkkaComGatewayRef()).transform{
          case Failure(err) =>
            warn(s"${this.id}: Impossible to receive the AkkaComGatewayRef for next step ${followingStep.get.id} from ${managerActor}", err)
            // A failed ask becomes None, so one unreachable manager does not fail Future.sequence
            // for the others.
            Success(None)
          case Success(rawMsg) => rawMsg match{
            case AkkaComGatewayRef(actorRef) =>
              debug(s"${this.id}: Got ActorRef ${followingStep.get.id} / ${actorRef} from the next step Manager Actor ${managerActor}")
              Success(actorRef)
            case unknownMsg =>
              warn(s"${this.id}: Received unknown message (${unknownMsg}) from the next step ${followingStep.get.id} Manager Actor ${managerActor}")
              Success(None)
          }
        }
      }

      // It is possible that we didn't find some Manager actors or that they didn't send their AkkaComGatewayRef. This is possible that during
      // the deployment, an actor died, or we started before the others. We then return only a few of them.
      Future.sequence(allFutures).map(_.flatten)
    }
  }

  /**
    * We need to send our data to the next steps. However we don't directly contact the agent actors, we contact a manager (Worker actor), which will
    * ask the WorkerActor if there is an agent available on its node.
    *
    * To be able to send/receive messages properly, we need to use the WorkerTypeOrderConfig of the next step.
    */
  protected def getManagerActors()(implicit context: ActorContext): Future[Seq[ActorRef]] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher
    val nStep = nextStep.get
    val workerTypeId = WorkflowInfo.workerTypeIdForComManager(nStep).get
    val orderId = WorkflowInfo.orderIdForComManager(this.comActorInfo.get.workflowId, nStep)
    // andThen only logs; the ActorRefs or the failure reach the caller unchanged.
    clusterServiceLeader.communication.actorRefsForTypeAndOrder(workerTypeId, orderId)(context).andThen {
      case Success(s) =>
        // Can be annoying as it is triggered at each message sent. However this log is important to trace that we properly detected the targeted worker
        trace(s"${AkkaComService.this.id}: Received ActorRefs for the next step id ${nStep.id}: ${s.mkString(", ")}")
      case Failure(e) =>
        warn(s"${AkkaComService.this.id}: Error while searching for the next manager actors", e)
    }
  }
}

object AkkaComService {
  val NAME = "Core.AkkaRemoteProtocol"
}
