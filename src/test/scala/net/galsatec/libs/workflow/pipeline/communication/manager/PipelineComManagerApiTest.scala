/*
 * Tests how a PipelineComManager and the actors around it join and feed a step's graph. The cases
 * cover which steps accept a developer shape in place of their sources or end flows, how
 * mergeGraphElements joins sources, a step graph and end flows, and how processMessage turns a
 * step actor's replies into wrapped results. Two further cases show that the gateway actor keeps
 * answering after a bad batch, and that AkkaComService retries without blocking dispatcher
 * threads. Each case gets a fresh manager from manager(stepId), built on the shared
 * workflowConfiguration. The step chosen decides where in the pipeline that manager stands.
 */
package net.galsatec.libs.workflow.pipeline.communication.manager

import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.{Actor, ActorContext, ActorSystem, Props, Status}
import akka.pattern.ask
import akka.stream.{AmorphousShape, Materializer}
import akka.stream.scaladsl.{Flow, GraphDSL, RunnableGraph, Sink, Source}
import com.typesafe.config.ConfigFactory
import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.cluster.utils.ActorStatistics
import net.galsatec.libs.workflow.TestSupport._
import net.galsatec.libs.workflow.core.configuration.{ComActorInfo, ManagerInfo, PipelineComInfo, Step}
import net.galsatec.libs.workflow.core.messagedistributor.BasicMessageDistributor
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.{DefaultWFElementLoader, GraphShapeWrapper}
import net.galsatec.libs.workflow.core.{PipelineStepRunning, PipelineStepStatus}
import net.galsatec.libs.workflow.pipeline.communication.protocols.PipelineComActor.{BatchPipelineStepMessageWrapper, Message}
import net.galsatec.libs.workflow.pipeline.communication.protocols.{AkkaAck, AkkaComService, AkkaSourceWrapper, EndFlowWrapper, MultipleEndFlowWrapper, MultipleSourceWrapper, SourceWrapper}
import net.galsatec.libs.workflow.pipeline.datasource.BuiltGraphShape
import net.galsatec.libs.workflow.pipeline.failurehandling.FailureHandlingMessage
import net.galsatec.libs.workflow.pipeline.step.{ActorStatisticsWrapper, PipelineStepMessage, PipelineStepMessageWrapper}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future, Promise}

/**
  * How a PipelineComManager builds the graph of its step and sends the messages to the step actors.
  */
class PipelineComManagerApiTest {
  /**
   * One pipeline, p, built around task t, with a failure-handling end event. The tests also look
   * up steps start and end in it, so the pipeline runs start, then t, then end.
   */
  val workflowConfiguration = configuration(Map("p" -> Map(
    "workflow-content" -> simple(task("t", "Test:Pkg:Square")),
    "failure-handling" -> Map("end-event" -> Map("actor-name" -> "Test:Pkg:Failures").asJava).asJava)))

  /**
   * merge adds no logic. It only forwards to mergeGraphElements so the tests can call it.
   */
  class TestManager extends PipelineComManager(new BasicMessageDistributor, new DefaultWFElementLoader(null)) {
    def merge(sources: Option[MultipleSourceWrapper], developerGraph: BuiltGraphShape, endFlows: Option[MultipleEndFlowWrapper])(implicit context: ActorContext) =
      mergeGraphElements(sources, developerGraph, endFlows)
  }

  /**
   * The worker-type order metadata is built from pipeline p and the given step. Passing start, t
   * or end makes this manager the first, a middle or the last step.
   */
  def manager(stepId: String): TestManager = {
    val manager = new TestManager
    manager.setWorkflowConfiguration(workflowConfiguration)
    manager.setWorkerTypeOrderConfig(ManagerInfo(PipelineComInfo.toManagerWorkerTypeOrderMetadata("p", step(stepId))))
    manager.setManagerId(Some("m1"))
    manager
  }

  def step(id: String): Step = workflowConfiguration.stepFromStepId("p", id).get

  /**
   * When failed is set, the FailureHandlingMessage is built from a second message with the same
   * value, with no reason and no exception (the two None arguments).
   */
  def message(value: Any, failed: Boolean = false) = PipelineStepMessageWrapper(new PipelineStepMessage(value),
    if (failed) Some(FailureHandlingMessage.from(new PipelineStepMessage(value), None, None)) else None)

  /**
   * With sourceOnly set, the shape has only the outlets of an empty source. Otherwise it has only
   * the single inlet of Sink.ignore.
   */
  def shape(sourceOnly: Boolean): BuiltGraphShape = BuiltGraphShape(Some(GraphShapeWrapper(GraphDSL.create() { implicit builder =>
    if (sourceOnly) new AmorphousShape(Nil, builder.add(Source.empty[Message]).outlets) else new AmorphousShape(builder.add(Sink.ignore).inlets, Nil)
  })))

