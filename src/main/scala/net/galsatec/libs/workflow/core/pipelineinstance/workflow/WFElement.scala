package net.galsatec.libs.workflow.core.pipelineinstance.workflow

import net.galsatec.libs.workflow.utils.NotSerializable

object WFElement {

  // We gather all possible value for tpe in the companion object
  val START_EVENT = "startEvent"
  /**
   * Callers compare tpe against these values, so a changed string would stop matching existing
   * elements.
   */
  val END_EVENT = "endEvent"
  val PARALLEL_GATEWAY = "parallelGateway"
  val INCLUSIVE_GATEWAY = "inclusiveGateway"
  val EXCLUSIVE_GATEWAY = "exclusiveGateway"
  val TASK = "task"
  val SEQUENCE_FLOW = "sequenceFlow"
}

/**
  * Base object to represents blocks & links.
  * We use a subclass for WFBlock & WFLink to avoid defining the incoming / outgoing on each of the WFElement
  */
trait WFElement extends NotSerializable {
  val id: String
  val name: Option[String] // Might not be set for the EndEvent by example
  val tpe: String // See companion object for exhaustive list of types
  val metadata: Map[String, String] // Contains all specific argument of the given WFElement. For a task, it can contain "actor-class", "actor-name", etc. (except the ones defined above)
  val forFailureHandling: Boolean // Indicate that the given element has been added for failure handling purpose only

  // We search the incoming elements, one sequenceFlow will be considered as one incoming.
  def incoming : List[WFElement]
  // We search the outgoing elements, this will then give us the topology
  def outgoing : List[WFElement]

  /**
    * The raw element name is the name of the actor either specified or automatically generated (for Exclusive/Inclusive gateways)
    * For building the real graph, we thus only need to use this one instead of distinguishing the ActorName and the GeneratedName
    */
  def rawElementName: Option[String] = {
    // An explicit actor name wins over name. An empty actor name yields None and does not fall
    // back to name.
    metadata.get(WFElementMetadata.ACTOR_NAME) match {
      case Some(actorName) =>
        // When using the API, we might set the ACTOR_NAME to "" but it's the same as being None
        if(actorName.isEmpty) {
          None
        } else {
          Some(actorName)
        }
      case None =>
        name
    }
  }

  override def toString: String = {
    // Only the counts are printed, because printing the neighbours would recurse through the
    // linked graph.
    s"WFElement: $id (${this.name.getOrElse("no name")}) (ports: ${this.incoming.size} -> ${this.outgoing.size})"
  }
}
