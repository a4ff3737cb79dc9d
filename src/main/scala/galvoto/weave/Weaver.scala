/*
 * Base type for weavers, built from each file's block stream and name.
 */
package galvoto.weave

import galvoto.markup.Block

abstract class Weaver(blocks: List[(Stream[Block], String)])
