package net.galsatec.libs.workflow.core.configuration

import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.cluster.utils.Logging

/**
  * State that a PipelineConfigActor hands to its service once loaded: the ClusterServiceLeader, the
  * WorkflowConfiguration and the WorkerTypeOrderConfig of the actor, from which its workflow and step are found.
  */
trait PipelineConfigTools extends Logging {
  private var _clusterServiceLeader: Option[ClusterServiceLeader] = None
  private var _workflowConfiguration: Option[WorkflowConfiguration] = None
  private var _workerTypeOrderConfig: Option[WorkerTypeOrderConfig] = None

  def setClusterServiceLeader(clusterServiceLeader: ClusterServiceLeader): Unit = _clusterServiceLeader = Option(clusterServiceLeader)
  def clusterServiceLeader: ClusterServiceLeader = _clusterServiceLeader.get

  def setWorkflowConfiguration(workflowConfiguration: WorkflowConfiguration): Unit = _workflowConfiguration = Option(workflowConfiguration)
  def workflowConfiguration: Option[WorkflowConfiguration] = _workflowConfiguration

  def setWorkerTypeOrderConfig(workerTypeOrderConfig: WorkerTypeOrderConfig): Unit = _workerTypeOrderConfig = Option(workerTypeOrderConfig)
  def workerTypeOrderConfig: Option[WorkerTypeOrderConfig] = _workerTypeOrderConfig

  def managerId: Option[String]

  def workflowInfo(): WorkflowInfo = workflowConfiguration.get.pipelines.find(_.id == workerTypeOrderConfig.get.workflowId).get

  def currentStep(): Step = getStep()

  /**
    * The current step
    */
  def getStep(): Step = getStep(workflowConfiguration, workerTypeOrderConfig.map(_.stepId))

  /**
    * The given step of this workflow, in the given configuration
    */
  def getStep(configuration: Option[WorkflowConfiguration], stepId: Option[String]): Step =
    configuration.get.stepFromStepId(workerTypeOrderConfig.get.workflowId, stepId.get).get

  def getAllSteps(): Seq[Step] = workflowInfo().steps

  /**
    * Identifier used in the logs
    */
  def id(): String = workerTypeOrderConfig match {
    case Some(config) => s"wf-${config.workflowId}/step-${config.stepId}/m-${managerId.getOrElse("none")}"
    case None => "not-loaded"
  }

  /**
    * True if the step of this actor is gone or differs in the new configuration. Steps are compared by hash, like
    * WorkflowConfiguration.hasChanged, as the equality of the WFElements walks through their links.
    */
  def configurationChangeHasImpact(newConfiguration: WorkflowConfiguration): Boolean = {
    val config = workerTypeOrderConfig.get
    newConfiguration.stepFromStepId(config.workflowId, config.stepId).forall(_.hashCode() != currentStep().hashCode())
  }
}
