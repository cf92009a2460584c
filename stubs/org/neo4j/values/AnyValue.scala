// Stand-in for outside code: the value type that raids are made of, and one concrete value.
package org.neo4j.values

abstract class AnyValue

/** A long value, equal to another by value. */
final case class LongValue(value: Long) extends AnyValue
