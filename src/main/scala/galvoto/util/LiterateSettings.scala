package galvoto.util

import java.io.PrintStream
import java.nio.file.{Files, Path}
import galvoto.markup.Block
import galvoto.tangle.ChunkCollection

/**
 * The command line: each -name value pair is a setting, every other argument a literate document.
 */
class LiterateSettings(args: Array[String]) {
  private def read(args: List[String]): (List[(String, String)], List[String]) = args match {
    case name :: value :: rest if name.startsWith("-") => val (options, documents) = read(rest); ((name, value) :: options, documents)
    case document :: rest => val (options, documents) = read(rest); (options, document :: documents)
    case Nil => (Nil, Nil)
  }
  private val (options, documents) = read(args.toList)

  /** Each option's values, in the order given. */
  val settings: Map[String, List[String]] = options.groupMap(_._1)(_._2)

  val chunkCollections: List[ChunkCollection] = documents.map(name => new ChunkCollection(name, Files.readString(Path.of(name))))

  val blocks: List[(Stream[Block], String)] = chunkCollections.map(c => (c.blocks, c.filename))

  val output: PrintStream = System.out
}
