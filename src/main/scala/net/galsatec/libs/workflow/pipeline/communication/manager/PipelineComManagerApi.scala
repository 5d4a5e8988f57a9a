package net.galsatec.libs.workflow.pipeline.communication.manager

import akka.NotUsed
import akka.actor.{ActorContext, ActorRef, Kill}
import akka.pattern.{after, ask}
import akka.stream._
import akka.stream.scaladsl.{Flow, GraphDSL, RunnableGraph, Sink}
import akka.util.Timeout
import net.galsatec.libs.cluster.ClusterTools
import net.galsatec.libs.cluster.balancing.BasicLoadBalancerType
import net.galsatec.libs.cluster.manager.WorkerOrder
import net.galsatec.libs.cluster.messages.JVMInstance
import net.galsatec.libs.workflow.core.configuration._
import net.galsatec.libs.workflow.core.messagedistributor.MessageDistributorApi
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.{GraphShapeWrapper, WFElementLoaderApi}
import net.galsatec.libs.workflow.core.PipelineStepStatus
import net.galsatec.libs.workflow.pipeline.communication.protocols.{EndFlowWrapper, GetProtocolEndFlow, GetProtocolSource, MultipleEndFlowWrapper, MultipleSourceWrapper, NotReadyForStream, SourceWrapper}
import net.galsatec.libs.workflow.pipeline.datasource.{AskGraphShape, BuiltGraphShape, FailedGraphShape, NotYetReadyForGraphShape}
import net.galsatec.libs.workflow.pipeline.failurehandling.FailureHandlingMessage
import net.galsatec.libs.workflow.pipeline.step.{ActorStatisticsWrapper, PipelineStepMessage, PipelineStepMessageWrapper}
import net.galsatec.libs.workflow.utils.{MissingStepConfiguration, NoEndFlowComActor, NoSourceComActor}
import play.api.libs.json.JsObject

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.util.{Failure, Random, Success}

/**
  * Manager in charge of managing all external communications between Steps (= inputs/outputs in particular).
  * There are always two parts when communicating with another Steo: the current step (who started the pipeline)
  * and the next step who will process the data. The communication between both is done thanks to a
  * RemoteConnectionContext given by the cluster/protocol provider to the ComActor.
  *
  * Once this connection context is created, the remaining part is working similarly for all remote communication,
  * hence the current class.
  */
object PipelineComManagerApi {
  val NAME = "Core.CommunicationManager"
}

trait PipelineComManagerApi extends PipelineConfigTools {
  // Internal id of the manager once registered into the master
  private var _managerId : Option[String] = None
  /**
   * managerId must be set before sendWorkerOrders, stepActorForCurrentStep or comActorsForStep
   * run, because they call managerId.get.
   */
  def setManagerId(managerId: Option[String]) = _managerId = managerId
  override def managerId : Option[String] = _managerId

  var seenMessages = 0L
  var preComputationTime = 0L // Time spent to pre-compute the message to be sent
  var computationTime = 0L // Time spent to process the message, NOT taking into account the pre-computation

  // Current graph built
  var currentGraph : Option[Graph[ClosedShape, NotUsed]] = None
  var currentMultipleSourceWrapper: Option[MultipleSourceWrapper] = None

  def messageDistributor : MessageDistributorApi
  def elementLoader: WFElementLoaderApi

  /**
    * In case of Manager, we have the managerInfo which must be provided by the PipelineManager (or any other manager
    * that could extends this class)
    */
  def managerInfo : Option[ManagerInfo] = {
    // Any config other than ManagerInfo is a hard error. A missing config logs a warning on every
    // call and returns None, and callers using managerInfo.get then throw.
    workerTypeOrderConfig match {
      case Some(config) if !config.isInstanceOf[ManagerInfo] =>
        throw new Exception(s"${id}: Coding issue, the PipelineComManagerApi must only have a ManagerInfo instead it has ${config.getClass}!")
      case Some(config) =>
        Option(config.asInstanceOf[ManagerInfo])
      case None =>
        warn(s"${id}: ManagerInfo not yet loaded")
        None
    }
  }

  // Needed to send the right element into the Sink
  private val pipelineSteps : mutable.Map[String, PipelineStepStatus] = scala.collection.concurrent.TrieMap.empty

