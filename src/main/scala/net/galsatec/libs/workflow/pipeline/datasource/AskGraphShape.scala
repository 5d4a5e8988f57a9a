/*
 * A field-less case class whose instances all compare equal, so any one can act as a marker value.
 */
package net.galsatec.libs.workflow.pipeline.datasource

/**
 * A fixed serial version ID lets serialized instances still read back after recompiling.
 */
@SerialVersionUID(0l)
case class AskGraphShape()
