// Stand-in for the cluster library's "priority-stashed-actor" mailbox (not served by any registry).
package net.galsatec.libs.cluster.utils

import akka.actor.ActorSystem
import akka.dispatch.{PriorityGenerator, UnboundedStablePriorityMailbox}
import com.typesafe.config.Config

/**
  * Mailbox delivering the messages by PriorityStashedMessage priority, lowest number first, in arrival order for
  * equal priorities.
  */
class PriorityStashedMailbox(settings: ActorSystem.Settings, config: Config)
  extends UnboundedStablePriorityMailbox(PriorityGenerator(PriorityStashedMessage.priorityOf))
