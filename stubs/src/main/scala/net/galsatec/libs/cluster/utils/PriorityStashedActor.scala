// Stand-in for the cluster library's PriorityStashedActor (not served by any registry).
package net.galsatec.libs.cluster.utils

import akka.actor.{Actor, ActorRef}

import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}

/**
  * An actor that runs at most maximumRunningMessages messages at a time. A message arriving while that many are
  * running is stashed, and handed back, highest priority first, when one ends with endProcessing. It answers
  * GetActorStatistics itself with the time measured from receive to endProcessing.
  */
trait PriorityStashedActor extends Actor with Logging {
  implicit val ec: ExecutionContext = context.dispatcher

  protected val maximumRunningMessages: Int = 1

  private var _id: String = self.path.name
  def id(): String = _id
  def setId(id: String): Unit = _id = id

  private case class Ended(message: Any) extends PriorityStashedMessage(0)
  private case class Resumed(message: Any) extends PriorityStashedMessage(0)

  private var running = 0
  private var arrival = 0L
  private val started = mutable.Map[Any, List[Long]]()
  private val stash = mutable.PriorityQueue[(Int, Long, Any, ActorRef)]()(Ordering.by(m => (-m._1, -m._2)))

  private var totalProcessedMessage = 0L
  private var totalProcessingTime = 0.0
  private var lastMessageTimestamp = 0L

  override def aroundReceive(receive: Receive, msg: Any): Unit = msg match {
    case GetActorStatistics() =>
      val average = if (totalProcessedMessage == 0) 0.0 else totalProcessingTime / totalProcessedMessage
      sender() ! ActorStatistics(totalProcessedMessage, average, lastMessageTimestamp)
    case Ended(message) => ended(message)
    case Resumed(message) => process(receive, message)
    case _ if running >= maximumRunningMessages =>
      arrival += 1
      stash.enqueue((PriorityStashedMessage.priorityOf(msg), arrival, msg, sender()))
    case _ =>
      running += 1
      process(receive, msg)
  }

  private def process(receive: Receive, msg: Any): Unit = {
    started(msg) = System.nanoTime() :: started.getOrElse(msg, Nil)
    super.aroundReceive(receive, msg)
  }

  /**
    * Ends the given message now, letting the next stashed one run.
    */
  def endProcessing(msg: Any): Unit = self ! Ended(msg)

  /**
    * Ends the given message once the future has completed, whatever its outcome.
    */
  def endProcessing(msg: Any, future: Future[_]): Unit = future.onComplete(_ => endProcessing(msg))

  private def ended(msg: Any): Unit = started.get(msg) match {
    case Some(start :: others) =>
      if (others.isEmpty) started.remove(msg) else started(msg) = others
      totalProcessedMessage += 1
      totalProcessingTime += (System.nanoTime() - start) / 1000.0
      lastMessageTimestamp = System.currentTimeMillis()
      if (stash.nonEmpty) {
        val (_, _, next, nextSender) = stash.dequeue()
        self.tell(Resumed(next), nextSender)
      } else {
        running -= 1
      }
    case _ =>
      warn(s"${id()}: endProcessing called for a message that is not running: $msg")
  }
}
