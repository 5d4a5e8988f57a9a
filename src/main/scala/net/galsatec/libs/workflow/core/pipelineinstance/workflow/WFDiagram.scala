package net.galsatec.libs.workflow.core.pipelineinstance.workflow

import com.typesafe.config.ConfigValue
import net.galsatec.libs.cluster.utils.Logging

import scala.collection.mutable.ListBuffer
import scala.util.Try
import scala.collection.JavaConverters._

/**
  * This class represents a parsed diagram, in a way that we can use it to generate the graph.
  */
object WFDiagram extends Logging {

  /**
    * We must add all generic actors used for failure handling here.
    */
  def addFailureHandling(diagram: WFDiagram, pipelineConfig: com.typesafe.config.Config): WFDiagram = {
    // A missing or non-object section falls back to an empty map, so the failure elements then
    // carry no metadata and no actor name.
    val failureFlowConfig = Try(pipelineConfig.getObject("failure-handling.sequence-flow").asScala.toMap).getOrElse(Map.empty)
    val failureEndConfig = Try(pipelineConfig.getObject("failure-handling.end-event").asScala.toMap).getOrElse(Map.empty)

    val failureFlowMetadata = loadConfigToMetadata(failureFlowConfig)
    val failureEndMetadata = loadConfigToMetadata(failureEndConfig)

    // A single end event is shared: every failure flow added below targets it and is appended to
    // its incoming list.
    val failureEnd = WFBlock("failure-handling.end-event", failureEndMetadata.get(WFElementMetadata.ACTOR_NAME), failureEndMetadata, WFElement.END_EVENT, List.empty, List.empty, true)

    // Simple increment used to avoid duplicates
    var i: Int = 0
    // Add a failure handling subgraph to the given task.
    def addFailureSubGraph(element: WFElement): WFLink = {
      // The counter suffix keeps ids distinct, e.g. "failure-handling.sequence-flow.0", then ".1".
      // Both refs stay null until the block case sets them.
      val failureFlow = WFLink("failure-handling.sequence-flow."+i, failureFlowMetadata.get(WFElementMetadata.ACTOR_NAME), failureFlowMetadata, null, null, true)
      element match {
        case t : WFBlock =>
          // Add the sequence flow first
          failureFlow.sourceRef = t
          failureFlow.targetRef = failureEnd
          // Blocks are mutated in place. The element list being iterated was already computed, so
          // new flows are never revisited.
          t.outgoing = t.outgoing :+ failureFlow
          i += 1

          failureEnd.incoming = failureEnd.incoming :+ failureFlow
          failureFlow
        case l : WFLink =>
          throw new Exception("There is no reason to add failure handling in a WFLink.")
        case _ =>
          throw new Exception("Trying to connect an element which is not a WFBlock, nor a WFLink...")
      }
    }

    // Add the subgraph to all relevant tasks/gateways (anything except the end & the sequenceFlow)
    diagram.allWorkflowElements.filter(x => x.name.isDefined)
      .filter(elem => elem.tpe != WFElement.END_EVENT && elem.tpe != WFElement.SEQUENCE_FLOW)
      .foreach(addFailureSubGraph)

    // A new instance is needed because its lazy allWorkflowElements is computed afresh and
    // includes the failure flows and end event.
    WFDiagram(diagram.startEvents)
  }

  /**
    * Converts configuration values to metadata strings. The "__" in the name of parameters is turned into ":".
    */
  private def loadConfigToMetadata(config: Map[String, ConfigValue]): Map[String, String] = {
    // For example, the key "actor__name" becomes "actor:name". Values are unwrapped and turned
    // into text.
    config.map(att => att._1.replace("__", ":") -> att._2.unwrapped().toString)
  }

}

case class WFDiagram(startEvents: List[WFBlock]) {

  /**
    * Look for all the WFElement found, it can be useful in different situations. To search them, simply use
    * the startElement and check "outgoing" recursively.
    * This must only be evaluated once all outgoing & incoming have been set correctly.
    */
  lazy val allWorkflowElements: List[WFElement] = {
    // We will propagate the changes by using the start events
    val elements = ListBuffer[WFElement]()
    elements ++= this.startEvents

    var i = 0
    // The buffer grows inside the loop, so size is re-read on each pass. This gives a
    // breadth-first walk from the start events.
    while(i < elements.size) {
      // Add all "outgoing" elements of the current i-th element if they are not already in it
      val element = elements(i)
      // In the case of a gateway, we might reach the same gateway, we must avoid loops
      val outgoingToAdd = element.outgoing.filter{elem => !elements.contains(elem)}
      // The contains check uses a linear scan, making the walk quadratic in the number of
      // elements.
      elements ++= outgoingToAdd
      i += 1
    }

    elements.toList
  }
}
