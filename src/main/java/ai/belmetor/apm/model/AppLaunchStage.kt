package ai.belmetor.apm.model

/**
 * The measured phases of an app launch: cold uses all three, warm the last two, hot only
 * [ACTIVITY_START].
 */
enum class AppLaunchStage { APP_CREATION, ACTIVITY_CREATION, ACTIVITY_START }