  /**
   * An identity flow with exactly one inlet and one outlet. The merge tests join their sources and
   * end flows around it.
   */
  val passThrough = BuiltGraphShape(Some(GraphShapeWrapper(GraphDSL.create() { implicit builder =>
    val flow = builder.add(Flow[Message])
    new AmorphousShape(flow.inlets, flow.outlets)
  })), false, false)

  /**
   * Sources are replaced only on start, with an outlet-only shape, and end flows only on end, with
   * an inlet-only shape. The middle step t refuses both, a shape of the wrong kind is refused, and
   * an empty BuiltGraphShape(None) is refused even on start.
   */
  @Test def developerShapeReplacesSourcesOfAFirstStepAndEndFlowsOfALastStep(): Unit = {
    assertTrue(manager("start").developerReplaceSources(shape(sourceOnly = true)))
    assertFalse(manager("t").developerReplaceSources(shape(sourceOnly = true)))
    assertFalse(manager("start").developerReplaceEndFlows(shape(sourceOnly = true)))
    assertTrue(manager("end").developerReplaceEndFlows(shape(sourceOnly = false)))
    assertFalse(manager("t").developerReplaceEndFlows(shape(sourceOnly = false)))
    assertFalse(manager("start").developerReplaceSources(BuiltGraphShape(None)))
  }

  /**
   * The mismatch here is two sources against the one inlet of passThrough. Two end flows alone are
   * accepted, as failureHandlingOutletOnlyLetsFailuresThrough shows. Giving neither sources nor
   * end flows fails as well.
   */
  @Test def mergeRefusesMismatchedCountsAndMissingSourcesAndEndFlows(): Unit = {
    val sources = MultipleSourceWrapper(Seq.fill(2)(new SourceWrapper(Source.empty[Message])))
    val endFlows = MultipleEndFlowWrapper(Seq.fill(2)(new EndFlowWrapper(Flow[Message])))
    assertThrows(classOf[Exception], () => inActor(context => manager("t").merge(Some(sources), passThrough, Some(endFlows))(context)))
    assertThrows(classOf[Exception], () => inActor(context => manager("t").merge(None, passThrough, None)(context)))
  }

  @Test def failureHandlingOutletOnlyLetsFailuresThrough(): Unit = {
    val (toEnd, toFailureHandling) = (new ConcurrentLinkedQueue[Any](), new ConcurrentLinkedQueue[Any]())
    // Each end flow records the original value it sees and passes the message on unchanged, so the
    // two queues show which outlet each message reached.
    def recording(queue: ConcurrentLinkedQueue[Any]) = new EndFlowWrapper(Flow[Message].map { m => queue.add(m.originalMessage.message); m })
    val sources = MultipleSourceWrapper(Seq(new SourceWrapper(Source(List(message("ok"), message("ko", failed = true))))))
    // The second end flow acts as the failure-handling outlet. Both messages reach the first one,
    // and only the failed one, ko, reaches the second.
    val graph = inActor(context => manager("t").merge(Some(sources), passThrough, Some(MultipleEndFlowWrapper(Seq(recording(toEnd), recording(toFailureHandling)))))(context))
    RunnableGraph.fromGraph(graph).run()

    // The graph runs asynchronously, so the test polls for up to 10 seconds until both messages
    // have reached toEnd.
    val deadline = 10.seconds.fromNow
    while (toEnd.size < 2 && deadline.hasTimeLeft()) Thread.sleep(50)
    assertEquals(Set("ok", "ko"), toEnd.asScala.toSet)
    assertEquals(List("ko"), toFailureHandling.asScala.toList)
  }

