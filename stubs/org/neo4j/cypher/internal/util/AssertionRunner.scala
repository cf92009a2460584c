// Stand-in for outside code: tells whether the JVM runs with assertions enabled (-ea).
package org.neo4j.cypher.internal.util

object AssertionRunner {
  val ASSERTIONS_ENABLED: Boolean = getClass.desiredAssertionStatus()
}
