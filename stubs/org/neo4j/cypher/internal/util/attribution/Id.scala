// Stand-in for outside code: the id of a logical plan operator.
package org.neo4j.cypher.internal.util.attribution

final case class Id(x: Int)
