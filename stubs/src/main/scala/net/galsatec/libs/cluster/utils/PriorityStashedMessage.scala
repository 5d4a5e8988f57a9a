// Stand-in for the cluster library's PriorityStashedMessage (not served by any registry).
package net.galsatec.libs.cluster.utils

/**
  * A message delivered by the "priority-stashed-actor" mailbox and stash by priority, lowest number first. Messages
  * that do not extend this class count as PriorityStashedMessage.DEFAULT_PRIORITY.
  */
abstract class PriorityStashedMessage(val priority: Int) extends Serializable

object PriorityStashedMessage {
  val DEFAULT_PRIORITY = 15

  def priorityOf(message: Any): Int = message match {
    case m: PriorityStashedMessage => m.priority
    case _ => DEFAULT_PRIORITY
  }
}
