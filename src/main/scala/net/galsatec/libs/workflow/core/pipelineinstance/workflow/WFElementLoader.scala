package net.galsatec.libs.workflow.core.pipelineinstance.workflow

import akka.NotUsed
import akka.actor.ActorContext
import akka.stream.scaladsl.{Broadcast, Flow, GraphDSL, Merge, Sink}
import akka.stream.{AmorphousShape, Shape}
import com.google.inject.{ImplementedBy, Inject}
import net.galsatec.libs.cluster.manager.ClusterServiceLeader
import net.galsatec.libs.cluster.utils.Logging
import net.galsatec.libs.workflow.pipeline.communication.protocols.PipelineComActor._
import net.galsatec.libs.workflow.pipeline.datasource.BuiltGraphShape
import net.galsatec.libs.workflow.utils.NotSerializable

import scala.collection.immutable
import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

/**
  * This class purpose is to generate the akka-stream graph related to a WFElement.
  * Each workflow element is related to one or multiple akka Graph[Shape], the aim of
  * this class is to link them properly.
  */
@ImplementedBy(classOf[DefaultWFElementLoader])
trait WFElementLoaderApi extends Logging {
  /**
    * For an element, we either have to load our own sub-graph, or use the default flow.
    */
  def load(element: WFElement, builtGraphShape: BuiltGraphShape, defaultUserFlow: Flow[Message, Message, NotUsed])(implicit context: ActorContext): GraphShapeWrapper
}

/**
  * Default implementation of the WFElement loader. If it does not fit one special need, it should be overridden
  */
class DefaultWFElementLoader @Inject()(clusterServiceLeader: ClusterServiceLeader) extends NotSerializable with WFElementLoaderApi{

  /**
    * This is the default flow when nothing is to be done
    */
  private var _defaultUserFlow : Flow[Message, Message, NotUsed] = _

  /**
    * For an element, we either have to load our own sub-graph, or use the default flow.
    *
    * There are multiple possibilities for the dev. He might want to add the defaultFlow himself, or ask us to do it
    * before/after its personal graph, or both. This means that we might have to add elements to the sub-graph returned
    * by the user.
    *
    * The priority is to match the flow. Meaning that if the user returns a sub-graph with 4 incoming elements, but this
    * element only has two incoming elements, we should add a Merge + Broadcast to match the expectations. This is
    * performed in "completeInlet" and "completeOutlet"
    */
  final def load(element: WFElement, builtGraphShape: BuiltGraphShape, defaultUserFlow: Flow[Message, Message, NotUsed])(implicit context: ActorContext): GraphShapeWrapper = {
    // Stored in a field because defaultLoadGraph and loadUserGraph read _defaultUserFlow rather
    // than this parameter, so it must be set before either runs.
    _defaultUserFlow = defaultUserFlow
    val completeGraphShape = Try {
      loadUserGraph(element, builtGraphShape)
    } match {
      case Success(res) => res match {
        case Some(res) =>
          debug(s"Successfully loaded custom developer code for $element")
          res
        case None =>
          debug(s"No custom graph for $element, use the default implementation")
          defaultLoadGraph(element)
      }
      case Failure(err) =>
        error(s"Problem while executing developer code to load a custom graph for $element: $err")
        // Developer-code failures are logged and rethrown unchanged. Errors thrown later by
        // defaultLoadGraph are outside this Try and propagate directly.
        throw err // Catch it where necessary
    }

    // Now we check if we have to complete the graph shape to match what is expected
    val graphShapeWithPrefix = completeInlet(completeGraphShape, element)
    val graphShapeWithPrefixAndSuffix = completeOutlet(graphShapeWithPrefix, element)
    graphShapeWithPrefixAndSuffix
  }

