// Stands in for the core SDK: markers for the build-time bytecode transformer.
package ai.belmetor.library.transform

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class TransformationClass

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class TransformationMethod
