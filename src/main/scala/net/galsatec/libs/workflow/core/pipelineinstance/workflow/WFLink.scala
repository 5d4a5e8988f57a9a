/*
 * Sequence-flow edge between two blocks, giving its source and target as one-element incoming and
 * outgoing lists.
 */
package net.galsatec.libs.workflow.core.pipelineinstance.workflow

case class WFLink(id: String, name: Option[String], metadata: Map[String, String], var sourceRef: WFBlock, var targetRef: WFBlock, forFailureHandling: Boolean = false) extends WFElement {
  override val tpe: String = WFElement.SEQUENCE_FLOW
  override def incoming: List[WFElement] = List(sourceRef)
  override def outgoing: List[WFElement] = List(targetRef)

  /**
   * The hash skips sourceRef and targetRef, which may be set after construction.
   */
  override def hashCode(): Int = {
    s"WFLink:${this.id}:${this.name}:${this.metadata}".hashCode
  }
}