  /**
    * The amount of inlets needs to match EXACTLY the amount of incoming connexion.
    */
  protected def completeInlet(rawGraphShapeWrapper: GraphShapeWrapper, element: WFElement): GraphShapeWrapper = {
    // Elements with no incoming connection keep their shape as is. Example: 2 incoming and 4 user
    // inlets gives Merge(2) -> Broadcast(4), so every message reaches all 4 inlets.
    if(element.incoming.size != rawGraphShapeWrapper.inlets.size && element.incoming.nonEmpty) {
      debug(s"The element $element expects ${element.incoming.size} incoming flows, but its Graph[Shape] only handle ${rawGraphShapeWrapper.inlets.size} flows, we fix that.")
      val graph = GraphDSL.create() {
        implicit builder =>
          import GraphDSL.Implicits._
          val A = builder.add(Merge[Message](element.incoming.size))
          val B = builder.add(Broadcast[Message](rawGraphShapeWrapper.inlets.size))
          val C = builder.add(rawGraphShapeWrapper.graph)

          A ~> B
          for (outletNumber <- B.outlets.indices) {
            // The broadcast is sized to C's inlet count, so index i on B always has a matching
            // inlet i on C.
            B.outlets(outletNumber).as[Message] ~> C.inlets(outletNumber).as[Message]
          }
          // Exposing the merge inlets makes the inlet count equal element.incoming.size.
          new AmorphousShape(A.inlets, C.outlets)
      }

      // We need to return a GraphShapeWrapper...
      GraphShapeWrapper(graph)
    } else {
      rawGraphShapeWrapper
    }
  }

  /**
    * The amount of outlets needs to match EXACTLY the amount of outgoing connexion.
    */
  protected def completeOutlet(rawGraphShapeWrapper: GraphShapeWrapper, element: WFElement)(implicit context: ActorContext): GraphShapeWrapper = {
    // Elements with no outgoing connection keep their shape. Example: 3 user outlets and 2
    // outgoing gives Merge(3) -> Broadcast(2), so each message from any outlet goes to both
    // connections.
    if(element.outgoing.size != rawGraphShapeWrapper.outlets.size && element.outgoing.nonEmpty) {
      debug(s"The element $element expects ${element.outgoing.size} outgoing flows, but its Graph[Shape] only handle ${rawGraphShapeWrapper.outlets.size} flows, we fix that.")
      val graph = GraphDSL.create() {
        implicit builder =>
          import GraphDSL.Implicits._
          val A = builder.add(rawGraphShapeWrapper.graph)
          val B = builder.add(Merge[Message](A.outlets.size))
          val C = builder.add(Broadcast[Message](element.outgoing.size))

          for(outletNumber <- A.outlets.indices) {
            A.outlets(outletNumber).as[Message] ~> B.inlets(outletNumber)
          }

          B ~> C
          // A.inlets are the inlets of the wrapped graph, which completeInlet may already have
          // replaced.
          new AmorphousShape(A.inlets, C.outlets)
      }

      GraphShapeWrapper(graph)
    } else {
      rawGraphShapeWrapper
    }
  }

