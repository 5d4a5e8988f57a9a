/*
 * Checks how a distributor picks one step status for a message. With no candidates it picks none,
 * and when statistics differ it mostly picks the faster one.
 */
package net.galsatec.libs.workflow.core.messagedistributor

import net.galsatec.libs.cluster.utils.ActorStatistics
import net.galsatec.libs.workflow.TestSupport._
import net.galsatec.libs.workflow.core.PipelineStepStatus
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
  * Choice of the step actor that gets a message.
  */
class MessageDistributorTest {
  val step = configuration(Map("p" -> Map("workflow-content" -> simple(task("t", "Test:Pkg:Square"))))).stepFromStepId("p", "t").get

  def status(managerId: String, averageProcessingTime: Double): PipelineStepStatus = {
    val stepStatus = PipelineStepStatus(step, managerId)
    // Each status is timestamped now so its statistics are fresh, and only the average processing
    // time differs between statuses.
    stepStatus.setActorStatistics(ActorStatistics(500, averageProcessingTime, System.currentTimeMillis()))
    stepStatus
  }

  @Test def noStatusGivesNone(): Unit = {
    assertEquals(None, new BasicMessageDistributor().bestPipelineStepStatus(null, step, Nil))
    assertEquals(None, new WeightMessageDistributor().bestPipelineStepStatus(null, step, Nil))
  }

  @Test def weightDistributorPrefersFreshFasterStatistics(): Unit = {
    val (fast, slow) = (status("fast", 10), status("slow", 1000))
    // The pick varies between calls, so it is drawn 200 times. With average times of 10 against
    // 1000, the fast status must win more than 180 of them.
    val chosen = (1 to 200).map(_ => new WeightMessageDistributor().bestPipelineStepStatus(null, step, Seq(slow, fast)).get.managerId)
    assertTrue(chosen.count(_ == "fast") > 180, s"The fast step was chosen ${chosen.count(_ == "fast")} times out of 200")
  }
}
