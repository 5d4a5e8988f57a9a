package net.galsatec.libs.workflow.core.pipelineinstance.workflow

import akka.NotUsed
import akka.stream.{Graph, Shape}

import scala.collection.mutable.ListBuffer

/**
  * In case of gateway we merge it into a Graph[Shape] element. We must thus keep track of the containing ports
  * if we want to use it as shape later on.
  */
@SerialVersionUID(0L)
case class GraphShapeWrapper(graph: Graph[Shape, NotUsed]) {
  /**
   * Port is the position in the shape's inlet or outlet list, starting at 0. Every port starts
   * unused.
   */
  var inlets: ListBuffer[InletWrapper] = graph.shape.inlets.zipWithIndex.map(elem => InletWrapper(elem._1, elem._2)).to[ListBuffer]
  var outlets: ListBuffer[OutletWrapper] = graph.shape.outlets.zipWithIndex.map(elem => OutletWrapper(elem._1, elem._2)).to[ListBuffer]
}
