/*
 * Indexes source wrappers by inlet number; an index outside the sequence makes Seq.apply throw.
 */
package net.galsatec.libs.workflow.pipeline.communication.protocols

import net.galsatec.libs.workflow.utils.NotSerializable

/**
  * Holds one SourceWrapper per inlet.
  */
case class MultipleSourceWrapper(sourceWrappers: Seq[SourceWrapper]) extends NotSerializable{
  def getSourceWrapper(inlet: Int): SourceWrapper = {
    sourceWrappers(inlet)
  }
}
