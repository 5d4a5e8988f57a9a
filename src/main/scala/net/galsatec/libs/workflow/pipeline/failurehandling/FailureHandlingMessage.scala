package net.galsatec.libs.workflow.pipeline.failurehandling

import net.galsatec.libs.workflow.pipeline.step.PipelineStepMessage

/**
  * A message whose processing failed: the initial message, and the error that made it fail. It is sent down the
  * failure handling branch of the workflow.
  */
@SerialVersionUID(0L)
class FailureHandlingMessage(val initialMessage: PipelineStepMessage, val reason: Option[String], val exception: Option[Throwable])
  extends PipelineStepMessage(initialMessage.message) {
  override def toString: String = s"FailureHandlingMessage:${initialMessage.message} (${reason.getOrElse("no reason")})"
}

object FailureHandlingMessage {
  /**
    * Without a reason, the exception describes the failure.
    */
  def from(message: PipelineStepMessage, reason: Option[String], exception: Option[Throwable]): FailureHandlingMessage = {
    new FailureHandlingMessage(message, reason.orElse(exception.map(_.toString)), exception)
  }
}
