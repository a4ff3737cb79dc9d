package galvoto.markup

/**
 * The pieces a block's text is made of.
 */
object StringRefs {
  sealed abstract class StringRef
  /** Text as it stands, from and to being the 1-based lines of the document it begins and ends on. */
  case class RealString(content: String, from: Int, to: Int) extends StringRef
  /** Code quoted in documentation as [[content]]. */
  case class QuotedString(content: String) extends StringRef
  /** A reference to a code chunk, standing for all chunks of its name. */
  case class BlockRef(referenced: CodeBlock) extends StringRef
}