  @Test def processMessageWrapsFailuresAndLetsFailureHandlingMessagesThrough(): Unit = {
    // The step actor's replies cover the three cases processMessage must handle. A "boom" value
    // gets a Status.Failure, a "fail" value gets a FailureHandlingMessage carrying an exception,
    // and anything else gets a new message with "!" appended.
    val stepActor = system.actorOf(Props(new Actor {
      override def receive: Receive = {
        case m: PipelineStepMessage if m.message == "boom" => sender() ! Status.Failure(new Exception("boom"))
        case m: PipelineStepMessage if m.message == "fail" => sender() ! FailureHandlingMessage.from(m, None, Some(new Exception("failed")))
        case m: PipelineStepMessage => sender() ! new PipelineStepMessage(m.message + "!")
      }
    }))
    val comManager = manager("t")
    // With no step status yet, the message waits for one without holding the calling thread
    val waiting = inActor(context => comManager.processMessage(message("first"), step("t"))(context))
    // A running status that points at stepActor, stored with its statistics, is what lets the
    // waiting "first" message through, so it comes back as "first!".
    val status = PipelineStepStatus(step("t"), "m1", PipelineStepRunning)
    status.setActorRef(stepActor)
    comManager.storeActorStatistics(stepActor, ActorStatisticsWrapper(ActorStatistics(0, 0, 0), status))
    def process(m: PipelineStepMessageWrapper) = Await.result(inActor(context => comManager.processMessage(m, step("t"))(context)), 10.seconds)

    assertEquals("first!", Await.result(waiting, 10.seconds).originalMessage.message)
    val processed = process(message("ok"))
    // A normal reply is wrapped with no failure.
    assertEquals(("ok!", None), (processed.originalMessage.message, processed.failure))
    // A Status.Failure reply becomes a failure whose initial message is the one sent and whose
    // exception carries the failure's message.
    val thrown = process(message("boom")).failure.get
    assertEquals(("boom", "boom"), (thrown.initialMessage.message, thrown.exception.get.getMessage))
    // A FailureHandlingMessage reply is kept as the failure, along with its exception.
    assertEquals("failed", process(message("fail")).failure.get.exception.get.getMessage)
    // A wrapper whose message is already a FailureHandlingMessage comes back as the very same
    // instance, not as a reply from the step actor.
    val failure = PipelineStepMessageWrapper(FailureHandlingMessage.from(new PipelineStepMessage("x"), None, None), None)
    assertSame(failure, process(failure))
  }

  @Test def gatewayKeepsForwardingAfterABatchFromAnUnknownStep(): Unit = {
    // The local source actor acknowledges anything it receives, so every batch the gateway
    // forwards to it gets an AkkaAck.
    val localSource = system.actorOf(Props(new Actor { override def receive: Receive = { case _ => sender() ! AkkaAck() } }))
    val gateway = system.actorOf(Props(new AkkaComGatewayActor(null)))
    gateway ! GatewayConfig("gateway", step("t"), workflowConfiguration.pipelines.head.steps, MultipleSourceWrapper(Seq(AkkaSourceWrapper(Source.empty, localSource))))
    def send(from: String) = Await.result(gateway ? BatchPipelineStepMessageWrapper(Vector(message(1)), from), 10.seconds)
    // A batch claiming to come from "other", which is not a step of the pipeline, gets an
    // Exception back as a plain reply value. Await therefore returns it rather than throwing. The
    // next batch, from start (the step before t), is still forwarded and acknowledged.
    assertTrue(send("other").isInstanceOf[Exception])
    assertEquals(AkkaAck(), send("start"))
  }

  @Test def akkaComRetriesSendingWithoutHoldingTheDispatcher(): Unit = {
    // At most two dispatcher threads, so a retry that blocked a thread would soon leave no thread
    // for other futures.
    val twoThreads = ActorSystem("two-threads", ConfigFactory.parseString("akka.actor.default-dispatcher.fork-join-executor.parallelism-max = 2"))
    try {
      val service = new AkkaComService(new ClusterServiceLeader(twoThreads))
      service.setWorkflowConfiguration(workflowConfiguration)
      // A com sink for pipeline p and manager m1, sending from start to t.
      service.setWorkerTypeOrderConfig(ComActorInfo(PipelineComInfo.toComWorkerTypeOrderMetadata("p", "m1", step("start"), Some(step("t")), PipelineComInfo.COM_SINK)))
      val contextOf = Promise[ActorContext]()
      // The promise is completed in the actor's constructor, which is the only way here to get a
      // live ActorContext for buildLocalEndFlow.
      twoThreads.actorOf(Props(new Actor { contextOf.success(context); override def receive: Receive = Actor.emptyBehavior }))
      val endFlow = Await.result(service.buildLocalEndFlow()(Await.result(contextOf.future, 10.seconds)), 10.seconds).endFlow

      // No gateway of the next step answers, so each batch is sent again later
      for (_ <- 1 to 4) Source.single(message(1)).via(endFlow).runWith(Sink.ignore)(Materializer(twoThreads))
      // Gives the four streams time to start their retries.
      Thread.sleep(1000)
      // If the retries held both dispatcher threads, this future could not run, and the 2-second
      // wait would time out.
      assertEquals(1, Await.result(Future(1)(twoThreads.dispatcher), 2.seconds))
    } finally Await.result(twoThreads.terminate(), 30.seconds)
  }
}
