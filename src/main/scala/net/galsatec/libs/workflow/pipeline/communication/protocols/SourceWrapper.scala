package net.galsatec.libs.workflow.pipeline.communication.protocols

import akka.NotUsed
import akka.stream.scaladsl.Source
import net.galsatec.libs.workflow.utils.NotSerializable

/**
 * NotUsed means materializing this Source gives no useful value back.
 */
class SourceWrapper(val source: Source[PipelineComActor.Message, NotUsed]) extends NotSerializable
