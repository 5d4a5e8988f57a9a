package net.galsatec.libs.workflow.core.configuration

import java.io.{ByteArrayInputStream, File, FileInputStream}

import com.google.inject.ImplementedBy
import com.typesafe.config._
import net.galsatec.libs.cluster.balancing.BasicLoadBalancerType
import net.galsatec.libs.cluster.manager.Communication
import net.galsatec.libs.cluster.messages.LoadBalancerType
import net.galsatec.libs.cluster.utils.Logging
import net.galsatec.libs.workflow.core.pipelineinstance.workflow._
import net.galsatec.libs.workflow.pipeline.communication.manager.PipelineComManagerApi
import net.galsatec.libs.workflow.pipeline.communication.protocols.AkkaComService
import net.galsatec.libs.workflow.pipeline.step.AutoStepService
import net.galsatec.libs.workflow.utils.{InvalidStepConfiguration, MissingStepConfiguration, NotSerializable}
import org.apache.commons.io.IOUtils
import play.api.libs.concurrent.Futures

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

case class Step(element: WFElement, name: String, managerLoadBalancerType: LoadBalancerType, workerLoadBalancerType: LoadBalancerType, private val config: Config) extends NotSerializable {
  /**
   * The previousStep argument is not used; the protocol comes only from the step config.
   */
  def communicationProtocolSource(previousStep: Option[Step]): String = config.getString("communication-protocol.source.name")
  def communicationProtocolSink(nextStep: Option[Step]): String = config.getString("communication-protocol.sink.name")
  val communicationProtocolManager: String = Try(config.getString("communication-protocol.manager.name")).toOption.getOrElse(PipelineComManagerApi.NAME)
  /**
   * A missing or non-numeric value falls back to 120000 ms, i.e. two minutes.
   */
  val processingTimeout: Duration = Try(config.getLong("timeout-ms")).getOrElse(120 * 1000l) millis
  val bufferSize: Int = Try(config.getInt("buffer-size")).getOrElse(1)
  val priority: Int = Try(config.getInt("priority")).getOrElse(1)

  // Shortcuts
  def id: String = element.id
  /**
   * With a name like "Comp:Pkg:Actor" this gives "Comp" and packageName gives "Pkg". packageName
   * throws if the name has no ':'.
   */
  def componentName: String = name.split(":")(0)
  def packageName: String = name.split(":")(1)

  // Provide only the elements we are interested in, not all the sequence flows
  def incoming(allSteps: Seq[Step]): Seq[Step] = {
    // With duplicate ids the last step wins. lookup throws NoSuchElementException for a neighbour
    // that is not a step.
    val lookup = allSteps.map(s => s.id -> s).toMap
    element.incoming
      .map(inc => if(inc.tpe == WFElement.SEQUENCE_FLOW){
        // Sequence flows are normally not Steps, so a flow is replaced by the element at its
        // source. head throws if the flow has no incoming element.
        if(lookup.keySet.contains(inc.id)){
          inc
        } else {
          inc.incoming.head // We only keep the "steps", not the links between them
        }
      } else inc)
      .map(e => lookup(e.id))
  }

  def outgoing(allSteps: Seq[Step]): Seq[Step] = {
    val lookup = allSteps.map(s => s.id -> s).toMap
    element.outgoing
      .map(inc => if(inc.tpe == WFElement.SEQUENCE_FLOW){
        // Mirrors incoming: a flow that is not a step is replaced by its target element.
        if(lookup.keySet.contains(inc.id)){
          inc
        } else {
          inc.outgoing.head // We only keep the "steps", not the links between them
        }
      } else inc)
      .map(e => lookup(e.id))
  }

  override def toString: String = s"Step($element, $name, $workerLoadBalancerType)"

}

case class WorkflowInfo(id: String, steps: List[Step], diagram: WFDiagram, private val config: Config) {
  /** Name of the distributor to use to distribute the messages inside PipelineInstance
    */
  val messageDistributor: Option[String] = Try(config.getString("message-distributor")).toOption
}

