package galvoto.tangle

import galvoto.markup.{Block, CodeBlock}

/**
 * One literate document, by the name it was given under, with its blocks and its code chunks.
 */
class ChunkCollection(val filename: String, val text: String) {
  val blocks: Stream[Block] = Block.parse(text)

  /** Each chunk name to its code chunks, in document order. */
  val cm: Map[String, List[CodeBlock]] = blocks.toList.collect {case c: CodeBlock => c}.groupBy(_.blockname)
}
