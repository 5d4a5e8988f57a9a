/*
 * Supplies workflow settings from the workflow section of the merged configuration and runs its
 * work on a dedicated fork-join pool. Durations and pipeline definitions are handed out as Futures
 * on that pool, so a missing or malformed key shows up as a failed Future. The exceptions are the
 * section itself and the thread count, which fail construction.
 */
package net.galsatec.libs.workflow.core.configuration

import java.util.concurrent.ForkJoinPool

import com.google.inject.Inject
import com.typesafe.config.ConfigValue
import javax.inject.Singleton
import net.galsatec.libs.election.ConfigurationMerge
import play.api.libs.concurrent.Futures

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
  * Default configuration of the workflow library, read from the "workflow" section of the configuration.
  */
@Singleton
class DefaultWorkflowConfiguration @Inject()(val cfg: ConfigurationMerge)(implicit val futures: Futures) extends WorkflowConfigurationApi {
  /**
   * Throws at construction if the merged configuration has no workflow section.
   */
  val workflowConfig = cfg.config.getConfig("workflow")
  /**
   * Must stay above the Future vals: vals initialize top-down, and those Futures need this context
   * when they start.
   */
  implicit val executionContext: ExecutionContext = ExecutionContext.fromExecutor(new ForkJoinPool(workflowConfig.getInt("execution-context.threads")))

  /**
   * Started once at construction and then cached; every later read returns the same Future.
   */
  override val checkPipelineInstanceState: Future[FiniteDuration] = Future(workflowConfig.getInt("internal.engine-actor.check-pipeline-instance-state-ms").millis)
  override val checkPipelineStepState: Future[FiniteDuration] = Future(workflowConfig.getInt("internal.engine-actor.check-pipeline-step-state-ms").millis)
  val timeoutBetweenPipelineSteps: Future[FiniteDuration] = Future(workflowConfig.getLong("internal.pipeline.timeout-step-ms").millis)

  /**
   * Yields one (key, value) pair per direct child of workflow.pipelines; for example, pipelines a
   * and b give two pairs. Unlike the vals above, each call reads the configuration again.
   */
  override def rawPipelines: Future[List[(String, ConfigValue)]] = Future {
    val pipelineConfig = cfg.config.getConfig("workflow.pipelines")

    // Janky way to retrieve the different elements from the configuration
    pipelineConfig.root().asScala.toList
  }

  /**
   * Try falls back to the parent default when the key is absent or not a string.
   */
  override protected def defaultCommunicationProtocol: String = Try(workflowConfig.getString("internal.pipeline.default-communication-protocol")).toOption.getOrElse(super.defaultCommunicationProtocol)

  /**
   * A def, so the interval is re-read on every call.
   */
  override def checkConfigurationInterval: Future[FiniteDuration] = Future(workflowConfig.getLong("internal.engine-actor.check-configuration-ms").millis)
}
