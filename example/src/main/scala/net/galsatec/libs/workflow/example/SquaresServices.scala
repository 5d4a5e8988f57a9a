/*
 * Step services of the example pipeline. FileLinesService turns the input file into a source graph
 * that emits one message per non-blank trimmed line. NumberService parses each message as a Long
 * and applies its function, so a line such as x fails its future. PrintService and
 * PrintFailureService write results and failures to standard output and pass the message on
 * unchanged.
 */
package net.galsatec.libs.workflow.example

import akka.actor.ActorContext
import akka.stream.AmorphousShape
import akka.stream.scaladsl.{GraphDSL, Source}
import net.galsatec.libs.workflow.core.configuration.Step
import net.galsatec.libs.workflow.core.pipelineinstance.workflow.GraphShapeWrapper
import net.galsatec.libs.workflow.pipeline.datasource.BuiltGraphShape
import net.galsatec.libs.workflow.pipeline.failurehandling.{FailureHandlingMessage, FailureHandlingService}
import net.galsatec.libs.workflow.pipeline.step.{PipelineStepMessage, PipelineStepMessageWrapper, PipelineStepService}

import scala.concurrent.{ExecutionContext, Future}

/**
  * Start step: its graph is a source of the lines of the input file.
  */
class FileLinesService(inputFile: String) extends PipelineStepService {
  override def build(step: Step)(implicit ec: ExecutionContext, context: ActorContext): Future[BuiltGraphShape] = Future {
    val file = scala.io.Source.fromFile(inputFile)
    // The whole file is read into a List before the graph exists, and it is closed in finally even
    // when reading fails. For example, the lines " 4 " and "" give "4" and nothing.
    val lines = try file.getLines().map(_.trim).filter(_.nonEmpty).toList finally file.close()
    val graph = GraphDSL.create() { implicit builder =>
      val source = builder.add(Source(lines).map(line => PipelineStepMessageWrapper(new PipelineStepMessage(line), None)))
      // No inlets, and only the single outlet of the source, so the step only emits.
      new AmorphousShape(source.inlets, source.outlets)
    }
    // Both flags are false, so no default flow is added before or after this graph.
    BuiltGraphShape(Some(GraphShapeWrapper(graph)), false, false)
  }

  override def process(message: Any)(implicit ec: ExecutionContext, context: ActorContext): Future[Any] = Future.successful(message)
}

/**
  * Applies a function to a number; a message that is not a number fails.
  */
class NumberService(function: Long => Long) extends PipelineStepService {
  override def process(message: Any)(implicit ec: ExecutionContext, context: ActorContext): Future[Any] = Future {
    // The message text is parsed, so "3" gives 3, which becomes 9 with Square. "x" throws
    // NumberFormatException and fails the future.
    function(message.toString.toLong)
  }
}

/**
  * Last task: prints each result.
  */
class PrintService extends PipelineStepService {
  override def process(message: Any)(implicit ec: ExecutionContext, context: ActorContext): Future[Any] = Future {
    System.out.println(s"Result: $message")
    message
  }
}

/**
  * Failure handler: prints each failed message with its error.
  */
class PrintFailureService extends FailureHandlingService {
  override def processStepMessage(message: FailureHandlingMessage)(implicit ec: ExecutionContext, context: ActorContext): Future[FailureHandlingMessage] = Future {
    System.out.println(s"Failed: ${message.initialMessage.message} (${message.reason.getOrElse("unknown error")})")
    message
  }
}