object WorkflowInfo {
  // Order id for the different actors
  def orderIdForInstance(workflowId: String, workerTypeId: String): String = workerTypeId + "/" + workflowId
  /**
   * Example: "wf", "m1", step id "T1" named "A:B:C" gives "wf/m1/T1-A:B:C".
   */
  def orderIdForStep(workflowId: String, managerId: String, step: Step): String = workflowId + "/" + managerId + "/" + step.id + "-" + step.name
  def orderIdForInputCom(workflowId: String, managerId: String, step: Step, previousStep: Option[Step]): String = {
    val previousStepId = previousStep.map(_.id).getOrElse("none")
    // Example: workflow "wf", manager "m1", no previous step, step "T1" gives
    // "<workerType>/wf/m1/none->T1/input".
    workerTypeIdForInputCom(step, previousStep).get + "/" + workflowId + "/" + managerId + "/" + s"$previousStepId->${step.id}" + "/input"
  }
  def workerTypeIdForInputCom(step: Step, previousStep: Option[Step]): Option[String] = {
    val inputOrderId = step.communicationProtocolSource(previousStep)
    // A name that does not have exactly three segments, including one with four, is treated as
    // short and qualified with the step's component and package.
    if (inputOrderId.split(":").size != 3) {
      Option(Communication.fullActorName(step.componentName, step.packageName, inputOrderId))
    } else {
      Option(inputOrderId)
    }
  }

  def orderIdForOutputCom(workflowId: String, managerId: String, step: Step, nextStep: Option[Step]): String = {
    val nextStepId = nextStep.map(_.id).getOrElse("none")

    workerTypeIdForOutputCom(step, nextStep).get + "/" + workflowId + "/" + managerId + "/" + s"${step.id}->$nextStepId" + "/output"
  }
  def workerTypeIdForOutputCom(step: Step, nextStep: Option[Step]): Option[String] = {
    val outputOrderId = step.communicationProtocolSink(nextStep)
    if (outputOrderId.split(":").size != 3) {
      Option(Communication.fullActorName(step.componentName, step.packageName, outputOrderId))
    } else {
      Option(outputOrderId)
    }
  }

  /**
   * Unlike the input and output ids, this one has no manager id, so it is shared per workflow and
   * step.
   */
  def orderIdForComManager(workflowId: String, step:Step): String = workerTypeIdForComManager(step).get + "/" + workflowId + "/" + step.id + "/manager"
  def workerTypeIdForComManager(step: Step): Option[String] = {
    if (step.communicationProtocolManager.split(":").size != 3) {
      Option(Communication.fullActorName(step.componentName, step.packageName, step.communicationProtocolManager))
    } else {
      Option(step.communicationProtocolManager)
    }
  }
}

/**
  * A workflow api must provide the instances of Workflow. This will be called regularly to check for updates.
  *
  * Side note: if you change the id of the workflow, you change the workflow
  */
@ImplementedBy(value = classOf[DefaultWorkflowConfiguration])
trait WorkflowConfigurationApi extends Logging {
  /**
   * Used by the Future block in pipelines.
   */
  implicit val executionContext : ExecutionContext
  def futures: Futures

  /** Workflow configuration management **/
  // How often do we check the state of the DB?
  def checkConfigurationInterval: Future[scala.concurrent.duration.FiniteDuration]

  // Timeout between two steps
  def timeoutBetweenPipelineSteps: Future[scala.concurrent.duration.FiniteDuration]

  // How often to check the state of a pipeline-instance
  def checkPipelineInstanceState: Future[scala.concurrent.duration.FiniteDuration]

  // How often to check the state of a pipeline-step
  def checkPipelineStepState: Future[scala.concurrent.duration.FiniteDuration]

  // Raw access to the pipelines. It could be taken from any external system (database, rest call, other config file, ...)
  def rawPipelines: Future[Seq[(String, ConfigValue)]]

