package net.galsatec.libs.workflow.core.pipelineinstance.workflow

import java.io.InputStream

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.{Element, Node, NodeList}

import scala.collection.mutable.ListBuffer

/**
  * Reads a BPMN 2.0 diagram. Each child element with an id of a process becomes a WFBlock of the same type, except
  * the sequence flows which become WFLinks between the blocks they reference. The metadata of an element are the
  * name/value pairs found in its extensionElements. The stream is read on construction.
  */
class BPMNReader(inputStream: InputStream) {
  val wfDiagram: WFDiagram = {
    val factory = DocumentBuilderFactory.newInstance()
    factory.setNamespaceAware(true)
    val document = factory.newDocumentBuilder().parse(inputStream)

    val startEvents = elements(document.getElementsByTagNameNS("*", "process")).flatMap { process =>
      val children = elements(process.getChildNodes).filter(_.hasAttribute("id"))
      val blocks = children.filter(_.getLocalName != WFElement.SEQUENCE_FLOW)
        .map(e => e.getAttribute("id") -> WFBlock(e.getAttribute("id"), name(e), metadata(e), e.getLocalName, List.empty, List.empty))
        .toMap

      children.filter(_.getLocalName == WFElement.SEQUENCE_FLOW).foreach { e =>
        val link = WFLink(e.getAttribute("id"), name(e), metadata(e), blocks(e.getAttribute("sourceRef")), blocks(e.getAttribute("targetRef")))
        link.sourceRef.outgoing = link.sourceRef.outgoing :+ link
        link.targetRef.incoming = link.targetRef.incoming :+ link
      }

      children.flatMap(e => blocks.get(e.getAttribute("id"))).filter(_.tpe == WFElement.START_EVENT)
    }

    WFDiagram(startEvents)
  }

  private def elements(nodes: NodeList): List[Element] = {
    val result = ListBuffer[Element]()
    for (i <- 0 until nodes.getLength if nodes.item(i).getNodeType == Node.ELEMENT_NODE) {
      result += nodes.item(i).asInstanceOf[Element]
    }
    result.toList
  }

  private def name(element: Element): Option[String] = Option(element.getAttribute("name")).filter(_.nonEmpty)

  private def metadata(element: Element): Map[String, String] = {
    elements(element.getChildNodes).filter(_.getLocalName == "extensionElements")
      .flatMap(extensions => elements(extensions.getElementsByTagNameNS("*", "*")))
      .filter(e => e.hasAttribute("name") && e.hasAttribute("value"))
      .map(e => e.getAttribute("name") -> e.getAttribute("value"))
      .toMap
  }
}
