/*
 * Workflow node whose incoming and outgoing lists get reassigned as links are wired.
 */
package net.galsatec.libs.workflow.core.pipelineinstance.workflow

case class WFBlock(id: String, name: Option[String], metadata: Map[String, String], tpe: String, var incoming: List[WFElement], var outgoing: List[WFElement], forFailureHandling: Boolean = false) extends WFElement {
  /**
   * The hash skips incoming and outgoing, so it stays fixed when they change.
   */
  override def hashCode(): Int = {
    s"WFBlock:${this.id}:${this.name}:${this.tpe}:${this.metadata}".hashCode
  }
}
