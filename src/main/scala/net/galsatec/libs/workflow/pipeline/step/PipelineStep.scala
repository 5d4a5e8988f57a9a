package net.galsatec.libs.workflow.pipeline.step

import net.galsatec.libs.workflow.core.EngineInternalMessage
import net.galsatec.libs.workflow.pipeline.failurehandling.FailureHandlingMessage
import play.api.libs.json.{JsObject, Json}

/**
  * Any pipeline step must inherit from this class
  */
trait PipelineStep {
  val TYPE: String = "Unknown"
  val IMPORTANT_STEP: Boolean = false
  val DEFAULT_STEP_NAME: String = "Unknown"
}

/**
  * Each step must serialize and deserialize its own messages. This way we avoid every step to have the same message
  * format. Default implementation is using Json format with a string.
  */
trait MessageSerializerApi {
  /**
   * Uses toString, so a message only survives a round trip through deserialize if its toString is
   * a JSON object.
   */
  def serialize(message: Any): String = message.toString
  /**
   * Throws if the text is not valid JSON or is JSON but not an object, such as an array or a
   * number.
   */
  def deserialize(message: String): Any = Json.parse(message).as[JsObject]
}

/**
  * A Json serializer/deserializer which could be inherited if the user want a custom process
  */
class DefaultMessageSerializer extends MessageSerializerApi

/**
  * Wrapper to be used if the source/pipelinestep/sink want to exchange messages (else they will most likely serialize/deserialize
  * the messages each time)
  *
  */
@SerialVersionUID(0L)
class PipelineStepMessage(val message: Any) extends EngineInternalMessage {
  /**
   * The prefix marks wrapped messages in logs; the inner message is rendered with its own
   * toString.
   */
  override def toString: String = "PipelineStepMessage:" + message
}

/**
  * Wrap the PipelineStepMessage with additional information required between the pipelines to avoid losing information
  * Should never be used outside of the Pipeline context.
  *
  * @param originalMessage : Message received
  * @param failure : Information regarding a failure, if any.
  */
@SerialVersionUID(0L)
case class PipelineStepMessageWrapper(originalMessage: PipelineStepMessage, failure: Option[FailureHandlingMessage]) extends EngineInternalMessage
