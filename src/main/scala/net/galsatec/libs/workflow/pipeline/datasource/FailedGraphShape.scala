package net.galsatec.libs.workflow.pipeline.datasource

/**
  * When we failed to build a graphshape
  * @param message
  */
@SerialVersionUID(0L)
case class FailedGraphShape(message: String)
