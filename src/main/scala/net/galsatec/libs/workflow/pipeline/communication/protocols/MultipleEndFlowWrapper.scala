/*
 * Indexes end flow wrappers by outlet number; an index outside the sequence makes Seq.apply throw.
 */
package net.galsatec.libs.workflow.pipeline.communication.protocols

import net.galsatec.libs.workflow.utils.NotSerializable

/**
  * Holds one EndFlowWrapper per outlet.
  */
case class MultipleEndFlowWrapper(endFlowWrappers: Seq[EndFlowWrapper]) extends NotSerializable{
  def getEndflowWrapper(outlet: Int): EndFlowWrapper = {
    endFlowWrappers(outlet)
  }
}
