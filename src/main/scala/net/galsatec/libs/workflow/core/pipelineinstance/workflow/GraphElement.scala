package net.galsatec.libs.workflow.core.pipelineinstance.workflow

import akka.stream.Shape

/**
  * Stores the first and last elements of a built subgraph.
  */
case class GraphElement(input: Shape, output: Shape)
