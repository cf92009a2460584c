// Stand-in for outside code: marks a member that is visible only for tests.
package org.neo4j.util

class VisibleForTesting extends scala.annotation.StaticAnnotation
