package net.galsatec.libs.workflow.pipeline.step

import akka.actor.{ActorRef, Cancellable}
import net.galsatec.libs.cluster.ClusterTools
import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.cluster.messages.WorkerTypeOrder
import net.galsatec.libs.cluster.utils.{ActorStatistics, GetActorStatistics}
import net.galsatec.libs.workflow.core.configuration._
import net.galsatec.libs.workflow.core.{PipelineStepRunning, PipelineStepStatus}
import net.galsatec.libs.workflow.pipeline.datasource.{AskGraphShape, FailedGraphShape}
import net.galsatec.libs.workflow.pipeline.failurehandling.FailureHandlingMessage

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
  * Actor managing one step of a pipeline.
  */
class PipelineStepActor(clusterServiceLeader: ClusterServiceLeader, workflowConfigurationApi: WorkflowConfigurationApi, pipelineStepService: PipelineStepService) extends PipelineConfigActor(clusterServiceLeader, workflowConfigurationApi, pipelineStepService) {

  // By default, only its path
  pipelineStepService.setActorId(Option(context.self.toString().split('#').last.filter(_ != ']').filter(_ != '-')))

  protected var pipelineInstanceActor: Option[ActorRef] = None

  protected var _workflowConfiguration: Option[WorkflowConfiguration] = None

  private var statisticsSchedule: Option[Cancellable] = None

  override def postStop(): Unit = {
    statisticsSchedule.foreach(_.cancel())
    super.postStop()
  }

  override def running: Receive = {
    case postStart: PostStart => {
      // Periodically ask for our statistics, they are then sent to the creator
      statisticsSchedule.foreach(_.cancel())
      statisticsSchedule = Option(context.system.scheduler.schedule(0.seconds, 10.seconds, self, GetActorStatistics()))
      endProcessing(postStart)
    }
    case actorStatistics: ActorStatistics => {
      // Both creator and managerId must already be set when statistics arrive, because .get throws
      // NoSuchElementException on None.
      debug(s"$id: Send statistics to our creator ${creator.get}")
      val stepStatus: PipelineStepStatus = new PipelineStepStatus(pipelineStepService.currentStep(), pipelineStepService.managerId.get, PipelineStepRunning)
      stepStatus.setActorRef(self)
      creator.get ! ActorStatisticsWrapper(actorStatistics, stepStatus)
      endProcessing(actorStatistics)
    }
    case askGraphShape: AskGraphShape => {
      /**
        * Returning information to build the graph of this step.
        * If there is an issue, we return a FailedGraphShape.
        */

      val step: Step = pipelineStepService.currentStep()
      debug(s"$id: Received the demand to return the current GraphShape for step ${step.id}")

      // sender() must be read now, since by the time the future completes it may point at the
      // sender of a later message.
      val currentSender = sender()
      // Wrapping build in Future turns a synchronous throw into a failed future, so it still ends
      // as a FailedGraphShape; flatten removes the nested Future.
      val r = Future(pipelineStepService.build(step))
        .flatten
        .andThen {
          case Success(builtGraph) => currentSender ! builtGraph
          case Failure(e) => {
            error(s"$id: Impossible to build the graph for the step ${step.id}", e)
            currentSender ! FailedGraphShape(s"Failed to build the graph: ${ClusterTools.formatStacktrace(e)}")
          }
        }
      endProcessing(askGraphShape, r)
    }
    case pm: PipelineStepMessage => {
      /**
        * We simply forward the information to the pipeline step service.
        */
      debug(s"$id: Start processing PipelineStepMessage $pm")
      // A synchronous throw from processStepMessage becomes a failed future, so it reaches the
      // failure handler below instead of escaping the actor.
      val rawResult: Future[PipelineStepMessage] = Try(pipelineStepService.processStepMessage(pm)) match {
        case Success(r) => r
        case Failure(e) => Future.failed(e)
      }
      val originalSender = sender()
      val currentResult = rawResult.map(res => {
        debug(s"$id: End processing $pm, result is $res")
        // Forward the modified message
        originalSender ! res
      }).recover {
        // We got an exception while processing our data, we must send it to the failure handler
        case e: Throwable => {
          warn(s"${id}: Got user exception while processing $pm", e)
          // On failure the sender gets a FailureHandlingMessage instead of a result, so the
          // message is passed on rather than lost.
          originalSender ! FailureHandlingMessage.from(pm, None, Some(e))
        }
      }
      endProcessing(pm, currentResult)
    }
    case m: Any => {
      // Unknown messages are only logged, but they still go through endProcessing like every other
      // case.
      warn(s"$id: Received unknown message in the PipelineStepActor: $m")
      endProcessing(m)
    }
  }

  /**
    * The configuration of the WorkerTypeOrder is read as a PipelineStepInfo.
    */
  override def loadWorkerTypeOrderConfig(workerTypeOrder: WorkerTypeOrder): Try[WorkerTypeOrderConfig] = {
    PipelineStepInfo.fromWorkerTypeOrder(workerTypeOrder)
  }
}