  protected def defaultLoadGraph(element: WFElement)(implicit context: ActorContext): GraphShapeWrapper = {
    val graph = GraphDSL.create() {
      implicit builder =>
        // The implicit allows us to use the ~> operator
        import GraphDSL.Implicits._

        // TODO: Start and end event should be handled on a different way
        if(WFElement.END_EVENT == element.tpe) {
          // Sink.ignore has no outlets, so an end event yields a shape with zero outlets and
          // discards whatever the default flow emits.
          val userFlow = builder.add(_defaultUserFlow)
          val B = builder.add(Sink.ignore)

          userFlow ~> B
          new AmorphousShape(userFlow.inlets, B.outlets)
        } else if(WFElement.PARALLEL_GATEWAY == element.tpe) {
          // Sized from the element's own connection counts, so completeInlet and completeOutlet
          // find matching counts and leave this graph as is.
          val A = builder.add(Merge[Message](element.incoming.length))
          val B = builder.add(Broadcast[Message](element.outgoing.length))
          val userFlow = builder.add(_defaultUserFlow)

          // We add a merge, the defaultUserFlow and a broadcast
          A ~> userFlow ~> B
          new AmorphousShape(A.inlets, B.outlets)
        } else if(WFElement.EXCLUSIVE_GATEWAY == element.tpe) { // Exclusive gateway
          // TODO: This requires additional information about the connexion between the steps. It is therefore not possible by default
          throw new Exception("To use the exclusive gateway you need to implement it.")
        } else if(WFElement.SEQUENCE_FLOW == element.tpe) {
          // TODO: For the moment, just a placeholder in the workflow, we simply pass the defaultUserFlow
          val userFlow = builder.add(_defaultUserFlow)
          // One inlet and one outlet. With several connections, completeInlet and completeOutlet
          // add the merge and broadcast.
          new AmorphousShape(userFlow.inlets, userFlow.outlets)
        } else {
          error(s"Unknown default element '${element.tpe}' in the graph: $element")
          // Thrown while the graph is built, so the error leaves load directly.
          throw new Exception(s"The $element is not implemented on the library level, but it should be done on the developer level. You probably forgot to create the appropriate PipelineStepService.")
        }
    }

    GraphShapeWrapper(graph)
  }

  /**
    * Try to see if we have a graph provided by the developer. It returns an option in case there is no custom graph.
    * In that case, we will load a default graph from this file.
    */
  protected def loadUserGraph(element: WFElement, builtGraph: BuiltGraphShape)(implicit context: ActorContext): Option[GraphShapeWrapper] = {
    implicit val ec = context.dispatcher
    builtGraph.graphShapeWrapper match {
      case Some(graph) =>
        info(s"The element $element decided to create a sub-graph")

        // The prefix is added first and the suffix wraps the prefixed graph, so the default flow
        // ends up on the outermost inlets and outlets.
        val graphWithPrefix = addFlowBeforeUserGraph(builtGraph, graph, element)
        val graphWithPrefixAndSuffix = addFlowAfterUserGraph(builtGraph, graphWithPrefix, element)

        if(!builtGraph.defaultFlowBefore && !builtGraph.defaultFlowAfter) {
          warn(s"The element $element decided that it does not want us to add the default flow before/after its sub-graph, be careful...")
        }
        Option(graphWithPrefixAndSuffix)
      case None =>
        info(s"The element $element decided to not give any specific sub-graph, we simply use the default flow (if asked)")
        if(!builtGraph.defaultFlowBefore && !builtGraph.defaultFlowAfter) {
          warn(s"The element $element decided that it does not want us to add the default flow while not giving any sub-graph, be careful...")
          // None makes load fall back to defaultLoadGraph for this element.
          None
        } else {
          if(builtGraph.defaultFlowBefore && builtGraph.defaultFlowAfter) {
            warn(s"The element $element decided to add twice the default flow while not giving any sub-graph, be careful...")
            val gFlow = GraphDSL.create() { implicit builder =>
              import GraphDSL.Implicits._
              // Just the default user flow for this case (normally, we should not use this case)
              val defaultUserFlow1 = builder.add(_defaultUserFlow)
              // Each builder.add materialises its own copy of the same flow blueprint, so the two
              // copies run one after the other.
              val defaultUserFlow2 = builder.add(_defaultUserFlow)
              defaultUserFlow1 ~> defaultUserFlow2
              new AmorphousShape(defaultUserFlow1.inlets, defaultUserFlow2.outlets)
            }
            Option(GraphShapeWrapper(gFlow))
          } else {
            // Just the default user flow for this case
            val gFlow = GraphDSL.create() { implicit builder =>
              val defaultUserFlow = builder.add(_defaultUserFlow)
              new AmorphousShape(defaultUserFlow.inlets, defaultUserFlow.outlets)
            }

            Option(GraphShapeWrapper(gFlow))
          }
        }
    }
  }

