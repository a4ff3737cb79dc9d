/*
 * Stand-in for the verbfilter tool, an outside program that no registry serves. It turns each
 * verbatim environment of its input into LaTeX typesetting the Scala code in it, with the commands
 * of stubs/scaladefs.sty, and copies the text outside verbatim as it is.
 */
package toolsupport

import java.io.OutputStream
import scala.util.matching.Regex

object verbfilterScala {
  private val Verbatim = """(?s)\\begin\{verbatim\}(.*?)\\end\{verbatim\}""".r
  private val Token = "[A-Za-z_][A-Za-z0-9_]*|.".r
  private val reserved = Set("abstract", "case", "catch", "class", "def", "do", "else", "extends", "false", "final",
    "finally", "for", "forSome", "if", "implicit", "import", "lazy", "macro", "match", "new", "null", "object",
    "override", "package", "private", "protected", "return", "sealed", "super", "this", "throw", "trait", "try",
    "true", "type", "val", "var", "while", "with", "yield")
  /** LaTeX's special characters, and spaces, which are all kept. */
  private val special = Map('\\' -> "\\textbackslash{}", '{' -> "\\{", '}' -> "\\}", '$' -> "\\$", '#' -> "\\#",
    '%' -> "\\%", '&' -> "\\&", '_' -> "\\_", '~' -> "\\textasciitilde{}", '^' -> "\\textasciicircum{}", ' ' -> "~")

  def process(input: Array[Byte], out: OutputStream): Unit =
    out.write(Verbatim.replaceAllIn(new String(input), m => Regex.quoteReplacement(typeset(m.group(1)))).getBytes)

  private def typeset(code: String): String =
    code.linesIterator.map {line =>
      Token.findAllIn(line).map {token =>
        if (reserved(token)) "\\scalakeyword{" + token + "}" else token.flatMap(c => special.getOrElse(c, c.toString))
      }.mkString("\\scalaline{", "", "}")
    }.mkString("\\begin{scalacode}\n", "\n", "\n\\end{scalacode}")
}
