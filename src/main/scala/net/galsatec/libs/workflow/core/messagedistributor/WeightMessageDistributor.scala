package net.galsatec.libs.workflow.core.messagedistributor

import net.galsatec.libs.workflow.core.PipelineStepStatus
import net.galsatec.libs.workflow.core.configuration.Step
import net.galsatec.libs.workflow.pipeline.communication.protocols.PipelineComActor.Message
import org.joda.time.DateTime

/**
  * Message distributor using a random distribution weighted by the processing time statistics of each actor, actors
  * with a lower processing time being preferred
  */
class WeightMessageDistributor extends MessageDistributorApi {
  val r = scala.util.Random

  override def bestPipelineStepStatus(m: Message, targetedStep: Step, stepStatuses: Seq[PipelineStepStatus]): Option[PipelineStepStatus] = {
    // Average and max come only from statuses that have statistics, stale ones included; with none
    // at all, both are 1.0.
    val (totalAverageProcessingTime, maxProcessingTime) = stepStatuses.filter(_.actorStatistics.isDefined) match {
      case statusesWithStatistics if statusesWithStatistics.nonEmpty =>
        val processingTimes = statusesWithStatistics.map(_.actorStatistics.get.averageProcessingTime)
        (processingTimes.sum / processingTimes.length, processingTimes.max)
      case _ => (1.0, 1.0)
    }

    // If no statistics is present, it means that there is no limit, so we set it to 1 for everybody
    val currentDateTime = DateTime.now().getMillis
    // sortBy is ascending, so the smallest random key wins. Example: weights 10 and 40 with max 40
    // give keys in [0, 0.25) and [0, 1). The faster actor wins more often, but not always. An
    // empty list gives None.
    stepStatuses.sortBy(stepStatus => {
      val weight: Double = stepStatus.actorStatistics match {
        case Some(stats) =>
          // If the statistics are too old, or if there are not enough data, we consider it to be the average execution time
          if(stats.lastMessageTimestamp >= currentDateTime - 60000 && stats.totalProcessedMessage >= 100) { // at most 1 minute old and 100 message minimum
            stats.averageProcessingTime
          } else {
            // By default, we set it to the average processing time (we can't do more)
            totalAverageProcessingTime
          }
        case _ => totalAverageProcessingTime
      }

      val normalizedWeight = weight / maxProcessingTime
      r.nextFloat() * normalizedWeight // No need to keep a high precision
    }).headOption
  }
}
