// Stand-in for the cluster library's actor statistics messages (not served by any registry).
package net.galsatec.libs.cluster.utils

/**
  * Statistics of a PriorityStashedActor: processed messages, average time from receive to endProcessing in
  * microseconds, and the epoch milliseconds at which the last message ended.
  */
@SerialVersionUID(0L)
case class ActorStatistics(totalProcessedMessage: Long, averageProcessingTime: Double, lastMessageTimestamp: Long)

/**
  * Asks a PriorityStashedActor for its ActorStatistics; answered at once, whatever is running.
  */
@SerialVersionUID(0L)
case class GetActorStatistics()
