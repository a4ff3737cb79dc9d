package galvoto.markup

import scala.util.matching.Regex
import StringRefs._

/**
 * A chunk of a noweb document: its text, which starts on the document's line firstLine.
 */
sealed abstract class Block(text: String, firstLine: Int) {
  def stringRefForm(cm: Map[String, List[CodeBlock]]): List[StringRef]

  /** The text cut at each match of pattern: RealStrings around what special makes of the matches. */
  protected def split(pattern: Regex)(special: Regex.Match => StringRef): List[StringRef] = {
    def line(offset: Int) = firstLine + text.substring(0, offset).count(_ == '\n')
    def real(from: Int, to: Int) =
      if (from < to) List(RealString(text.substring(from, to), line(from), line(to - 1))) else Nil
    val matches = pattern.findAllMatchIn(text).toList
    val starts = 0 :: matches.map(_.end)
    (matches zip starts).flatMap {case (m, start) => real(start, m.start) :+ special(m)} ++ real(starts.last, text.length)
  }
}

case class DocuBlock(text: String, firstLine: Int) extends Block(text, firstLine) {
  def stringRefForm(cm: Map[String, List[CodeBlock]]) = split("""\[\[(.*?)\]\]""".r)(m => QuotedString(m.group(1)))
}

case class CodeBlock(blockname: String, text: String, firstLine: Int) extends Block(text, firstLine) {
  /** A reference stands for the first chunk of its name in cm. */
  def stringRefForm(cm: Map[String, List[CodeBlock]]) = split("<<(.+?)>>".r)(m =>
    BlockRef(cm.getOrElse(m.group(1), sys.error("Undefined chunk: " + m.group(1))).head))
}

object Block {
  private val ChunkStart = """<<(.*)>>=\s*""".r

  /**
   * Splits a document into blocks. A line <<name>>= starts the code chunk name on the next line; a
   * line that is @ or starts with "@ " starts documentation with the rest of that line.
   */
  def parse(document: String): Stream[Block] = {
    val blocks = List.newBuilder[Block]
    var name: Option[String] = None
    var text = new StringBuilder
    var firstLine = 1
    def close(): Unit = blocks += name.fold[Block](DocuBlock(text.toString, firstLine))(CodeBlock(_, text.toString, firstLine))
    for ((line, index) <- document.linesWithSeparators.zipWithIndex) line.stripLineEnd match {
      case ChunkStart(chunk) => close(); name = Some(chunk); text = new StringBuilder; firstLine = index + 2
      case l if l == "@" || l.startsWith("@ ") => close(); name = None; text = new StringBuilder(line.substring(1)); firstLine = index + 1
      case _ => text ++= line
    }
    close()
    blocks.result().toStream
  }
}
