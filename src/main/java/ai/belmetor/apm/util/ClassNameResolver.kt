/*
 * Gives the JVM binary name of a class; fragments use the same name.
 */
package ai.belmetor.apm.util

object ClassNameResolver {
    @JvmStatic
    fun getClassName(clazz: Class<*>): String = clazz.name

    @JvmStatic
    fun getFragmentClassName(clazz: Class<*>): String = getClassName(clazz)
}
