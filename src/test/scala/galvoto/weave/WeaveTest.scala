/*
 * Tests that run Weave.main and InfoTester.main on small noweb documents and compare what they
 * print. The Run helper writes each document to a temporary file, passes that file's path last
 * among the arguments, and captures standard output as the text to check. WeaveTest checks the
 * LaTeX for documentation, chunk headers, titles and typeset code. IndexTest checks the
 * definitions found in code chunks, each tagged with its document line.
 */
package galvoto.weave

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test

/**
 * Holds the shared runner and a sample document used by both test classes.
 */
object Run {
  /** Writes the document to a file, runs main on the arguments and that file, and returns what it printed. */
  def apply(main: Array[String] => Unit, document: String, args: String*): String = {
    val file = Files.createTempFile("doc", ".nw")
    Files.writeString(file, document)
    val buffer = new ByteArrayOutputStream
    val out = System.out
    // Autoflush is on, so everything main prints reaches the buffer before it is read.
    System.setOut(new PrintStream(buffer, true))
    // Console keeps its own output stream, so it must also be redirected for println to reach the
    // buffer. The finally block restores System.out even when main throws.
    try Console.withOut(System.out) {main((args :+ file.toString).toArray)}
    finally System.setOut(out)
    buffer.toString
  }

  val counter = """Counts.
<<*>>=
<<parts>>
@ First the class.
<<parts>>=
class Step_Counter {
  var step_count = 0
  def step(): Unit = step_count += 1
}
@
Then its companion.
<<parts>>=
object Step_Counter {
  def make = new Step_Counter
}
@
"""
}

class WeaveTest {
  @Test def weavesDocumentationAndChunks(): Unit = {
    // The second parts chunk continues the first, so its header carries +\equiv. The lone @ line
    // leaves an empty documentation block, which shows up as a blank line before that header.
    val document = "Intro with [[x + 1]].\n<<*>>=\nval a = <<parts>>\n@ Between.\n<<parts>>=\n1\n@\n<<parts>>=\n+ 2\n"
    assertEquals("Intro with \\texttt{x + 1}.\n" +
      "$\\left<\\mbox{\\emph{*}}\\right>\\equiv$\n\\begin{verbatim}val a = <parts>\n\\end{verbatim}\n" +
      " Between.\n$\\left<\\mbox{\\emph{parts}}\\right>\\equiv$\n\\begin{verbatim}1\n\\end{verbatim}\n" +
      "\n$\\left<\\mbox{\\emph{parts}}\\right>+\\equiv$\n\\begin{verbatim}+ 2\n\\end{verbatim}\n",
      Run(Weave.main, document, "-vf", "false", "-header", "false"))
  }

  @Test def titleReachesHeader(): Unit = {
    // Only the first of the two -title values is expected in the header.
    assertTrue(Run(Weave.main, "Text.\n", "-title", "\\T_1 $2 & 5% ^~", "-title", "U")
      .contains("\\rhead{\\(\\backslash\\)T\\_1 \\$2 \\& 5\\% \\textasciicircum{}\\textasciitilde{}}\n\\begin{document}\nText.\n\\end{document}"))
    assertTrue(Run(Weave.main, "Text.\n").matches("(?s).*\\\\rhead\\{.*doc.*\\.nw\\}.*"))
  }

  @Test def undefinedReferenceNamesTheChunk(): Unit = {
    val error = assertThrows(classOf[RuntimeException], () => Run(Weave.main, "<<*>>=\n<<missing>>\n", "-vf", "false"))
    assertTrue(error.getMessage.contains("missing"))
  }

  @Test def verbfilterTypesetsCodeAndDollars(): Unit = {
    val out = Run(Weave.main, "<<*>>=\nclass A { def f = s\"$name #%&~^_\\\\\" }\n", "-header", "false")
    assertEquals("$\\left<\\mbox{\\emph{*}}\\right>\\equiv$\n\\begin{scalacode}\n\\scalaline{\\scalakeyword{class}~A~\\{~" +
      "\\scalakeyword{def}~f~=~s\"\\Dollar{}name~\\#\\%\\&\\textasciitilde{}\\textasciicircum{}\\_\\textbackslash{}\\textbackslash{}\"~\\}}\n" +
      "\\end{scalacode}\n", out)
  }
}

class IndexTest {
  @Test def infoTesterPrintsDefinitionsByLiterateLine(): Unit =
    assertEquals("List(6: Class Step_Counter, 7: Value step_count , 8: Method step, 13: Object Step_Counter, 14: Method make)\n",
      Run(InfoTester.main, Run.counter))

  @Test def indexListsDefinitionsUnderTheirChunks(): Unit = {
    // Splitting on equiv leaves one piece per chunk header. From each piece, the text after
    // end{verbatim} up to the first blank line is the index listed under that chunk.
    val chunks = Run(Weave.main, Run.counter, "-vf", "false", "-header", "false", "-idx", "true").split("equiv")
    assertEquals(List("", "\\classdefinition{Step\\_Counter}\n\\methoddefinition{Step\\_Counter}{step}\n\\valuedefinition{Step\\_Counter}{step\\_count }",
      "\\objectdefinition{Step\\_Counter}\n\\methoddefinition{Step\\_Counter}{make}"),
      chunks.toList.tail.map(_.split("end\\{verbatim\\}")(1).split("\n\n")(0)))
  }

  @Test def caseClassCompanionIsNoObject(): Unit =
    assertEquals("List(2: Value x , 2: Class Point, 3: Object Main)\n",
      Run(InfoTester.main, "<<*>>=\ncase class Point(x: Int)\nobject Main\n"))

  @Test def typeErrorIsReportedAndWeaveCompletes(): Unit = {
    val err = new ByteArrayOutputStream
    val stderr = System.err
    System.setErr(new PrintStream(err, true))
    // The type error has to appear on stderr, yet the woven output still has its index and its
    // document end.
    val out = try Run(Weave.main, "<<*>>=\nobject A {\n  def f: String = 1\n}\n", "-idx", "true") finally System.setErr(stderr)
    assertTrue(err.toString.contains("type mismatch"))
    assertTrue(out.contains("\\objectdefinition{A}\n\\methoddefinition{A}{f}\n") && out.endsWith("\\end{document}\n\n\n"))
  }
}
