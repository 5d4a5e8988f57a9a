/*
 * Declares the workflow library's exception types, each just keeping its text in a message field,
 * and a mixin that makes Java serialization of any class using it throw NotSerializableException.
 */
package net.galsatec.libs.workflow.utils

import java.io.{NotSerializableException, ObjectInputStream, ObjectOutputStream}

class UnknownPipelineStep(val message: String) extends Exception(message)
class FailedDatabaseOperation(val message: String) extends Exception(message)
class MissingStepActor(val message: String) extends Exception(message)
class MissingComActor(val message: String) extends Exception(message)
class MissingStepConfiguration(val message: String) extends Exception(message)
class InvalidStepConfiguration(val message: String) extends Exception(message)
class ComActorTypeIsUnknown(val message: String) extends Exception(message)
class ComActorIsNotSource(val message: String) extends Exception(message)
class ComActorIsNotSink(val message: String) extends Exception(message)
class TooManySourceComActor(val message: String) extends Exception(message)
class NoSourceComActor(val message: String) extends Exception(message)
class NoEndFlowComActor(val message: String) extends Exception(message)

/**
  * Mixin that makes any Java serialization attempt of the class fail.
  */
trait NotSerializable extends Serializable {
  /**
   * Java serialization finds these hooks by their exact private signatures through reflection, so
   * renaming them or changing their visibility would let default serialization run instead of
   * failing.
   */
  @throws(classOf[NotSerializableException])
  private def writeObject(out: ObjectOutputStream): Unit = {
    throw new NotSerializableException()
  }

  @throws(classOf[NotSerializableException])
  private def readObject(in: ObjectInputStream): Unit = {
    throw new NotSerializableException()
  }

  @throws(classOf[NotSerializableException])
  private def readObjectNoData(): Unit = {
    throw new NotSerializableException()
  }
}
