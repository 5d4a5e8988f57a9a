package net.galsatec.libs.workflow.core.pipelineinstance.workflow

import akka.stream.Inlet

/**
  * Inlets are on the top of the graph
  * We use a wrapper as we also need to add some indication on the fact that the inlet is used or not
  */
@SerialVersionUID(0L)
case class InletWrapper(inlet: Inlet[_], port: Int, var used: Boolean = false)