  /**
    * List of all the enabled workflows.
    *
    * We do not take the raw Config as we want a certain structure to generate the workflow. This should work
    * with a quite simple structure to decrease the probability of errors a the maximum.
    */
  def pipelines: Future[Seq[WorkflowInfo]] = {
    // Ids are 1 to 20 letters, digits, '_', '.' or '-'. The pattern excludes '/' and ':', the
    // separators used in order ids and actor names.
    val validIdName = "^[a-zA-Z0-9_.-]{1,20}$"
    // rawPipelines is itself a Future, so this produces a nested Future that is flattened below. A
    // failure of rawPipelines fails the whole result; a failure in one pipeline only drops that
    // pipeline.
    Future{
      rawPipelines.map(raw => {
        raw.flatMap({case (key, value) => {

          Try {
            // Very simple configuration: the only fields possible for now are the id and the list of actors to use
            val id = key
            if(!id.matches(validIdName)) {
              throw new Exception(s"Invalid pipeline configuration, we receive an id $id, which does not respect the pattern $validIdName")
            }

            // Throws if the value is not a config object. The Try below catches it, so the
            // pipeline is logged and skipped.
            val currentPipeline = value.asInstanceOf[ConfigObject].toConfig
            val enabled = Try(currentPipeline.getBoolean("enabled")).getOrElse(true)
            val quantity = Try(currentPipeline.getInt("pipeline-instance.quantity")).getOrElse(1)
            val stepPrefix = Try(currentPipeline.getString("step-prefix")).toOption  // Prefix we can apply for all steps in automatic mode

            // To not "waste" information, we will directly use the BPMNReader of the library
            val workflowXml = if(currentPipeline.hasPath("workflow-filepath")) {
              val workflowFile = new FileInputStream(new File(currentPipeline.getString("workflow-filepath")))
              // The whole file is read into memory so that, like the inline content, it becomes a
              // ByteArrayInputStream, which supports reset().
              new ByteArrayInputStream(try IOUtils.toString(workflowFile, "UTF-8").getBytes() finally workflowFile.close())
            } else {
              new ByteArrayInputStream(currentPipeline.getString("workflow-content").getBytes())
            }

            val bpmnreader = new BPMNReader(workflowXml)
            // Rewinds the in-memory stream to its start after BPMNReader has consumed it, so the
            // same XML can be read again from the beginning.
            workflowXml.reset()

            val rawDiagram = bpmnreader.wfDiagram
            // The diagram is parsed and failure handling is added before the enabled check, so a
            // disabled pipeline with broken XML still logs an error and is skipped.
            val diagram = WFDiagram.addFailureHandling(rawDiagram, currentPipeline)

            if(!enabled) {
              // We don't want to return a single instance of the pipeline, even though we found it
              None
            } else {
              val steps = stepsOfWorkflow(diagram, stepPrefix)
              info(s"PipelineStep '$id': " + steps)
              Option(WorkflowInfo(id, steps, diagram, currentPipeline))
            }
          } match {
            // Disabled pipelines arrive here as None and are removed by the flatMap along with
            // failed ones.
            case Success(r) => r
            case Failure(f) =>
              error(s"Impossible to load workflow $key", f)
              None
          }
        }})
      })
    }.flatten
  }

