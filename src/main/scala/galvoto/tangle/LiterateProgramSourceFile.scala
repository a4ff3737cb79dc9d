package galvoto.tangle

import scala.collection.mutable.ArrayBuffer
import scala.reflect.internal.util.{BatchSourceFile, Position}
import galvoto.markup.StringRefs.{RealString, BlockRef}

/**
 * The Scala program tangled from a document's root chunk <<*>>. Its positions map back to the
 * lines of the document.
 */
class LiterateProgramSourceFile private (chunks: ChunkCollection, tangled: (String, Array[Int]))
    extends BatchSourceFile(chunks.filename, tangled._1) {

  def this(chunks: ChunkCollection) = this(chunks, LiterateProgramSourceFile.tangle(chunks))

  private val document = new BatchSourceFile(chunks.filename, chunks.text)

  /** The start of the document line that the character at pos came from. */
  override def positionInUltimateSource(pos: Position): Position =
    if (!pos.isDefined) pos
    else tangled._2.lift(pos.point).fold(pos)(line => Position.offset(document, document.lineToOffset(line - 1)))
}

object LiterateProgramSourceFile {
  /** The program, and for each of its characters the document line it came from. */
  def tangle(chunks: ChunkCollection): (String, Array[Int]) = {
    val program = new StringBuilder
    val lines = new ArrayBuffer[Int]
    def expand(name: String): Unit = chunks.cm.getOrElse(name, Nil) foreach {_.stringRefForm(chunks.cm) foreach {
      case RealString(content, from, _) =>
        content.foldLeft(from) {(line, c) => program += c; lines += line; if (c == '\n') line + 1 else line}
      case BlockRef(referenced) => expand(referenced.blockname)
      case _ => ()
    }}
    expand("*")
    (program.toString, lines.toArray)
  }
}
