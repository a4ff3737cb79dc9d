/*
 * Command-line entry that reads the settings, picks the title from -title, else the first file's
 * name, else empty, and sets each flag true when its value starts with 't'. It then weaves to the
 * configured output.
 */
package galvoto.weave

import galvoto.util._

object Weave {

	def main(args: Array[String]) = {
    val ls = new LiterateSettings(args)
    val blocks = ls.blocks
    val filename = ls.settings.get("-title") match {
      case Some(title :: _) => title
      case _ => blocks match {
        case (_, name) :: _ => name
        case _ => ""
      }
    }
    val classpath = ls.settings.get("-classpath")
    val verbfilter = ls.settings.get("-vf") match {
      // Without a value, verbfilter and header default to true and indexing defaults to false.
      case Some(vf :: _) => vf(0) == 't'
      case _ => true
    }
    val index = ls.settings.get("-idx") match {
      case Some(idx :: _) => idx(0) == 't'
      case _ => false
    }
    val header = ls.settings.get("-header") match {
      case Some(h :: _) => h(0) == 't'
      case _ => true
    }
    val weaved = new LatexWeaver(blocks, ls.chunkCollections, verbfilter, index, classpath, filename, header)
    weaved.writeDoc(ls.output)
	}

}
