package net.galsatec.libs.workflow.core.pipelineinstance.workflow

import akka.stream.Outlet

/**
  * Outlets are on the bottom of the graph
  * We use a wrapper as we also need to add some indication on the fact that the outlet is used or not
  */
@SerialVersionUID(0L)
case class OutletWrapper(outlet: Outlet[_], port: Int, var used: Boolean = false)