  /**
    * Load the steps of the given workflow.
    */
  protected def stepsOfWorkflow(diagram: WFDiagram, stepPrefix: Option[String]): List[Step] = {
    // Let's extract all the configurations from the BPMN Elements
    diagram.allWorkflowElements
      .map { element => {
          // There are several possible strategies here, depending on the workflow elements:
          //  - For a simple "Pipeline.DefaultTask", we expect the name of the actor to use
          //  => This is the default strategy, in such cases we do not need any link with the BPMN File
          //  - For a custom non-task WFElement, we expect its own WFElementLoader to know what to do with it. We use
          //    an automatic name as fullActorName
          val fullActorName = element match {
            case _: WFBlock => {
              element.rawElementName match {
                case Some(rawActorName) =>
                  // The prefix is prepended only when the raw name lacks three segments, e.g.
                  // "Main:Ex" + "Actor" gives "Main:Ex:Actor". The result must then have exactly
                  // three segments.
                  val completedActorName = if (rawActorName.split(":").size != 3 && stepPrefix.isDefined) stepPrefix.get + ":" + rawActorName else rawActorName
                  if (completedActorName.split(":").size != 3) {
                    error(s"Incorrect actor name for $element is $completedActorName, but it must constituted of 3 ':' at least.")
                    // Throwing here aborts stepsOfWorkflow. The Try in pipelines then drops the
                    // whole workflow.
                    throw new InvalidStepConfiguration(s"Incorrect actor name for WFElement $element: $completedActorName.")
                  } else {
                    Option(completedActorName)
                  }
                case None => {
                  // We check what to do depending on the type of the element
                  element.tpe match {
                    // A task without an actor name fails the workflow. Other unnamed block types
                    // get an automatic name instead.
                    case WFElement.TASK =>
                      val message = s"No actor name for the task $element, this is not accepted, you always need to provide one. Because of that, we will not build the workflow."
                      error(message)
                      throw new MissingStepConfiguration("Missing actor name for task of workflow: " + element)
                    case WFElement.SEQUENCE_FLOW =>
                      throw new Exception(s"No sequence flow should be seen as WFBlock, there is a bug with $element")
                    case other =>
                      val automaticFullName = automaticNameForElementLoader(diagram, stepPrefix, element)
                      warn(s"No actor name for the $element of type $other, we assume there is an appropriate WFElementLoader to deal with it. So we use the name $automaticFullName.")
                      Option(automaticFullName)
                  }
                }
              }
            }
            // Links yield None and are filtered out below, so sequence flows never become Steps.
            case _: WFLink =>
              // No actor name needed for sequence flows
              trace(s"No actor name is used for any WFLink in the library, so $element, like the other sequenceFlows will have no related actor and the element will just be skipped.")
              None
            case other =>
              throw new Exception(s"Unknown element of the graph: $element")
          }

          // We return the BPMNElement with the full name of the actor
          (element, fullActorName)
        }
      }.filter(_._2.isDefined)
      .map({case (element, fullActorName) =>
        // Now that we have all the required information to create a Step
        // Any information from the BPMN element metadata is forwarded to the config. It is easier to manipulate and
        // we can provide any kind of information
        val name = fullActorName.get
        val elementWorkflowConfig = elementConfig(element.metadata)
        val workerLoadBalancerType = elementLoadBalancer(element, "worker")
        val managerLoadBalancerType = elementLoadBalancer(element, "manager")

        Step(element, name, managerLoadBalancerType, workerLoadBalancerType, elementWorkflowConfig)
      })
  }

  /**
    * If the user did not provide the step to be used for a WFBlock, but the workflow is still correct, we use
    * an automatic name. It will then be underlined by a specific WFElementLoader, which will, for example, directly
    * change the workflow without being processed itself. For example it can be a failure handler or anything
    * relevant for the specific WFElement.
    */
  protected def automaticNameForElementLoader(diagram: WFDiagram, stepPrefix: Option[String], workflowElement: WFElement): String = {
    // A prefix is used only if it has exactly two segments. Otherwise the first block name with
    // three segments supplies them, e.g. "Main:Example:Actor" gives "Main" and "Example".
    val prefix = if(stepPrefix.isDefined && stepPrefix.get.split(":").size == 2) {
      // The 2 packages are given, we use them directly
      Option(stepPrefix.get)
    } else {
      // We take the 2 packages from the first block name made of 3 parts
      // => It needs the user to give such a full name at least once in the workflow
      diagram.allWorkflowElements
        .filter(_.isInstanceOf[WFBlock])
        .flatMap(_.rawElementName)
        .find(_.split(":").size == 3)
    }

    prefix match {
      case Some(pref) =>
        val elems = pref.split(":")
        Communication.fullActorName(elems(0), elems(1), AutoStepService.NAME)
      case None =>
        throw new MissingStepConfiguration(s"Impossible to generate automatic name for ${workflowElement.id} / ${workflowElement.tpe}, you need to provide a step-prefix in the configuration (like MainPackage:Example, 2 elements exactly)")
    }
  }