  /**
    * Update the actor statistics for the targeted sender
    */
  def storeActorStatistics(sender: ActorRef, actorStatistics: ActorStatisticsWrapper) : Unit = {
    // Entries are keyed by the sender's toString. The stepStatus carried in the message is only
    // stored the first time a sender is seen. After that, only its statistics are updated.
    pipelineSteps.get(sender.toString()) match {
      case Some(stepStatus) =>
        stepStatus.setActorStatistics(actorStatistics.actorStatistics)
      case None =>
        // The worker does not exist, we add it
        actorStatistics.stepStatus.setActorStatistics(actorStatistics.actorStatistics)
        pipelineSteps.put(sender.toString(), actorStatistics.stepStatus)
    }
  }

  /**
    * Send the WorkerOrder to the leader so that any worker can complete the steps accordingly. This is build from the
    * currentStep.
    * We can create multiple orders. We return an Unit when everything is OK, otherwise an exception
    */
  def sendWorkerOrders()(implicit context: ActorContext) : Future[Unit] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    val workflow = workflowInfo()
    val step = currentStep

    // Each step is in fact tied to a specific WorkerType
    debug(s"${id}: Send WorkerOrder for wf-${workflow.id}, m-${managerId.get}, step-${step.id}.")
    val workerTypeId = step.name
    val orderId = WorkflowInfo.orderIdForStep(workflow.id, managerId.get, step)
    val metadata : JsObject = PipelineStepInfo.toWorkerTypeOrderMetadata(workflow.id, managerId.get, step)

    // The current step
    val order = WorkerOrder(workerTypeId, step.workerLoadBalancerType, metadata, Option(orderId))
    val fStep = clusterServiceLeader.communication.sendWorkerOrder(order)

    // We need to create an additional WorkerOrder for each of other steps to communicate with the current one "currentStep".
    // We add None so that if the current step does not have any other step, then nothing happens, and we still
    // send the order for the input/output
    val fInput = Future.sequence(addNoneIfEmpty(step.incoming(workflow.steps)).map(previousStep => {
      val inputWorkerTypeId = WorkflowInfo.workerTypeIdForInputCom(step, previousStep).get
      val inputOrderId = WorkflowInfo.orderIdForInputCom(workflow.id, managerId.get, step, previousStep)
      val inputMetadata : JsObject = PipelineComInfo.toComWorkerTypeOrderMetadata(workflow.id, managerId.get, step, previousStep, PipelineComInfo.COM_SOURCE)
      // Com orders use a fixed BasicLoadBalancerType(1, JVMInstance) instead of
      // step.workerLoadBalancerType. Later, getLocalSource and getLocalEndFlow only accept com
      // actors running in the manager's JVM.
      val inputOrder = WorkerOrder(inputWorkerTypeId, new BasicLoadBalancerType(1, JVMInstance), inputMetadata, Option(inputOrderId))
      debug(s"${id}: Send WorkerOrders for wf-${workflow.id}, m-${managerId.get}, step-${step.name}, communication protocol used is '${step.communicationProtocolSource(previousStep)}' (input). WorkerTypeId: ${inputWorkerTypeId}, OrderId: ${inputOrderId}")
      clusterServiceLeader.communication.sendWorkerOrder(inputOrder)
    }))
    val fOutput = Future.sequence(addNoneIfEmpty(step.outgoing(workflow.steps)).map(nextStep => {
      val outputWorkerTypeId = WorkflowInfo.workerTypeIdForOutputCom(step, nextStep).get
      val outputOrderId = WorkflowInfo.orderIdForOutputCom(workflow.id, managerId.get, step, nextStep)
      val outputMetadata : JsObject = PipelineComInfo.toComWorkerTypeOrderMetadata(workflow.id, managerId.get, step, nextStep, PipelineComInfo.COM_SINK)
      val outputOrder = WorkerOrder(outputWorkerTypeId, new BasicLoadBalancerType(1, JVMInstance), outputMetadata, Option(outputOrderId))
      debug(s"${id}: Send WorkerOrders for wf-${workflow.id}, m-${managerId.get}, step-${step.name}, communication protocol used is '${step.communicationProtocolSource(nextStep)}' (output).  WorkerTypeId: ${outputWorkerTypeId}, OrderId: ${outputOrderId}")
      clusterServiceLeader.communication.sendWorkerOrder(outputOrder)
    }))

