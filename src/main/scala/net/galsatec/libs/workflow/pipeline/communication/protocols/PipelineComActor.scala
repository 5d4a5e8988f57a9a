/*
 * Runs a com step as an actor. Configuration messages trigger a reload. GetProtocolSource and
 * GetProtocolEndFlow ask the service to build a local Source or end Flow inside a Future and reply
 * with the result. Every message, unknown ones included, is passed to endProcessing, along with
 * the pending future where there is one. Worker type orders are read as PipelineComInfo.
 */
package net.galsatec.libs.workflow.pipeline.communication.protocols

import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.cluster.messages.WorkerTypeOrder
import net.galsatec.libs.workflow.core.configuration.{PipelineComInfo, WorkerTypeOrderConfig, WorkflowConfiguration, WorkflowConfigurationApi, _}
import net.galsatec.libs.workflow.core.engine.ReloadConfiguration
import net.galsatec.libs.workflow.core.EngineInternalMessage
import net.galsatec.libs.workflow.pipeline.step.PipelineStepMessageWrapper

import scala.concurrent.Future
import scala.util.{Failure, Try}

/**
  * PipelineComActor are in charge of managing the Com objects.
  */
class PipelineComActor(clusterServiceLeader: ClusterServiceLeader, workflowConfigurationApi: WorkflowConfigurationApi, service: PipelineComServiceApi) extends PipelineConfigActor(clusterServiceLeader, workflowConfigurationApi, service){
  override def running: Receive = {
    case configuration: WorkflowConfiguration =>
      // A pushed configuration is wrapped in Option, so a null one reaches reloadConfiguration as
      // None.
      val f = reloadConfiguration(Option(configuration))
      endProcessing(configuration, f)
    case ReloadConfiguration =>
      val f = reloadConfiguration()
      endProcessing(ReloadConfiguration, f)
    case source: GetProtocolSource =>
      debug(s"$id: Received a GetProtocolSource, reply after trying to create our Flow as Source.")
      // A role mismatch is only logged and the build still goes ahead; comActorInfo.get throws if
      // no com info is loaded yet.
      if(service.comActorInfo.get.tpe == PipelineComInfo.COM_SINK)
        error(s"$id: Received a GetProtocolSource even though we are sink, this is not supposed to happen.")

      // Wrapping the call in Future turns an exception thrown synchronously by the build into a
      // failed future, and flatten unwraps the future the service returns.
      val f = Future(service.buildLocalSource()(context))(ec).flatten
      f.andThen {
        case Failure(e) =>
          error(s"$id: Exception thrown while trying to build an EndFlow", e)
      }(ec)

      // sender() must be read here, since it points at another message's sender by the time the
      // future completes; if the build fails, no reply is sent.
      val currentSender = sender()
      f.map(r => currentSender ! r)(ec)
      endProcessing(source, f)
    case flow: GetProtocolEndFlow =>
      debug(s"$id: Received a GetProtocolEndFlow, reply after trying to create our Flow as Source.")
      if(service.comActorInfo.get.tpe == PipelineComInfo.COM_SOURCE)
        error(s"$id: Received a GetProtocolEndFlow even though we are sink, this is not supposed to happen.")

      val f = Future(service.buildLocalEndFlow()(context))(ec).flatten
      f.andThen {
        case Failure(e) =>
          error(s"$id: Exception thrown while trying to build an EndFlow", e)
      }(ec)

      val currentSender = sender()
      f.map(r => currentSender ! r)(ec)
      endProcessing(flow, f)
    case start: PostStart =>
      endProcessing(start)
    case other =>
      error(s"$id: Received unknown message in a PipelineComActor: $other")
      endProcessing(other)
  }

  /**
    * The configuration of a com actor is read as a PipelineComInfo.
    */
  override def loadWorkerTypeOrderConfig(workerTypeOrder: WorkerTypeOrder): Try[WorkerTypeOrderConfig] = {
    PipelineComInfo.fromWorkerTypeOrder(workerTypeOrder)
  }
}

object PipelineComActor {
  type Message = PipelineStepMessageWrapper
  type BatchMessage = BatchPipelineStepMessageWrapper

  case class BatchPipelineStepMessageWrapper(messages: Vector[Message], senderStepId: String) extends EngineInternalMessage
}
