/*
 * Turns a workflow package's declared steps into worker factories. Subclasses register step
 * services through setStep inside setupSteps, and setupWorkers then adds the built-in auto-step
 * and communication workers. Each registered function builds its service and starts an actor under
 * _context with the priority-stashed-actor mailbox, passing the shared _clusterServiceLeader and
 * the configuration. Both vars are read only when a factory runs, so they must be assigned before
 * any registered worker is started.
 */
package net.galsatec.libs.workflow.core

import akka.actor.Props
import net.galsatec.libs.cluster.manager.{ClusterServiceLeader, PackageLeaderApi, StartWorkerWrapper, WorkerInfo}
import net.galsatec.libs.workflow.core.configuration.WorkflowConfigurationApi
import net.galsatec.libs.workflow.core.messagedistributor.{BasicMessageDistributor, MessageDistributorApi}
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.DefaultWFElementLoader
import net.galsatec.libs.workflow.pipeline.communication.manager.{PipelineComManager, PipelineComManagerActor, PipelineComManagerApi}
import net.galsatec.libs.workflow.pipeline.communication.protocols.{AkkaComService, PipelineComActor}
import net.galsatec.libs.workflow.pipeline.graph.{DefaultUserElementLoader, UserElementLoaderApi}
import net.galsatec.libs.workflow.pipeline.step.{AutoStepService, PipelineStepActor, PipelineStepService}

import scala.concurrent.Future

/**
  * Most high level class to define what is going to be executed. We instantiate the different steps possible
  */
abstract class WorkflowPackageLeader @javax.inject.Inject()(workflowConfiguration: WorkflowConfigurationApi) extends PackageLeaderApi {
  var _context: akka.actor.ActorContext = _
  var _clusterServiceLeader: ClusterServiceLeader = _
  /**
   * Implicit executor for the flatMaps in setupWorkers; it comes from the injected configuration,
   * not from the actor context.
   */
  implicit val ec = workflowConfiguration.executionContext

  /**
   * A def, so every call builds a new distributor, and each communication manager started below
   * gets its own; subclasses may override it.
   */
  def messageDistributorApi: MessageDistributorApi = new BasicMessageDistributor()

  def userElementLoader: UserElementLoaderApi = new DefaultUserElementLoader()

  /**
   * Runs the stages strictly in order, each starting only after the previous Future completes. If
   * setupSteps fails, nothing later is registered and the returned Future fails with that error.
   * The two built-in registrations run inside the chain, so an exception they throw fails the
   * Future instead of escaping.
   */
  final override def setupWorkers(): Future[Unit] = {
    for {
      _ <- setupSteps()
      _ <- setupUserWorkers()
      _ <- Future.successful(setAutoStepElementLoader())
      _ <- Future.successful(setCommunicationProtocols())
    } yield ()
  }

  /**
    * Possibility to have user workers
    * @return
    */
  def setupUserWorkers(): Future[Unit] = Future.unit

  /**
    * Most important method for the user: he needs to be able to implement all the steps he wants
    */
  def setupSteps(): Future[Unit]

  protected def setStep(shortName: String, fct: StartWorkerWrapper => PipelineStepService): Unit = {
    val workerInfo = WorkerInfo(shortName)
    // Wraps the user factory so the service is built only when the worker is started, not at
    // registration time.
    val completeFct = (work: StartWorkerWrapper) => {
      val service = fct(work)
      // Akka refuses to create the actor if no mailbox named priority-stashed-actor is configured.
      _context.actorOf(Props.create(classOf[PipelineStepActor], _clusterServiceLeader, workflowConfiguration, service).withMailbox("priority-stashed-actor"))
    }
    workers.put(workerInfo, completeFct)
  }

  protected def setCommunicationProtocols(): Unit = {
    setWorker(WorkerInfo(PipelineComManagerApi.NAME), work => {
      // Each start builds a new manager with a fresh distributor and an element loader bound to
      // the current cluster leader.
      val service = new PipelineComManager(messageDistributorApi, new DefaultWFElementLoader(_clusterServiceLeader))
      _context.actorOf(Props.create(classOf[PipelineComManagerActor], _clusterServiceLeader, workflowConfiguration, service).withMailbox("priority-stashed-actor"), work.actorName)
    })

    setWorker(WorkerInfo(AkkaComService.NAME), work => {
      val service = new AkkaComService(_clusterServiceLeader)
      _context.actorOf(Props.create(classOf[PipelineComActor], _clusterServiceLeader, workflowConfiguration, service).withMailbox("priority-stashed-actor"), work.actorName)
    })
  }

  protected def setAutoStepElementLoader(): Unit = {
    setWorker(WorkerInfo(AutoStepService.NAME), work => {
      val service = new AutoStepService(userElementLoader)
      _context.actorOf(Props.create(classOf[PipelineStepActor], _clusterServiceLeader, workflowConfiguration, service).withMailbox("priority-stashed-actor"), work.actorName)
    })
  }
}
