package net.galsatec.libs.workflow.pipeline.graph

import akka.stream.AmorphousShape
import akka.stream.scaladsl.{Broadcast, Flow, GraphDSL, Merge, Sink}
import com.google.inject.ImplementedBy
import net.galsatec.libs.cluster.utils.Logging
import net.galsatec.libs.workflow.core.configuration.Step
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.{GraphShapeWrapper, WFElement}

import scala.concurrent.ExecutionContext

/**
  * By default the DefaultUserElementLoader is used. If you want to change its behavior, you should fill this class.
  * This class will handle the default elements of the graph: end event, parallel gateway and sequence flow.
  */
@ImplementedBy(classOf[DefaultUserElementLoader])
trait UserElementLoaderApi extends Logging {
  /**
    * To override this method, you need deep understanding of Akka Streams, otherwise it won't
    * be possible to properly use the constructed graph.
    *
    * Any element which is not a default element of the library makes this method throw an exception.
    * **/
  @throws[Exception]("If the graph cannot be loaded, we are throwing an exception to log the element which failed to cluster")
  def loadGraph(step: Step)(implicit ec: ExecutionContext): GraphShapeWrapper = {
    import akka.stream.scaladsl.GraphDSL.Implicits._

    // An exception thrown inside the builder leaves GraphDSL.create, so loadGraph throws and never
    // returns a wrapper.
    val graph = GraphDSL.create() { implicit builder =>
      step.element.tpe match {
        case WFElement.END_EVENT =>
          val a = builder.add(Sink.ignore)
          AmorphousShape(a.inlets, a.outlets)

        case WFElement.PARALLEL_GATEWAY =>
          debug(s"Construct parallel gateway for ${step.element.id}, from ${step.element.incoming.length} inlets to ${step.element.outgoing.length} outlets")
          // Merge and Broadcast reject a port count of zero, so a gateway with no incoming or no
          // outgoing flow fails here.
          val a = builder.add(Merge[Any](step.element.incoming.length))
          val b = builder.add(Broadcast[Any](step.element.outgoing.length))
          a ~> b
          // The merge-to-broadcast link stays internal. With 2 incoming and 3 outgoing flows, the
          // shape exposes 2 inlets and 3 outlets.
          AmorphousShape(a.inlets, b.outlets)

        case WFElement.INCLUSIVE_GATEWAY =>
          throw new Exception("To use the exclusive gateway you need to implement it.")

        case WFElement.SEQUENCE_FLOW =>
          // Messages are simply passed through
          val userFlow = builder.add(Flow[Any])
          AmorphousShape(userFlow.inlets, userFlow.outlets)

        case s =>
          // The element is logged before throwing, so the failing step can be found in the logs.
          error(s"Unknown default element '$s' in the graph: ${step.element}")
          throw new Exception(s"The ${step.element.tpe} is not implemented on the library level, but it " +
            s"should be done on the developer level. You probably forgot to create the appropriate PipelineStepService.")
      }
    }

    GraphShapeWrapper(graph)
  }
}
