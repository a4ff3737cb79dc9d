/*
 * Renders woven blocks as LaTeX on a PrintStream. writeDoc optionally writes a preamble, then
 * passes each file's blocks to printBlock together with that file's chunk collection, matched by
 * position. Code chunks become verbatim text under a chunk header, and doc chunks are printed as
 * text. With indexing on, sourceInformation holds the compiled tangled files, and indexed appends
 * definition macros for the line range a chunk covered. chunksSeen is shared mutable state, so the
 * order of printBlock calls decides which headers get the "+" continuation mark.
 */
package galvoto.weave

import galvoto.tangle.{LiterateProgramSourceFile,ChunkCollection}
import galvoto.markup.{Block,DocuBlock,CodeBlock}
import galvoto.markup.StringRefs.{StringRef, RealString, QuotedString, BlockRef}
import java.io.{PrintStream,ByteArrayOutputStream}
import toolsupport.verbfilterScala.process

/**
 * A Weaver that turns a noweb document into Latex code.
 *
 */
case class LatexWeaver(blocks: List[(Stream[Block],String)], tangled: List[ChunkCollection], useVerbfilter: Boolean, useIndex: Boolean, classpath: Option[List[String]], filename: String, useHeader: Boolean) extends Weaver(blocks) {

  /**
   * Keeps the first block seen for each chunk name across every file written, so a repeated name
   * in a later file is also marked as a continuation.
   */
  val chunksSeen = new scala.collection.mutable.HashMap[String, CodeBlock]

  /**
   * One source file per tangled collection, keyed by its filename, only when indexing; otherwise
   * None.
   */
  val sourcefiles = if (useIndex) Some(tangled.map(chunks => (chunks.filename, new LiterateProgramSourceFile(chunks)))) else None

  /**
   * Empty when indexing is off, so indexed then returns its input unchanged; with duplicate
   * filenames the later entry wins.
   */
  val sourceInformation: Map[String, SourceInformation] = sourcefiles match {
    case None => Map()
    case Some(files) => Map() ++ (files.map(tuple => (tuple._1, new SourceInformation(tuple._2, classpath))))
  }

  /**
   * Add some comments about the line range between from and to (including both of these indices).
   */
  def indexed(content: String, from: Int, to: Int, filename: String): String = {
    val ret: StringBuffer = new StringBuffer
    ret.append(content)
    sourceInformation.get(filename) match {
      case None => ()
      case Some(si) => {
        // A from of -1 means the chunk had no real source text, only references, so nothing is
        // looked up; getRange includes both ends.
        val definitions = if (from == -1) List() else si.getRange(from, to)
        val classes = definitions.filter {_ match {
          case DefinitionInfo.ClassDefinition(_, _, _) => true; case _ => false}}
        val methods = definitions.filter {_ match {
          case DefinitionInfo.MethodDefinition(_,_,_) => true; case _ => false}}
        val values = definitions.filter {_ match {
          case DefinitionInfo.ValueDefinition(_,_,_) => true; case _ => false}}
        val objects = definitions.filter {_ match {
          case DefinitionInfo.ObjectDefinition(_,_) => true; case _ => false}}
        // Values alone produce no macros: they are listed only when at least one class, object or
        // method is also in range.
        if (definitions.isEmpty || (classes.isEmpty && methods.isEmpty && objects.isEmpty)) {
        } else {
          classes foreach {(d: DefinitionInfo.Definition) =>
            ret.append("\\classdefinition{" + (d match {case DefinitionInfo.ClassDefinition(name, _, _) => escape(name)}) + "}\n")}
          objects foreach {(d: DefinitionInfo.Definition) =>
            ret.append("\\objectdefinition{" + (d match {case DefinitionInfo.ObjectDefinition(name, _) => escape(name)}) + "}\n")}
          methods foreach {(d: DefinitionInfo.Definition) =>
            // Two arguments, container then name, so method run inside Main gives
            // \methoddefinition{Main}{run}, and a top-level method gets empty first braces.
            ret.append("\\methoddefinition{")
            (d match {case DefinitionInfo.MethodDefinition(name, _, container) => (container.map(escape))}) foreach ret.append
            ret.append("}{")
            ret.append((d match {case DefinitionInfo.MethodDefinition(name, _, _) => escape(name)}) + "}\n")}
          values foreach {(d: DefinitionInfo.Definition) =>
            ret.append("\\valuedefinition{")
            (d match {case DefinitionInfo.ValueDefinition(_, _, container) => (container.map(escape))}) foreach ret.append
            ret.append("}{")
            ret.append((d match {case DefinitionInfo.ValueDefinition(name, _, _) => escape(name)}) + "}\n")}
        }
        // The blank lines are added whenever the file is known, even if no macro was written.
        ret.append("\n\n")
      }
    }
    ret.toString
  }

	def writeDoc(out: PrintStream) {
    if (useHeader) {
      out.println("\\documentclass[a4paper,12pt]{article}")
      out.println("\\usepackage{amsmath,amssymb}")
      out.println("\\usepackage{graphicx}")
      out.println("\\usepackage{scaladefs}")
      out.println("\\usepackage{galvoto}")
      out.println("\\usepackage{fancyhdr}")
      out.println("\\pagestyle{fancy}")
      out.println("\\lhead{\\today}")
      out.println("\\rhead{" + escape(filename) + "}")
      out.println("\\begin{document}")
    }
		(blocks zip tangled) foreach {(tuple: ((Stream[Block], String),ChunkCollection)) =>
			val blocks = (tuple._1)._1
			val chunks = tuple._2
			blocks foreach {printBlock(out, chunks)(_)}
		}
    if (useHeader) {
      out.println("\\end{document}\n\n")
    }
	}

	def printBlock(out: PrintStream, chunks: ChunkCollection)(b: Block) = b match {
		case cb: CodeBlock => {
			val blockname = cb.blockname
			// Header is the chunk name in angle brackets followed by the equivalence sign, with
			// "+" before it for a name already seen.
			out.print("$\\left<\\mbox{\\emph{" + blockname + "}}\\right>")
			if (chunksSeen contains blockname) {
				out.print("+")
			} else {
				chunksSeen += (blockname -> cb)
      }
			out.println("\\equiv$")
      // begin becomes the from of the first real string and end the largest to; both stay -1 when
      // the chunk holds only references.
      var begin = -1
      var end = -1
			val content: String =
        ("\\begin{verbatim}" +
				 (cb.stringRefForm(chunks.cm) map {
					 (item: StringRef) => item match {
						 case x: RealString => {
               val from = x.from
               val to = x.to
               if (begin == -1) {
                 begin = from
               }
               if (to > end) {
                 end = to
               }
               x.content
             }
						 // References to other chunks appear in the verbatim text as the
						 // referenced name in angle brackets.
						 case x: BlockRef => "<" + x.referenced.blockname + ">"
						 case x => sys.error("Unexpected: " + x)
					 }
				 })
				 .foldLeft("")(_ + _) +
				"\\end{verbatim}")
			// Dollars are swapped out before the filter runs and turned into \Dollar{} afterwards,
			// so "a$b" comes out as "a\Dollar{}b".
			if (useVerbfilter) {
				val vfOutput = new ByteArrayOutputStream
        process(codeEscape(content).getBytes, vfOutput)
        (if (! useIndex) out.println(codeUnescape(vfOutput.toString))
         else out.println(indexed(codeUnescape(vfOutput.toString), begin, end, chunks.filename)))
      } else if (useIndex) {
        out.println(indexed(content, begin, end, chunks.filename))
      } else {
        out.println(content)
      }
		}
		// Doc text is printed raw, quoted text is escaped inside \texttt, and a chunk reference
		// here stops with an error.
		case db: DocuBlock => {
			db.stringRefForm(scala.collection.immutable.Map()) foreach {(item: StringRef) => item match {
				case x: RealString => out.print(x.content)
				case x: QuotedString => out.print("\\texttt{")
				                        out.print(escape(x.content))
                                out.print("}")
				case x: BlockRef => sys.error("Did not expect code reference in documentation chunk")
			}}
		}
	}

	def codeUnescape(code: String): String = code.replace("SPECDOLLAR", "\\Dollar{}")
	def codeEscape(code: String): String = code.replace("$", "SPECDOLLAR")
	/**
	 * Braces are also replaced before caret and tilde, whose replacements add braces of their own;
	 * for example "<T>" becomes "$\langle$T$\rangle$".
	 */
	def escape(orig: String): String = {
    // Backslash must go first and dollar next. Otherwise the backslashes and dollars added by the
    // later replacements would be escaped again.
    orig.replace("\\", "\\(\\backslash\\)")
      .replace("$", "\\$")
      .replace("{", "$\\{$")
      .replace("}", "$\\}$")
      .replace("#", "$\\#$")
      .replace("<", "$\\langle$")
      .replace(">", "$\\rangle$")
      .replace("_", "\\_")
      .replace("%", "\\%")
      .replace("&", "\\&")
      .replace("^", "\\textasciicircum{}")
      .replace("~", "\\textasciitilde{}")
	}

}
