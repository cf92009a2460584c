// Stand-in for outside code: heap size estimates for a 64-bit JVM with compressed references.
package org.neo4j.memory

import java.lang.reflect.Modifier

object HeapEstimator {
  private final val OBJECT_HEADER = 12L
  private final val ARRAY_HEADER = 16L
  private final val REFERENCE = 4L

  private def align(size: Long): Long = (size + 7L) & ~7L

  /** Header plus every instance field of the class and its superclasses, aligned to 8 bytes. */
  def shallowSizeOfInstance(clazz: Class[_]): Long = {
    var size = OBJECT_HEADER
    var c: Class[_] = clazz
    while (c != null) {
      for (field <- c.getDeclaredFields if !Modifier.isStatic(field.getModifiers)) {
        size += (field.getType match {
          case java.lang.Long.TYPE | java.lang.Double.TYPE => 8L
          case java.lang.Integer.TYPE | java.lang.Float.TYPE => 4L
          case java.lang.Short.TYPE | java.lang.Character.TYPE => 2L
          case java.lang.Byte.TYPE | java.lang.Boolean.TYPE => 1L
          case _ => REFERENCE
        })
      }
      c = c.getSuperclass
    }
    align(size)
  }

  def shallowSizeOfObjectArray(length: Int): Long = align(ARRAY_HEADER + REFERENCE * length)

  def sizeOfIntArray(length: Int): Long = align(ARRAY_HEADER + 4L * length)
}
