package galvoto.weave

import galvoto.tangle.{LiterateProgramSourceFile}
import java.io.PrintWriter

/**
 * Compiles one literate source file through naming and typing, and indexes its definitions by line
 * in the literate document.
 */
class SourceInformation(literateFile: LiterateProgramSourceFile, infoClassPath: Option[List[String]]) {

  import scala.tools.nsc.{Global,Settings}
  import scala.tools.nsc.reporters.ConsoleReporter
  import DefinitionInfo._

  val settings = new Settings
  // Only the first classpath entry is used.
  infoClassPath match {case Some(cp) => settings.classpath.value = cp.head case None => {}}

  val reporter = new ConsoleReporter(settings, null, new PrintWriter(System.err))

  object compiler extends Global(settings, reporter) {
    /**
     * Only the phases up to the typer run, which is enough for a typed tree without generating
     * code.
     */
    settings.stopAfter.value = List("typer")

  }

  /**
   * Iterate over the whole compilation tree and collect some information about subtrees. The information is as follows:
   *  - if the subtree's root represents a class definition, then this class's name and the line number of its definition
   *  - if the subtree's root represents a method (def) definition, then this methods's name, its class's name and the line number of its definition
   *  - if the subtree's root represents a value declaration, then this values's name, its class's name and the line number of its definition
   */
  lazy val info: Map[Int, Set[Definition]] = {
    import compiler._
    // Runs at first access, so the first getRange call pays for the compilation.
    val r = new Run
    r.compileSources(List(literateFile))
    // Only the first unit is read, since exactly one source is compiled.
    val typedUnit = r.units.next
    collectDefinitions(typedUnit.body, Map())
  }

  def getRange(from: Int, to: Int): List[Definition] = {
    (List.range(from, to+1) flatMap {(x: Int) => info.get(x) match {
      case Some(s) => s
      case None => List[Definition]() }})
  }

	def collectDefinitions(t: compiler.Tree, acc: Map[Int, Set[Definition]], container: Option[String]): Map[Int, Set[Definition]] = {
    import compiler._
    // Positions without a line are stored under -1.
    val line = {val p = literateFile.positionInUltimateSource(t.pos); if (p.isDefined) p.line else -1}
    val before: Set[Definition] = acc.get(line).getOrElse(Set[Definition]())
		t match {
			case ClassDef(mods, name, tparams, impl) => {
        val nameString = name.toChars.mkString("")
        val newAcc = acc + ((line, before + ClassDefinition(nameString, line, false)))
        (newAcc /: impl.body) {(defs: Map[Int, Set[Definition]], sub: compiler.Tree) => collectDefinitions(sub, defs, Some(nameString))}
      }
			case ModuleDef(mods, name, impl) => {
        val nameString = name.toChars.mkString("")
        var classDefinition: Option[ClassDefinition] = None
        // an object on the line of a class with the same name marks that class as a case class
        val isRealObject = acc.get(line) match {
          case Some(defs) => ! defs.exists {(x: Definition) =>
            x match {
              case c@ClassDefinition(`nameString`, _, _) => {classDefinition = Some(c); true}
              case _ => false
            }
          }
          case None => true
        }
        if (isRealObject) {
          val newAcc = acc + ((line, before + ObjectDefinition(nameString, line)))
          (newAcc /: impl.body) {(defs: Map[Int, Set[Definition]], sub: compiler.Tree) => collectDefinitions(sub, defs, Some(nameString))}
        } else {
          // Reached only when a same-named class sits on this line, so get succeeds. The class is
          // replaced by a case copy, and the object body is not walked.
          val ClassDefinition(cn, cl, _) = classDefinition.get
          val cc = ClassDefinition(cn, cl, true)
          acc + ((line, before - classDefinition.get + cc))
        }
      }
			// Package members get no container.
			case PackageDef(_, stats) =>
				(acc /: stats) {(defs: Map[Int, Set[Definition]], sub: compiler.Tree) => collectDefinitions(sub, defs)}
			// Method bodies are not walked, so local definitions inside them are skipped.
			case DefDef(_, name, _, _, _, _) => {
        // methods on the line of a class, object or value are compiler-generated
        val isGeneratedMethod: Boolean = acc.get(line) match {
          case None => false
          case Some(defs) =>
            defs.exists {(x: Definition) => x match {
              case _: ClassDefinition | _: ObjectDefinition | _: ValueDefinition => true
              case _ => false
            }}
        }
        if (isGeneratedMethod) acc
        else acc + ((line, before + MethodDefinition(name.toString, line, container)))
      }
			// The right-hand side is not walked. The container is the enclosing class or object.
			case ValDef(_, name, _, _) => {
        val nameString = name.toChars.mkString("")
        acc + ((line, before + ValueDefinition(nameString, line, container)))
      }
			case _ => acc
		}
	}

	def collectDefinitions(t: compiler.Tree, acc: Map[Int, Set[Definition]]): Map[Int, Set[Definition]] =
    collectDefinitions(t, acc, None)

}
