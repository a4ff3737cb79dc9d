/*
 * Reads chunk collections from the command-line arguments, wraps each as a source file, builds
 * source information for it using the -classpath setting, and prints one range per file.
 */
package galvoto.weave

import galvoto.tangle.{LiterateProgramSourceFile,ChunkCollection}
import galvoto.util._

object InfoTester {

  def main(args: Array[String]) {
    val ls = new LiterateSettings(args)
    val sourceFiles = ls.chunkCollections map {(collection: ChunkCollection) => new LiterateProgramSourceFile(collection)}
    // The same classpath setting is passed to the SourceInformation built for each file.
    val infoclasspath = ls.settings.get("-classpath")
    val infolist = sourceFiles map {(file: LiterateProgramSourceFile) =>
                                    new SourceInformation(file, infoclasspath)}
    // Output follows the order of the chunk collections, with one printed line per file.
    infolist foreach {(information: SourceInformation) => println(information.getRange(0, 50))}
  }
}
