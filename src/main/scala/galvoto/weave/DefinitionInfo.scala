/*
 * Records of named definitions found in compiled source, each tagged with its line; toString gives
 * line, kind and name, so ClassDefinition("Foo", 12, false) prints "12: Class Foo".
 */
package galvoto.weave

object DefinitionInfo {
  abstract class Definition(line: Int)
  case class ClassDefinition(name: String, l: Int, isCase: Boolean) extends Definition(l) {override def toString() = l + ": Class " + name}
  case class ObjectDefinition(name: String, l: Int) extends Definition(l) {override def toString() = l + ": Object " + name}
  case class MethodDefinition(name: String, l: Int, container: Option[String]) extends Definition(l) {override def toString() = l + ": Method " + name}
  case class ValueDefinition(name: String, l: Int, container: Option[String]) extends Definition(l) {override def toString() = l + ": Value " + name}
}
