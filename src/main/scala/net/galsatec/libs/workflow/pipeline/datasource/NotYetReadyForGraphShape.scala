/*
 * Another empty case class whose instances all compare equal, so it can be matched as a marker
 * value.
 */
package net.galsatec.libs.workflow.pipeline.datasource

/**
 * Pinning the version ID keeps Java serialization from rejecting older serialized copies.
 */
@SerialVersionUID(0l)
case class NotYetReadyForGraphShape()