    // All three futures were started above. This only waits for them, and any failed order fails
    // the result.
    for {
      _ <- fStep
      _ <- fInput
      _ <- fOutput
    } yield {
      ()
    }
  }

  /**
    * Run the stream
    */
  def runStream()(implicit context: ActorContext, m: Materializer) = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    // We can now run the graph/stream
    val decider : Supervision.Decider = {
      exc : Throwable =>
        error(s"${id}: Got an exception while trying to run the stream, we will just kill the ComManager and let it restart everything.", exc)
        // Kill makes the actor fail with ActorKilledException, so its supervisor decides on the
        // restart. Stop ends the stream on the same error.
        context.self ! Kill
        Supervision.Stop
    }

    // This throws if currentGraph was never set from the result of buildGraph. The decider applies
    // to every stage of the graph.
    RunnableGraph.fromGraph(currentGraph.get).withAttributes(ActorAttributes.supervisionStrategy(decider)).run()
  }

  /**
    * The graph has 3 parts:
    * - Source: either the REST input (no previous step) or ProtocolInput (previous steps)
    * - Central part: Internal pipeline
    * - Sink: either the REST output (no next step) or ProtocolOutput (next steps)
    *
    * The central part is known since we received the dedicated pipeline step, but the Source/Flow can only be
    * fetched from their respective ComActor. To do so, we use the MessageProtocol to know the name of the ComActor,
    * then we ask the ComActor for the Source/Flow:
    * - ComActor (input) -> Central part
    * - ComActor (output) -> Sink.ignore (we could have send it to the next step but that is not the goal of the step).
    * - (!!) But we also got the developer graph: we should take it into account
    *
    * Each Input/Output can concern multiple MessageProtocol. In this case, we have one ProtocolActor for
    * each MessageProtocol.
    */
  def buildGraph()(implicit context: ActorContext) : Future[(Graph[ClosedShape, NotUsed], Option[MultipleSourceWrapper])] = {
    // The developer graph has priority over everything else except the failure handling graph
    implicit val ec: ExecutionContextExecutor = context.dispatcher
    for {
      developerGraph <- getDeveloperGraph()
      sources <- {
        // None tells mergeGraphElements to leave the inlet side to the developer graph. This only
        // happens for a step without incoming steps whose shape is a pure source.
        if(developerReplaceSources(developerGraph)) {
          Future.successful(None)
        }else {
          getAllLocalSources().map(s => Option(s))
        }
      }
      endFlows <- {
        if(developerReplaceEndFlows(developerGraph)) {
          Future.successful(None)
        }else {
          getAllLocalEndFlows().map(s => Option(s))
        }
      }
    } yield {
      // We want to merge all inputs/outputs of the central graph, except if we got a graph from the developer.
      val mergedGraph = mergeGraphElements(sources, developerGraph, endFlows)
      (mergedGraph, sources)
    }
  }

  /**
   * The developer shape replaces the ComActor sources only for a first step whose shape has
   * outlets and no inlets.
   */
  def developerReplaceSources(builtGraphShape: BuiltGraphShape) : Boolean = {
    val step = currentStep
    builtGraphShape.graphShapeWrapper.exists(shape => step.element.incoming.isEmpty && shape.inlets.isEmpty && shape.outlets.nonEmpty)
  }

  /**
   * The developer shape replaces the end flows only for a last step whose shape has inlets and no
   * outlets.
   */
  def developerReplaceEndFlows(builtGraphShape: BuiltGraphShape) : Boolean = {
    val step = currentStep
    builtGraphShape.graphShapeWrapper.exists(shape => step.element.outgoing.isEmpty && shape.inlets.nonEmpty && shape.outlets.isEmpty)
  }

  /**
    * Return all the source for the current step, by filtering on all the local ComActor for 1) the previous step
    * 2) the local JVM.
    */
  protected def getAllLocalSources()(implicit context:ActorContext) : Future[MultipleSourceWrapper] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    // Get the previous steps, and add None to show that if there is no previous step, then we still have to
    // create a source
    val previousSteps = addNoneIfEmpty(currentStep.incoming(getAllSteps))

    // We filter on the Source from the local JVM
    val allSources : Future[Seq[SourceWrapper]] = Future.sequence(previousSteps.map(previousStep => getLocalSource(previousStep)))
    allSources.map(srcs => MultipleSourceWrapper(srcs))
  }

  protected def getLocalSource(previousStep: Option[Step])(implicit context: ActorContext) : Future[SourceWrapper] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    val allActors = comActorsForStep(previousStep)
    for {
      actorRefs <- allActors.map(refs => refs.filter(actorRef => ClusterTools.actorsFromSameJVM(context.self, actorRef)))
      localSourceWrapper <- getSourceWrapper(actorRefs)
    } yield {
      localSourceWrapper
    }
  }

  /**
    * Return an existing Source wrapper
    * We expect to have a ProtocolActor from the same JVM, thus we don't expect to use the context.parent()
    * normally anymore
    */
  protected def getSourceWrapper(localActorRefs: Seq[ActorRef])(implicit context: ActorContext) : Future[SourceWrapper] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher
    import akka.pattern.ask
    implicit val timeout: Timeout = Timeout(60.seconds)

    // An empty list fails fast with NoSourceComActor instead of asking anyone.
    if(localActorRefs.isEmpty) {
      return Future.failed(new NoSourceComActor(s"${id}: No Source comActor found"))
    }

    // We take a random one, in order to spread the load as best as possible.
    val actorRef = Random.shuffle(localActorRefs).head
    val result = actorRef ? GetProtocolSource()
    result.map{
      case sourceWrapper : SourceWrapper =>
        debug(s"${id}: Received SourceWrapper from local ComActor ${actorRef}")
        sourceWrapper
      // NotReadyForStream becomes ComActorNotYetReady, so callers can tell this case apart from a
      // real failure. An ask timeout after 60 s fails the Future with AskTimeoutException.
      case NotReadyForStream() =>
        warn(s"${id}: Local ComActor is not yet ready to send its source.")
        throw new ComActorNotYetReady("Local ComActor is not yet ready to send its source.")
      case msg : Any =>
        error(s"${id}: Unknown local message received of a Source: ${msg}")
        throw new Exception("Unknown message from ComActor")
    }.andThen{
      case Failure(e) =>
        error(s"${id}: Impossible to receive a Source from local ComActor ${actorRef}", e)
    }
  }

  /**
    * Build the current graph between the source and the sink. This can either be asked to the developer code
    * or we can build ourselves the graph.
    */
  protected def getDeveloperGraph()(implicit context: ActorContext): Future[BuiltGraphShape] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    for {
      localStepActors <- stepActorForCurrentStep()
      graphShape <- getGraphFromStepActors(localStepActors)
    } yield {
      graphShape
    }
  }

  protected def stepActorForCurrentStep()(implicit context: ActorContext): Future[Seq[ActorRef]] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    val workerTypeId = getStep().name
    val orderId = WorkflowInfo.orderIdForStep(managerInfo.get.workflowId, managerId.get, getStep())

    for {
      actorRefs <- clusterServiceLeader.communication.actorRefsForTypeAndOrder(workerTypeId, orderId)
        .map(refs => refs.filter(actorRef => ClusterTools.actorsFromSameJVM(actorRef, context.self)))
    } yield {
      // Only step actors in the manager's JVM count. If there are none, the Future fails with
      // NoLocalStepActor.
      if(actorRefs.isEmpty) {
        throw new NoLocalStepActor(s"${id}: No step actor available in the local JVM for the ComManager")
      }else {
        actorRefs
      }
    }
  }

  /**
    * Ask to any of the given ActorRef the graph (we only need the first one working) ... if there is any graph
    */
  protected def getGraphFromStepActors(stepActors: Seq[ActorRef])(implicit context: ActorContext): Future[BuiltGraphShape] = {
    stepActors.headOption match {
      case Some(actorRef) =>
        import akka.pattern.ask
        implicit val timeout = Timeout(30.seconds)
        implicit val ec: ExecutionContextExecutor = context.dispatcher
        val result = actorRef ? AskGraphShape()
        result.map{
          case f : FailedGraphShape =>
            error(s"${id}: Failure to get developer GraphShape: ${f.message}")
            throw new Exception(s"${id}: Failure to get developer GraphShape")
          case f : BuiltGraphShape =>
            info(s"${id}: Received GraphShape from developer's code")
            f
          case f : NotYetReadyForGraphShape =>
            // We will retry a bit later
            warn(s"${id}: stepActor not yet ready to provide its graph, we will retry a bit later.")
            throw new StepActorNotYetReady(s"${id}: StepActor not yet ready to provide its graph, retry a bit later.")
          case msg : Any =>
            error(s"${id}: Received unknown message from developer's code after asking a GraphShape: ${msg}")
            throw new Exception(s"${id}: Received unknown message from developer's code after asking a GraphShape: ${msg}")
        }.recover{
          case t : StepActorNotYetReady =>
            throw t
          case t : Throwable =>
            error(s"${id}: Failure to get GraphShape from developer's code", t)
            throw new Exception(s"${id}: Failure to get GraphShape from developer's code")
        }
      // If no step actor is given, there is no developer graph, and BuiltGraphShape(None) lets the
      // default flow be used.
      case None =>
        warn(s"${id}: No local stepActor available to ask for a custom graph, we will assume there is no custom graph.")
        Future.successful(BuiltGraphShape(None))
    }
  }

  /**
    * Find the comActors able to communicate with the previous/next step.
    * Since we need to provide a step and we always required the previous/next steps, then we have in fact
    * to run additional work to get ... the previous / next step. This is not an optimal solution since we
    * re-do most of the code from WorkflowInfo for the previousStep/nextStep of the given step. This is however
    * the easiest way to get comActors for an input and output from the same method while having a not too dirty code.
    *
    * Not a big issue since we manipulating an Option, thus it fails fast if there in an issue & both part
    * of the communication don't need the exact same comActor: they will just publish the same message type
    * through the same MessageProtocol.
    *
   */
  protected def comActorsForStep(targetedStep: Option[Step])(implicit context: ActorContext) : Future[Seq[ActorRef]] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    // Same code as in "sendWorkerOrders" unfortunately
    Future{
      val (workerTypeId, orderId) = {
        // Incoming steps are checked first, so a step that is both a previous and a next step
        // resolves to the input com ids.
        if(addNoneIfEmpty(currentStep.incoming(getAllSteps)).contains(targetedStep)) {
          val orderId = WorkflowInfo.orderIdForInputCom(workflowInfo().id, managerId.get, currentStep, targetedStep)
          val workerTypeId = WorkflowInfo.workerTypeIdForInputCom(currentStep, targetedStep).get
          (workerTypeId, orderId)
        }else if(addNoneIfEmpty(currentStep.outgoing(getAllSteps)).contains(targetedStep)) {
          val orderId = WorkflowInfo.orderIdForOutputCom(workflowInfo().id, managerId.get, currentStep, targetedStep)
          val workerTypeId = WorkflowInfo.workerTypeIdForOutputCom(currentStep, targetedStep).get
          (workerTypeId, orderId)
        }else {
          val m = s"${id}: We looked for the step ${targetedStep.map(_.id)} but this is not a previous (${currentStep.element.incoming.map(_.id).mkString(", ")})" +
            s" nor next step (${currentStep.element.outgoing.map(_.id).mkString(", ")}), this is not normal!"
          error(m)
          throw new MissingStepConfiguration(m)
        }
      }

      clusterServiceLeader.communication.actorRefsForTypeAndOrder(workerTypeId, orderId).andThen{
        case Success(r) => debug(s"${id}: Got comActorsForStep for (workerTypeId: ${workerTypeId}, orderId: ${orderId}): ${r}")
      }
    }.flatten
  }

  /**
    * Return all the end flows for the current step, by filtering on all the local ComActor for 1) the next step
    * 2) the local JVM.
    */
  protected def getAllLocalEndFlows()(implicit context:ActorContext) : Future[MultipleEndFlowWrapper] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    // Get the next steps, and add None to show that if there is no next step, then we still have to
    // create a output
    val nextSteps = addNoneIfEmpty(currentStep.outgoing(getAllSteps))

    val allEndFlows : Future[Seq[EndFlowWrapper]] = Future.sequence(nextSteps.map(nextStep => getLocalEndFlow(nextStep)))
    allEndFlows.map(endFlows => MultipleEndFlowWrapper(endFlows))
  }

  protected def getLocalEndFlow(nextStep: Option[Step])(implicit context: ActorContext) : Future[EndFlowWrapper] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher

    val allActors = comActorsForStep(nextStep)
    for {
      actorRefs <- allActors.map(refs => refs.filter(actorRef => ClusterTools.actorsFromSameJVM(context.self, actorRef)))
      localEndFlowWrapper <- getEndFlowWrapper(actorRefs)
    } yield {
      localEndFlowWrapper
    }
  }

  /**
    * Return an existing EndFlow wrapper
    * We expect to have a ProtocolActor from the same JVM, thus we don't expect to use the context.parent()
    * normally anymore
    */
  protected def getEndFlowWrapper(localActorRefs: Seq[ActorRef])(implicit context: ActorContext) : Future[EndFlowWrapper] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher
    import akka.pattern.ask
    implicit val timeout: Timeout = Timeout(60.seconds)

    // An empty list fails fast with NoEndFlowComActor instead of asking anyone.
    if(localActorRefs.isEmpty) {
      return Future.failed(new NoEndFlowComActor(s"${id}: No EndFlow comActor found"))
    }

    // We take a random one, in order to spread the load as best as possible.
    val actorRef = Random.shuffle(localActorRefs).head
    val result = actorRef ? GetProtocolEndFlow()
    result.map{
      case endFlowWrapper : EndFlowWrapper =>
        debug(s"${id}: Received EndFlowWrapper from local ComActor ${actorRef}")
        endFlowWrapper
      case NotReadyForStream() =>
        warn(s"${id}: Local ComActor is not yet ready to send its flow.")
        throw new ComActorNotYetReady("Local ComActor is not yet ready to send its flow.")
      case msg : Any =>
        error(s"${id}: Unknown local message received of a flow: ${msg}")
        throw new Exception("Unknown message from ComActor")
    }.andThen{
      case Failure(e) =>
        error(s"${id}: Impossible to receive a Flow from local ComActor ${actorRef}", e)
    }
  }

  /**
    * Merge all graph elements, and return a complete graph wit Sink and Source
    * If a given graph is not provided, then we merge the pipeline graph directly with a simple ComActor
    * source/endFlow.
    */
  protected def mergeGraphElements(multipleSourceWrapper: Option[MultipleSourceWrapper], developerGraph: BuiltGraphShape, multipleEndFlowWrapper: Option[MultipleEndFlowWrapper])(implicit context: ActorContext) : Graph[ClosedShape.type, NotUsed] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher
    implicit lazy val materializer: ActorMaterializer = ActorMaterializer()
    val step = getStep()

    // At least one of the multipleSourceWrapper / multipleEndFlowWrapper must be kept, the developer graph cannot
    // replace both of them
    if(multipleSourceWrapper.isEmpty && multipleEndFlowWrapper.isEmpty) {
      throw new Exception(s"${id}: there is no multipleSourceWrapper nor multipleEndFlowWrapper, the developer made a mistake, only one of them is accepted.")
    }

    // The graph can already exist, but we need to merge it with our inputs/outputs
    val currentGraph : GraphShapeWrapper = elementLoader.load(step.element, developerGraph, defaultFlow(step))

    GraphDSL.create() { implicit builder: GraphDSL.Builder[NotUsed] =>
      import akka.stream.scaladsl.GraphDSL.Implicits._

      // We add the current graph, and the wanted inputs/outputs
      val centralGraph : Shape = builder.add(currentGraph.graph)

      // Source => Central graph
      multipleSourceWrapper match {
        case Some(wrappers) =>
          // The different sources must be merged together
          debug(s"${id}: Connect ${wrappers.sourceWrappers.size} outlets from the InputProtocols to the ${centralGraph.inlets.size} inlets of the central graph.")
          // There is one source per previous step, or one for None. The loaded central graph must
          // expose exactly that many inlets. Otherwise inlets would be left unconnected or indexed
          // out of range.
          if(wrappers.sourceWrappers.size != centralGraph.inlets.size) {
            throw new Exception(s"${id}: The number of inlets of the Source (${wrappers.sourceWrappers.size}) does not match with number of inlets (${centralGraph.inlets.size}) of the central graph.")
          }

          // Inlet i is fed by the source of previous step i, in the order of currentStep.incoming.
          for(inletNumber <- wrappers.sourceWrappers.indices) {
            // One inlet = One protocol (= One port input)
            val protocolSourceGraph : SourceShape[PipelineStepMessageWrapper] = builder.add(wrappers.getSourceWrapper(inletNumber).source)

            // Each source is directly connected to one inlet of the main graph
            protocolSourceGraph.out ~> centralGraph.inlets(inletNumber).as[PipelineStepMessageWrapper]
          }
        case None =>
          info(s"${id}: The developer provided a custom graph which will replace the default ComActor source")
      }

      // Central graph => Sink
      multipleEndFlowWrapper match {
        case Some(wrappers) =>
          val nextSteps = addNoneIfEmpty(step.outgoing(getAllSteps))
          debug(s"${id}: Connect ${wrappers.endFlowWrappers.size} inlets from the OutputProtocols to the ${centralGraph.outlets.size} outlets of the central graph.")
          if(wrappers.endFlowWrappers.size != centralGraph.outlets.size) {
            throw new Exception(s"${id}: The number of inlets of the EndFlows (${wrappers.endFlowWrappers.size}) does not match with number of outlets (${centralGraph.outlets.size}) of the central graph.")
          }

          for(outletNumber <- wrappers.endFlowWrappers.indices) {
            // Each outlet is associated to an OutputProtocol. Each outlet corresponds to a specific next step.
            // Each flow is directly connected to one outlet of the main graph, or to a filtering
            // for the failure handler if needed
            val protocolEndFlowGraph = builder.add(wrappers.getEndflowWrapper(outletNumber).endFlow)

            // If the next step is used for the failure handling, we only send the failure messages to the end flow.
            // Otherwise we send everything.
            if(nextSteps(outletNumber).isDefined && nextSteps(outletNumber).get.element.forFailureHandling) {
              val filtering = Flow[PipelineStepMessageWrapper].filter(m => m.failure.isDefined)
              val filteringGraph = builder.add(filtering)
              centralGraph.outlets(outletNumber).as[PipelineStepMessageWrapper] ~> filteringGraph ~> protocolEndFlowGraph.inlets.head.as[PipelineStepMessageWrapper]
            }else {
              centralGraph.outlets(outletNumber).as[PipelineStepMessageWrapper] ~> protocolEndFlowGraph.inlets.head.as[PipelineStepMessageWrapper]
            }
            // Whatever the protocol end flow emits is discarded. Delivery to the next step happens
            // inside the end flow itself.
            protocolEndFlowGraph.outlets.head ~> Sink.ignore
          }
        case None =>
          info(s"${id}: The developer provided a custom graph which will replace the default ComActor endFlow")
          // When the developer shape replaces the end flows, the loaded graph must already be
          // closed on its outlet side. Any remaining outlet would leave the graph incomplete.
          if(centralGraph.outlets.nonEmpty) {
            throw new Exception(s"${id}: The developer provided a custom graph to replace the EndFlow by a Sink," +
              s" but strangely there are some outlets to the complete graph generated by the WFElementLoader." +
              s" There is a bug somewhere in the WFElementLoader or in the logic elsewhere (maybe the failure" +
              s" handling part).")
          }
      }

      ClosedShape
    }
  }

  /**
    * Flow used by default by the ComManager in order to process the work. It will also distribute the messages in
    * an efficient manner according to the load of each PipelineStep.
    */
  def defaultFlow(step: Step)(implicit context: ActorContext): Flow[PipelineStepMessageWrapper, PipelineStepMessageWrapper, NotUsed] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher
    implicit val sender: ActorRef = context.self

    // A normal step drops messages that already carry a failure, and a failure-handling step drops
    // those that do not. mapAsync keeps at most step.bufferSize asks in flight and emits results
    // in input order. Akka requires the value to be at least 1.
    Flow[PipelineStepMessageWrapper].filter(m => {
      if(step.element.forFailureHandling) {
        // If the element is used for the failure handling, we only keep messages in failure
        m.failure.isDefined
      } else {
        // Otherwise we only keep messages that are not in failure
        m.failure.isEmpty
      }
    }).mapAsync(step.bufferSize)(m => {
      processMessage(m, step)
    })
  }

  /**
    * Process the given message by sending it to the best-suited pipeline step status.
    * In case of failure or timeout the PipelineStepMessage is wrapped with the failure details.
    * If this is a message that comes from the failure handler, we let this message pass (otherwise it would create
    * an infinite loop).
    */
  def processMessage(m: PipelineStepMessageWrapper, step: Step)(implicit context: ActorContext): Future[PipelineStepMessageWrapper] = {
    implicit val ec: ExecutionContextExecutor = context.dispatcher
    implicit val timeout: Timeout = Timeout(step.processingTimeout.length.millis)
    implicit val sender = context.self
    // This is a snapshot of the statuses known when the call starts.
    val stepStatuses : Seq[PipelineStepStatus] = pipelineSteps.values.toSeq

    val preComputationStart = System.nanoTime()
    preferredPipelineStepStatus(m, step, stepStatuses) match {
      case Some(pipelineStepStatus) =>
        debug(s"${id}: send message ${m} to ${pipelineStepStatus}")

        // This check throws directly instead of returning a failed Future, so the recover below
        // never sees it. Inside mapAsync it fails the stream and reaches the supervision decider
        // in runStream, which kills the manager.
        if(m.originalMessage.message.isInstanceOf[PipelineStepMessage]) {
          // Very important to detect this kind of issue otherwise the worker would be marked as 'irresponsive' since it can't reply to this goofy message
          throw new Exception(s"${id}: The message sent through the stream is a PipelineStepMessage (${m.originalMessage})," +
            s" 99.99% this is a bug introduced by the library developer.")
        }

        // Through defaultFlow, the Some branch is only reached by failure-handling steps, since
        // every other step has filtered failed messages out already.
        val messageToSend : PipelineStepMessage = m.failure match {
          case Some(failedMessage) =>
            // If a previous failure is present, then we send the failure details instead of the original message
            debug(s"${id}: message ${failedMessage.initialMessage} is a previous failure.")
            failedMessage
          case None =>
            // The message was never processed
            debug(s"${id}: message ${m.originalMessage} is not a failure.")
            m.originalMessage
        }

        // preComputationTime grows on every send attempt. seenMessages and computationTime only
        // grow on a valid PipelineStepMessage reply, so both averages are divided by the count of
        // valid replies.
        this.synchronized { preComputationTime += (System.nanoTime() - preComputationStart) }

        val computationStart = System.nanoTime()
        // The ask uses the step's processing timeout. A timeout fails this Future and is turned
        // into a failure wrapper by the recover below.
        val result = pipelineStepStatus.actorRef.get ? messageToSend // akka ask, notice the "?"
        result.map(raw => {
          if(!raw.isInstanceOf[PipelineStepMessage]) {
            error(s"${id}: reply ${raw} received from initial message ${messageToSend.message}, this is weird")
            throw new Exception(s"${id}: Invalid class received from remote actor: ${raw}")
          } else {
            val res = raw.asInstanceOf[PipelineStepMessage]
            this.synchronized {
              computationTime += (System.nanoTime() - computationStart)
              seenMessages += 1
            }
            // The counters are in nanoseconds. Dividing by 1000 per message gives microseconds.
            // Example: 1,000,000,000 ns over 50,000 messages gives 20 µs.
            if(seenMessages % 50000 == 0) {
              trace(s"${id}: Time spent for one message (total seen: ${seenMessages}): ${(preComputationTime.toDouble / (1000f * seenMessages)).toFloat} µs (pre-computation)" +
                s" vs ${(computationTime.toDouble / (1000f * seenMessages)).toFloat} µs (computation) ")
            }

            // A message that entered as a FailureHandlingMessage is passed on unchanged and the
            // step's reply is discarded. It is therefore never wrapped as a new failure.
            if(m.originalMessage.isInstanceOf[FailureHandlingMessage]) {
              // We do not process failure messages a second time
              debug(s"${id}: Original message is a FailureHandlingMessage, let it go through")
              m
            }else {
              // The workflow worker already sent the message to the FailureHandler if needed so that we can send
              // the message to the next step of the main pipeline
              res match {
                case msg: FailureHandlingMessage =>
                  // The workflow worker tells us that the message failed and that it was sent to the failure
                  // handler, or that there is no failure handler configured.
                  debug(s"${id}: Received a failed message: ${msg}")
                  // By giving the failure, the message won't be processed by the following steps and will
                  // arrive to the end of the stream if there is a failure handling configured (it will get caught by
                  // another driver step) or will get caught by the endFlow directly
                  new PipelineStepMessageWrapper(m.originalMessage, Some(msg))
                // This keeps m.failure, which is None for messages that came through a normal
                // step's defaultFlow.
                case msg: Any =>
                  // Everything is OK, we send the result to the next step (if any, otherwise the message is lost)
                  // If the res is different from m.originalMessage, it means that the Worker made a modification
                  // to the content therefore we update it and send it to the next step. If not, it won't change
                  // anything for the next step.
                  new PipelineStepMessageWrapper(res, m.failure)
              }
            }
          }
        }).recover {
          case e: Throwable =>
            error(s"${pipelineStepStatus.step.name} - Failure while processing the message ${m}, skip it and go further. Exception: \n ${ClusterTools.formatStacktrace(e)}")
            val failure = FailureHandlingMessage.from(m.originalMessage, None, Some(e))
            new PipelineStepMessageWrapper(m.originalMessage, Some(failure))
        }

      // No status is available yet. The retry is scheduled one second later, and again until one
      // appears. Each attempt reads pipelineSteps again, so statuses registered in the meantime are
      // picked up.
      case None =>
        warn(s"${id}: There is no pipeline step status received for message ${m}, we wait a bit and retry later.")
        after(1.second, context.system.scheduler)(processMessage(m, step))
    }
  }

  /**
    * Return the best PipelineStepStatus according to the messageDistributor.
    *
    * Put into a method to make it easier to override
    */
  def preferredPipelineStepStatus(message: PipelineStepMessageWrapper, targetedStep: Step, stepStatuses: Seq[PipelineStepStatus]) : Option[PipelineStepStatus] = {
    messageDistributor.bestPipelineStepStatus(message, targetedStep, stepStatuses)
  }

  /**
   * An empty list becomes Seq(None), so a step with no previous or next step still gets one com
   * order, one source and one end flow. Example: no incoming steps gives Seq(None), and
   * getAllLocalSources then asks for a single source.
   */
  private def addNoneIfEmpty(steps: Seq[Step]): Seq[Option[Step]] = steps match {
    case Nil => Seq(None)
    case _ => steps.map(s => Option.apply(s))
  }
}

class NoLocalStepActor(msg: String) extends Exception(msg)
class StepActorNotYetReady(msg: String) extends Exception(msg)
class ComActorNotYetReady(msg: String) extends Exception(msg)
class AkkaGatewayNotYetReady(msg: String) extends Exception(msg)