  /**
    * The configuration that will be provided for each step uses the metadata provided by each bpmn block. We only
    * need to flatten them in order to be used with "config.getString(path)" for example.
    */
  protected def elementConfig(elementMetadata: Map[String, String]): Config = {
    // Flatten list of elements
    var newConfig = ConfigFactory.empty()
    elementMetadata.foreach(metadata => {
      // ':' is not allowed in an unquoted Typesafe Config path, so withValue would reject such
      // keys. A '.' in a key still creates nested paths, e.g. "timeout.ms" becomes timeout { ms }.
      newConfig = newConfig.withValue(metadata._1.replace(":", "__"), ConfigValueFactory.fromAnyRef(metadata._2))
    })

    // We must verify that we have at least the default configuration for the communication protocol
    if (!elementMetadata.contains("communication-protocol.source.name")) {
      newConfig = newConfig.withValue("communication-protocol.source.name", ConfigValueFactory.fromAnyRef(defaultCommunicationProtocol))
    }
    if (!elementMetadata.contains("communication-protocol.sink.name")) {
      newConfig = newConfig.withValue("communication-protocol.sink.name", ConfigValueFactory.fromAnyRef(defaultCommunicationProtocol))
    }

    newConfig
  }

  /**
    * Should be updated with the default communication protocol you think is the most appropriate. This protocol
    * will be used is the information is not provided by the BPMN Diagram directly
    */
  protected def defaultCommunicationProtocol: String = AkkaComService.NAME

  final protected def elementLoadBalancer(element: WFElement, balancerPrefix: String): LoadBalancerType = {
    val loadBalancerTypeName = element.metadata.getOrElse(balancerPrefix + "_" + WFElementMetadata.BALANCER_TYPE, BasicLoadBalancerType.CONFIGURATION_KEY)
    // Keeps only keys for this prefix and strips it, e.g. "worker_x" becomes "x". split takes a
    // regex, and last keeps only the text after the final occurrence of the prefix.
    val balancerMetadata = element.metadata.filter(_._1.startsWith(balancerPrefix + "_")).map(elem => {
      (elem._1.split(balancerPrefix + "_").last, elem._2)
    })
    // Reusing elementConfig also adds the two communication-protocol defaults to the balancer
    // config.
    val balancerConfig = elementConfig(balancerMetadata)

    // Each WFElement needs its own LoadBalancerType which relies on the Step configuration. Some WFElements do not use a pool
    // of actors but a single one. In this case we use a specific LoadBalancerType.
    userElementLoadBalancer(element, loadBalancerTypeName, balancerConfig) match {
      case Some(customBalancer) => customBalancer
      case None if loadBalancerTypeName == BasicLoadBalancerType.CONFIGURATION_KEY => BasicLoadBalancerType.loadFromConfig(balancerConfig)
      case None => throw new Exception("Unsupported balancer type.")
    }
  }

  /**
    * Let the user provide its own load balancer type. If it returns None, we use the "default" Load balancer
    * provided by the pipeline, otherwise the one provided by the user. This is quite inconvenient as the user
    * must copy/paste part of the code present here if he wants to add a new load balancer.
    */
  protected def userElementLoadBalancer(element: WFElement, loadBalancerTypeName: String, balancerConfig: Config): Option[LoadBalancerType] = {
    // Returning None leaves the basic balancer as the only supported type unless this is
    // overridden.
    None
  }
}
