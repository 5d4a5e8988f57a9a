/*
 * Checks how the loader turns an element, plus the graph its step service built, into a graph
 * whose inlets and outlets match the element's incoming and outgoing links. run feeds one message
 * per inlet and collects what each outlet emits. The default flow appends + to a message, so the
 * number of + signs shows how many default flows it passed through.
 */
package net.galsatec.libs.workflow.core.pipelineinstance.workflow

import akka.NotUsed
import akka.stream.{AmorphousShape, ClosedShape}
import akka.stream.scaladsl.{Flow, GraphDSL, RunnableGraph, Sink, Source}
import net.galsatec.libs.workflow.TestSupport._
import net.galsatec.libs.workflow.pipeline.communication.protocols.PipelineComActor.Message
import net.galsatec.libs.workflow.pipeline.datasource.BuiltGraphShape
import net.galsatec.libs.workflow.pipeline.step.{PipelineStepMessage, PipelineStepMessageWrapper}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
  * How the DefaultWFElementLoader completes the graph of an element.
  */
class DefaultWFElementLoaderTest {
  val loader = new DefaultWFElementLoader(null)

  /** The default flow appends "+" to the message */
  val defaultFlow: Flow[Message, Message, NotUsed] = Flow[Message].map(m => PipelineStepMessageWrapper(new PipelineStepMessage(m.originalMessage.message + "+"), None))

  def element(tpe: String, incoming: Int, outgoing: Int): WFBlock = {
    def others(count: Int) = List.tabulate(count)(i => WFBlock(s"o$i", None, Map.empty, WFElement.TASK, Nil, Nil))
    WFBlock("e", Some("e"), Map.empty, tpe, others(incoming), others(outgoing))
  }

  /**
   * Runs inside an actor, because the loader needs an ActorContext.
   */
  def load(element: WFElement, built: BuiltGraphShape): GraphShapeWrapper = inActor(context => loader.load(element, built, defaultFlow)(context))

  /** Sends one message per inlet, returns what each outlet emits */
  def run(wrapper: GraphShapeWrapper, values: Seq[String]): Seq[Seq[String]] = {
    // One Sink.seq per outlet; their futures form the materialized value of the graph.
    val outputs = wrapper.outlets.indices.map(_ => Sink.seq[Message])
    val graph = GraphDSL.create(outputs) { implicit builder => sinks =>
      import GraphDSL.Implicits._
      val shape = builder.add(wrapper.graph)
      // Values go to inlets by position and must cover every inlet, because a closed graph with an
      // unconnected port cannot be built.
      for ((value, i) <- values.zipWithIndex) Source.single(PipelineStepMessageWrapper(new PipelineStepMessage(value), None)) ~> shape.inlets(i).as[Message]
      for (i <- sinks.indices) shape.outlets(i).as[Message] ~> sinks(i)
      ClosedShape
    }
    RunnableGraph.fromGraph(graph).run().map(f => Await.result(f, 10.seconds).map(_.originalMessage.message.toString))
  }

  /** A user graph with two independent flows */
  val twoFlows: GraphShapeWrapper = GraphShapeWrapper(GraphDSL.create() { implicit builder =>
    val (a, b) = (builder.add(Flow[Message]), builder.add(Flow[Message]))
    // Two identity flows side by side, so inlet i leads only to outlet i.
    new AmorphousShape(a.inlets ++ b.inlets, a.outlets ++ b.outlets)
  })

  @Test def completesInletsAndOutletsToTheElementConnections(): Unit = {
    val wrapper = load(element(WFElement.TASK, 2, 3), BuiltGraphShape(None))
    assertEquals((2, 3), (wrapper.inlets.size, wrapper.outlets.size))
    // With no user graph, the task with 2 inlets and 3 outlets still gets a graph. a and b each
    // pass the default flow once and both reach all three outlets. The output is sorted because
    // their order is not fixed.
    assertEquals(Seq.fill(3)(Seq("a+", "b+")), run(wrapper, Seq("a", "b")).map(_.sorted))
  }

  @Test def addsOneDefaultFlowPerInletAndOutlet(): Unit = {
    val wrapper = load(element(WFElement.TASK, 2, 2), BuiltGraphShape(Some(twoFlows), defaultFlowBefore = true, defaultFlowAfter = true))
    // a passes the default flow, the first identity flow and the default flow again, giving a++. b
    // follows the second pair the same way.
    assertEquals(Seq(Seq("a++"), Seq("b++")), run(wrapper, Seq("a", "b")))

    val sink = GraphShapeWrapper(GraphDSL.create() { implicit builder => val s = builder.add(Sink.ignore); new AmorphousShape(s.inlets, Nil) })
    val source = GraphShapeWrapper(GraphDSL.create() { implicit builder => val s = builder.add(Source.empty[Message]); new AmorphousShape(Nil, s.outlets) })
    // A default flow cannot be attached after a graph with no outlet, or before one with no inlet,
    // so loading fails.
    assertThrows(classOf[Exception], () => load(element(WFElement.TASK, 1, 1), BuiltGraphShape(Some(sink), defaultFlowBefore = false, defaultFlowAfter = true)))
    assertThrows(classOf[Exception], () => load(element(WFElement.TASK, 1, 1), BuiltGraphShape(Some(source), defaultFlowBefore = true, defaultFlowAfter = false)))
  }

  @Test def fallsBackToTheDefaultGraphOfTheElementType(): Unit = {
    val gateway = load(element(WFElement.PARALLEL_GATEWAY, 2, 2), BuiltGraphShape(None, defaultFlowBefore = false, defaultFlowAfter = false))
    // A parallel gateway without a graph still gets one. Each message passes the default flow once
    // and reaches both outlets.
    assertEquals(Seq(Seq("a+", "b+"), Seq("a+", "b+")), run(gateway, Seq("a", "b")).map(_.sorted))
    assertEquals(0, load(element(WFElement.END_EVENT, 1, 0), BuiltGraphShape(None, false, false)).outlets.size)

    // Neither an exclusive gateway with two outlets nor a task can be loaded without a built
    // graph.
    assertThrows(classOf[Exception], () => load(element(WFElement.EXCLUSIVE_GATEWAY, 1, 2), BuiltGraphShape(None, false, false)))
    assertThrows(classOf[Exception], () => load(element(WFElement.TASK, 1, 1), BuiltGraphShape(None, false, false)))
  }
}
