/*
 * Adds an ActorRef to a SourceWrapper's message Source, usable wherever a SourceWrapper is
 * expected.
 */
package net.galsatec.libs.workflow.pipeline.communication.protocols

import akka.NotUsed
import akka.actor.ActorRef
import akka.stream.scaladsl.Source

final case class AkkaSourceWrapper(override val source: Source[PipelineComActor.Message, NotUsed], actorRef: ActorRef) extends SourceWrapper(source)
