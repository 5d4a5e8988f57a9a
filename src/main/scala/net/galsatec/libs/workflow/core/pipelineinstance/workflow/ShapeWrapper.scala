package net.galsatec.libs.workflow.core.pipelineinstance.workflow

import akka.stream.Shape

import scala.collection.mutable.ListBuffer

/**
  * Keeps the inlets & outlets of a shape along with their usage.
  * Note: This wrapper is for Shape only!
  */
case class ShapeWrapper(shape: Shape, wfElement: WFElement) {
  /**
   * Ports are numbered by their position in shape.inlets and shape.outlets. All ports begin marked
   * unused.
   */
  var inlets: ListBuffer[InletWrapper] = shape.inlets.zipWithIndex.map(elem => InletWrapper(elem._1, elem._2)).to[ListBuffer]
  var outlets: ListBuffer[OutletWrapper] = shape.outlets.zipWithIndex.map(elem => OutletWrapper(elem._1, elem._2)).to[ListBuffer]
}
