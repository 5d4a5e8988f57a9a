package net.galsatec.libs.workflow.pipeline.communication.manager

import akka.actor.Props
import akka.stream.{ActorMaterializer, Materializer}
import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.cluster.messages.WorkerTypeOrder
import net.galsatec.libs.workflow.core.SerializableActorStatisticsWrapper
import net.galsatec.libs.workflow.core.configuration._
import net.galsatec.libs.workflow.core.engine.ReloadConfiguration
import net.galsatec.libs.workflow.pipeline.step.ActorStatisticsWrapper

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

class PipelineComManagerActor(clusterServiceLeader: ClusterServiceLeader, workflowConfigurationApi: WorkflowConfigurationApi,
                              manager: PipelineComManagerApi)
  extends PipelineConfigActor(clusterServiceLeader, workflowConfigurationApi, manager) {

  /**
   * Lazy, so the materializer is created on first stream run, using this actor's context.
   */
  implicit lazy val materializer: Materializer = ActorMaterializer()(context)

  def managerId: String = context.self.toString().split('#').last.filter(e => e != '-').filter(e => e != ']')
  // Runs once, during construction, so the manager knows its id before any message is handled.
  manager.setManagerId(Option(managerId))

  // Will manage the Akka com (send & receive)
  val akkaGateway = context.actorOf(Props.create(classOf[AkkaComGatewayActor], manager).withMailbox("priority-stashed-actor"))

  /**
    * Receive messages when the service is not yet running. Try to limit that to few messages,
    * as most actions should be done when 'Running'
    */
  override def receive: Receive = {
    case m:GetAkkaComGatewayRef =>
      debug(s"[receive] $id: Received a GetAkkaComGatewayRef from another Actor, ignore it as we are in the receive phase.")
      // Before the running phase, callers get None instead of a reference to a gateway that has
      // not been configured yet.
      sender() ! AkkaComGatewayRef(None)
      endProcessing(m)
    case m =>
      super.receive(m)
  }

  /**
    * Receive messages when the service is running
    */
  override def running: Receive = {

    // Called just after we switched to the 'running' phase
    case m:PostStart =>
      // We provide it to WorkerOrders for ComActors & StepActors
      // Note: We incorrectly suppose that the WorkerOrders will be correctly received by the nodes. We should instead
      // have a system that ensure that.
      val f = manager.sendWorkerOrders()(context).andThen{
        case Success(_) =>
          info(s"$id: Correctly sent the WorkerOrders, we will try to build the graph shortly after")
          self ! BuildGraph()
        case Failure(_) =>
          warn(s"$id: Problem while trying the send the WorkerOrders for the ComActors & StepActors, retry in a few seconds")
          // The retry is a message to self, so it goes through normal mailbox processing. It
          // repeats every 10 seconds until the orders are sent.
          context.system.scheduler.scheduleOnce(10.seconds, self, PostStart())(ec, self)
      }
      endProcessing(m, f)

    case m:BuildGraph =>
      /**
        * Build or rebuild the current graph, then launch the stream.
        */
      info(s"$id: Received the order to build or rebuild the current graph, try to do it.")
      // Wrapping the call in Future turns an exception thrown synchronously by buildGraph into a
      // failed future, so the transform below still schedules a retry.
      val f = Future{
        manager.buildGraph()(context)
      }.flatten.map{graph =>
        info(s"$id: Successfully built the graph, try to launch the stream.")
        manager.currentGraph = Option(graph._1)
        manager.currentMultipleSourceWrapper = graph._2
        manager.runStream()(context, materializer)

        graph
      }.transform({ v =>
        v match {
          case Success(stream) =>
            info(s"$id: Successfully launched the stream, switch to running.")

            // The second tuple element is the MultipleSourceWrapper. It is only present when the
            // stream uses the built-in multi-source.
            stream._2 match {
              case Some(multipleSourceWrapper) =>
                akkaGateway ! GatewayConfig(id, manager.currentStep, manager.getAllSteps(), multipleSourceWrapper)
              case None =>
                // If the MultipleSourceWrapper is not given from manager.buildGraph(), it means that we launched the stream
                // with another source (Kafka Source, HTTP Source, ...). That means that this Source should handle the
                // distribution of data to the nodes (or not). Using another Source also means that we cannot have a
                // ComActor creating the MultipleSourceWrapper for us, nor a AkkaGateway to handle Akka com.
                info(s"$id: As there is no MultipleSourceWrapper (as the developer provided its own custom source), the AkkaGateway will not be initialized")
            }

            // Becoming running again keeps the actor in the same phase; the stream is already
            // started by runStream.
            context.become(running)
            Success(stream)
          case Failure(e) =>
            e match {
              // Specific exceptions must stay above the Throwable case. Readiness failures retry
              // after 1 second and everything else after 10 seconds.
              case f: NoLocalStepActor =>
                warn(s"$id: No local step actor is available to build the graph, this can happen often in a cluster system. We will retry in a few seconds")
                context.system.scheduler.scheduleOnce(10.seconds, self, BuildGraph())(ec, self)
              case _: ComActorNotYetReady | _: StepActorNotYetReady =>
                warn(s"$id: No local step actor (or com actor) is currently available to build the graph, we will retry in a few seconds as it should be a temporary occurrence")
                context.system.scheduler.scheduleOnce(1.seconds, self, BuildGraph())(ec, self)
              case f: Throwable =>
                error(s"$id: Failure to build or run the stream, retry in a few seconds.", f)
                context.system.scheduler.scheduleOnce(10.seconds, self, BuildGraph())(ec, self)
            }
            // Clearing both fields makes later configuration reloads skip the gateway update until
            // a graph builds successfully.
            manager.currentGraph = None
            manager.currentMultipleSourceWrapper = None
            Failure(e)
        }
      })
      endProcessing(m, f)

    /**
      * Statistics coming from the PipelineStepActor. We will store them among some statistics
      * and forward them to the WorkflowInstance
      */
    case m:ActorStatisticsWrapper =>
      manager.storeActorStatistics(sender(), m)

      // We transform it to a SerializableActorStatisticsWrapper before sending it to the WorkflowInstance.
      debug(s"$id: Forward Statistics from the PipelineStepActor to our creator (after serialization), a WorkflowInstance available at $creator")
      // A serialization failure only drops this single statistics message; the actor keeps
      // running.
      Try(SerializableActorStatisticsWrapper.from(m)) match {
        case Success(c) =>
          // The original sender is kept, so the WorkflowInstance sees which step actor produced
          // the statistics.
          creator.get.tell(c, sender())
        case Failure(f) =>
          // Not a big deal if one failure occurs
          error(s"$id: Impossible to generate SerializableActorStatisticsWrapper for the WorkflowInstance", f)
      }
      endProcessing(m)

    /**
      * New configuration got some changes, apply them if needed.
      */
    case m:WorkflowConfiguration =>
      val f = reloadConfiguration(Option(m))
      f.map{c =>
        // The gateway needs a MultipleSourceWrapper, so it is only reconfigured once a graph built
        // with one exists.
        if(manager.currentMultipleSourceWrapper.isDefined) {
          debug(s"$id: Received a WorkflowConfiguration from another Actor, update the akkaGateway.")
          akkaGateway ! GatewayConfig(id, manager.currentStep, manager.getAllSteps(), manager.currentMultipleSourceWrapper.get)
        } else {
          warn(s"$id: Received a WorkflowConfiguration from another Actor, do not update the akkaGateway as there is no MultipleSourceWrapper yet.")
        }
      }
      endProcessing(m, f)

    // ReloadConfiguration is matched as an object, not a type, so the same object is passed to
    // endProcessing.
    case ReloadConfiguration =>
      val f = reloadConfiguration()
      f.map{c =>
        if(manager.currentMultipleSourceWrapper.isDefined) {
          debug(s"$id: Received a ReloadConfiguration from another Actor, update the AkkaGateway.")
          akkaGateway ! GatewayConfig(id, manager.currentStep, manager.getAllSteps(), manager.currentMultipleSourceWrapper.get)
        } else {
          warn(s"$id: Received a ReloadConfiguration from another Actor, do not update the akkaGateway as there is no MultipleSourceWrapper yet.")
        }
      }
      endProcessing(ReloadConfiguration, f)

    case m:GetAkkaComGatewayRef =>
      // Only in the running phase is the real gateway reference handed out.
      sender() ! AkkaComGatewayRef(Option(akkaGateway))
      endProcessing(m)

    case m =>
      // Message not handled
      error(s"$id: Received unknown message in a PipelineComManagerActor: $m")
      endProcessing(m)
  }

  /**
    * Load the PipelineComInfo from the given WorkerTypeOrder
    */
  override def loadWorkerTypeOrderConfig(workerTypeOrder: WorkerTypeOrder): Try[WorkerTypeOrderConfig] = {
    PipelineComInfo.fromWorkerTypeOrder(workerTypeOrder)
  }
}