  /**
    * Add the defaultFlowBefore if necessary, by iterating over the inlets of GraphShapeWrapper
    */
  protected def addFlowBeforeUserGraph(builtGraph: BuiltGraphShape, graph: GraphShapeWrapper, element: WFElement): GraphShapeWrapper = {
    // One copy of the default flow is placed in front of every inlet. Example: 3 inlets gives 3
    // independent copies and 3 exposed inlets.
    val graphWithPrefix = if(builtGraph.defaultFlowBefore) {
      info(s"The element $element wants us to add the default flow before its sub-graph")
      // We need to add the defaultUserFlow before the user flow.
      if(graph.inlets.size > 1) {
        warn(s"We need to add ${graph.inlets.size} times the same flow before the developer element $element. Are you sure this is normal?")
      } else if (graph.inlets.isEmpty) {
        // Without an inlet there is nowhere to attach the prefix, so building stops here.
        throw new Exception(s"Received a BuiltGraphShape asking to put the defaultFlow before it, but it has no inlet!")
      }
      val gPrefix = GraphDSL.create() { implicit builder =>
        import GraphDSL.Implicits._

        val customUserFlow = builder.add(graph.graph)
        val allFlows = ListBuffer[Shape]()

        for(inletNumber <- customUserFlow.inlets.indices) {
          // The default flow does not need to know with which number it is related, it will simply provide on outlet and ask an inlet
          val defaultUserFlow = builder.add(_defaultUserFlow)
          // The wrapper's inlets are not typed as Message, so the cast is needed for ~> to
          // compile.
          defaultUserFlow ~> customUserFlow.inlets(inletNumber).as[Message]
          allFlows.append(defaultUserFlow)
        }
        // Copies are appended in inlet-index order, so exposed inlet i feeds user inlet i.
        val allInlets = immutable.Seq(allFlows: _*).map(_.inlets(0))
        new AmorphousShape(allInlets, customUserFlow.outlets)
      }

      GraphShapeWrapper(gPrefix)
    } else {
      graph
    }

    graphWithPrefix
  }

  /**
    * Add the defaultFlowAfter if necessary, by iterating over the outlets of GraphShapeWrapper
    */
  protected def addFlowAfterUserGraph(builtGraph: BuiltGraphShape, graph: GraphShapeWrapper, element: WFElement): GraphShapeWrapper = {
    // One copy of the default flow is placed after every outlet. Example: 2 outlets gives 2 copies
    // and 2 exposed outlets.
    val graphWithSuffix = if(builtGraph.defaultFlowAfter) {
      info(s"The element $element wants us to add the default flow after its sub-graph")
      // We need to add the defaultUserFlow after the user flow.
      if(graph.outlets.size > 1) {
        warn(s"We need to add ${graph.outlets.size} times the same flow after the developer element $element. Are you sure this is normal?")
      } else if (graph.outlets.isEmpty) {
        // Without an outlet there is nowhere to attach the suffix, so building stops here.
        throw new Exception(s"Received a BuiltGraphShape asking to put the defaultFlow after it, but it has no outlet!")
      }
      val gComplete = GraphDSL.create() { implicit builder =>
        import GraphDSL.Implicits._
        val customUserFlow = builder.add(graph.graph)
        val allFlows = ListBuffer[Shape]()

        for(outletNumber <- customUserFlow.outlets.indices) {
          // The default flow does not need to know with which number it is related, it will simply provide on outlet and ask an inlet
          val defaultUserFlow = builder.add(_defaultUserFlow)
          customUserFlow.outlets(outletNumber).as[Message] ~> defaultUserFlow.inlets(0).as[Message]
          allFlows.append(defaultUserFlow)
        }
        // Order follows the user outlets, so exposed outlet i carries what user outlet i produced.
        val allOutlets = immutable.Seq(allFlows: _*).map(_.outlets(0).as[Message])
        new AmorphousShape(customUserFlow.inlets, allOutlets)
      }

      GraphShapeWrapper(gComplete)
    } else {
      graph
    }

    graphWithSuffix
  }
}
