/*
 * Wires the example into the workflow library. The component leader, named Example, declares
 * itself the engine leader and hands over its single package leader. That package leader, named
 * Squares, binds each step name of the squares pipeline to a factory for its service. The input
 * file path comes from the named binding that SquaresExample.start sets up.
 */
package net.galsatec.libs.workflow.example

import javax.inject.{Inject, Named}
import net.galsatec.libs.cluster.manager.PackageLeaderApi
import net.galsatec.libs.workflow.core.configuration.WorkflowConfigurationApi
import net.galsatec.libs.workflow.core.{WorkflowComponentLeader, WorkflowEngineLeader, WorkflowPackageLeader}

import scala.concurrent.Future

/**
  * The example component, which also runs the workflow engine.
  */
class SquaresComponentLeader @Inject()(workflowEngineLeader: WorkflowEngineLeader, workflowConfigurationApi: WorkflowConfigurationApi,
                                       squaresPackageLeader: SquaresPackageLeader)
  extends WorkflowComponentLeader(workflowEngineLeader, workflowConfigurationApi) {
  override val componentName: String = "Example"
  override val isWorkflowEngineLeader: Boolean = true

  /**
   * Completed at once with the injected package leader, since no lookup is needed.
   */
  override def userPackageLeaders(): Future[Seq[PackageLeaderApi]] = Future.successful(Seq(squaresPackageLeader))
}

/**
  * Registers one PipelineStepService per task of the "squares" pipeline.
  */
class SquaresPackageLeader @Inject()(workflowConfiguration: WorkflowConfigurationApi, @Named("input-file") inputFile: String)
  extends WorkflowPackageLeader(workflowConfiguration) {
  override val packageName: String = "Squares"

  /**
   * Each factory ignores its argument and builds a new service on every call.
   */
  override def setupSteps(): Future[Unit] = Future {
    setStep("Reader", _ => new FileLinesService(inputFile))
    setStep("Square", _ => new NumberService(n => n * n))
    setStep("PlusOne", _ => new NumberService(n => n + 1))
    setStep("Double", _ => new NumberService(n => n * 2))
    setStep("Print", _ => new PrintService)
    setStep("Failures", _ => new PrintFailureService)
  }
}
