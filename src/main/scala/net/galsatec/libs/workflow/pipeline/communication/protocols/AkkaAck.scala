/*
 * Declares an empty serializable message type; every instance carries no data and compares equal.
 */
package net.galsatec.libs.workflow.pipeline.communication.protocols

/**
 * A fixed serial version id keeps the serialized form stable between builds.
 */
@SerialVersionUID(0L)
case class AkkaAck() {}
