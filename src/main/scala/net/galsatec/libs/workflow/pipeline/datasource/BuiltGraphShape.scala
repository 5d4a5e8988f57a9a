package net.galsatec.libs.workflow.pipeline.datasource

import net.galsatec.libs.workflow.core.pipelineinstance.workflow.GraphShapeWrapper
import net.galsatec.libs.workflow.utils.NotSerializable

/**
  * Result of trying to build a GraphShape, together with the default (source/flow/sink) building method to use
  * (before/after).
  *
  * @param graphShapeWrapper
  */
case class BuiltGraphShape(graphShapeWrapper: Option[GraphShapeWrapper], defaultFlowBefore: Boolean = false, defaultFlowAfter: Boolean = true) extends NotSerializable

/**
 * Fallback result with no graph shape, using the default flow after but not before.
 */
object BuiltGraphShape {
  val default = BuiltGraphShape(None)
}
