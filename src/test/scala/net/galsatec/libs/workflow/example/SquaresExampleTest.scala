package net.galsatec.libs.workflow.example

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.Files

import org.apache.commons.io.output.TeeOutputStream
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

/**
  * The example component run on the stand-in host, from the lines of an input file to the end event.
  */
class SquaresExampleTest {
  @Test def runsThePipelineFromStartToEnd(): Unit = {
    val input = Files.createTempFile("numbers", ".txt")
    Files.write(input, "3\n4\nx\n".getBytes("UTF-8"))
    val printed = new ByteArrayOutputStream()
    val out = System.out
    System.setOut(new PrintStream(new TeeOutputStream(out, printed), true))
    val host = SquaresExample.start(input.toString)
    try {
      val expected = Seq("Result: 10", "Result: 18", "Result: 17", "Result: 32", "Failed: x")
      val deadline = 120.seconds.fromNow
      while (!expected.forall(printed.toString.contains) && deadline.hasTimeLeft()) Thread.sleep(200)
      expected.foreach(line => assertTrue(printed.toString.contains(line), s"'$line' was not printed"))
    } finally {
      System.setOut(out)
      Await.result(host.system.terminate(), 30.seconds)
    }
  }
}
