/*
 * Builds an immutable snapshot of the workflow settings by reading each value from a
 * WorkflowConfigurationApi and offers lookups over it. The from method chains the futures in
 * sequence, so if any one call fails, the whole snapshot fails. The hasChanged method compares two
 * snapshots to detect whether the configuration was reloaded with different values.
 */
package net.galsatec.libs.workflow.core.configuration

import com.typesafe.config.ConfigValue
import net.galsatec.libs.workflow.utils.NotSerializable
import play.api.libs.concurrent.Futures

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

object WorkflowConfiguration {
  def from(workflowConfigurationApi: WorkflowConfigurationApi)(implicit ec: ExecutionContext) : Future[WorkflowConfiguration] = {
    // The for-comprehension calls each API method only after the previous future completes, so the
    // six reads run one after another rather than in parallel.
    for {
      checkConfigurationInterval <- workflowConfigurationApi.checkConfigurationInterval
      timeoutBetweenPipelineSteps<- workflowConfigurationApi.timeoutBetweenPipelineSteps
      checkPipelineInstanceState <- workflowConfigurationApi.checkPipelineInstanceState
      checkPipelineStepState <- workflowConfigurationApi.checkPipelineStepState
      rawPipelines <- workflowConfigurationApi.rawPipelines
      pipelines <- workflowConfigurationApi.pipelines
    } yield {
      WorkflowConfiguration(workflowConfigurationApi.executionContext,
        workflowConfigurationApi.futures,
        checkConfigurationInterval,
        timeoutBetweenPipelineSteps,
        checkPipelineInstanceState,
        checkPipelineStepState,
        rawPipelines,
        pipelines)
    }
  }

  /**
   * Compares case-class hash codes, which cover all eight fields, including executionContext and
   * futures; two snapshots with equal hashes count as unchanged.
   */
  def hasChanged(initial: WorkflowConfiguration, current: WorkflowConfiguration) : Boolean = {
    initial.hashCode() != current.hashCode()
  }
}

/**
  * Contains the configuration for the workflow library, with pre-loaded values retrieved from the WorkflowConfigurationApi.
  */
private[workflow] case class WorkflowConfiguration(executionContext: ExecutionContext,
                                                   futures: Futures,
                                                   checkConfigurationInterval: FiniteDuration,
                                                   timeoutBetweenPipelineSteps: FiniteDuration,
                                                   checkPipelineInstanceState: FiniteDuration,
                                                   checkPipelineStepState: FiniteDuration,
                                                   rawPipelines: Seq[(String, ConfigValue)],
                                                   pipelines: Seq[WorkflowInfo]) extends NotSerializable {

  /**
   * Returns the step from the first pipeline with the matching id that contains stepId; returns
   * None if no pipeline has that id or none of them holds that step.
   */
  def stepFromStepId(workflowId: String, stepId: String) : Option[Step] = {
    pipelines.filter(_.id == workflowId)
      .flatMap(_.steps.find(_.id == stepId))
      .headOption
  }
}
