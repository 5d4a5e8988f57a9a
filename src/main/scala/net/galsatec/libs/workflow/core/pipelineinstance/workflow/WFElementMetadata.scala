/*
 * Key names for workflow element metadata maps; actor-name selects an element's raw name.
 */
package net.galsatec.libs.workflow.core.pipelineinstance.workflow

object WFElementMetadata {
  val ACTOR_NAME = "actor-name"
  val BALANCER_TYPE = "balancer-type"

  // Gateways
  val INCLUSIVE_GATEWAY_VALUE = "inclusive-gateway-value"
}
