package ai.belmetor.apm.model

/**
 * APM log levels: a message is printed when its level is not above the level in use.
 */
object LogLevel {
    const val NONE = 0
    const val ERROR = 1
    const val WARNING = 2
    const val INFO = 3
    const val DEBUG = 4
    const val VERBOSE = 5
    const val DEFAULT = INFO
}
