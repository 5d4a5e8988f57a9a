/*
 * Holds an Akka Flow from pipeline messages to pipeline messages, in a holder marked not
 * serializable.
 */
package net.galsatec.libs.workflow.pipeline.communication.protocols

import akka.NotUsed
import akka.stream.scaladsl.Flow
import net.galsatec.libs.workflow.utils.NotSerializable

class EndFlowWrapper(val endFlow: Flow[PipelineComActor.Message, PipelineComActor.Message, NotUsed]) extends NotSerializable
