/*
 * Builds warning, info and debug messages about flows and passes them to the InternalApmLogger
 * each function extends. Each function fills a fixed template by replacing %R markers with the
 * caller's names, keys, values or counts, then calls one logging level. Nothing is stored between
 * calls, so the functions can run in any order.
 */
package ai.belmetor.apm.appflow.log

import ai.belmetor.apm.logger.internal.InternalApmLogger

/**
 * Utility for logging flow related information.
 */
object FlowLogger {
    /**
     * Logs a warning message when [apiName] is invoked but the App Flow feature is disabled.
     *
     * Example output:
     * ```
     * startFlow wasn't called as the feature seems to be disabled
     * for your company account. Please contact support for more information.
     * ```
     *
     * @param apiName the name of the invoked API
     */
    @JvmStatic
    fun InternalApmLogger.logFeatureDisabled(apiName: String) {
        // String.replace swaps every occurrence of %R, so apiName "startFlow" yields a message
        // starting "startFlow wasn't called".
        logWarning(
            "%R wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.".replace(
                "%R",
                apiName,
            ),
        )
    }

    /**
     * Warns that apiName did not run because APM itself is off, whereas logFeatureDisabled covers
     * only the flow feature.
     */
    @JvmStatic
    fun InternalApmLogger.logApmNotEnabled(apiName: String) {
        logWarning(
            "%R wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm".replace(
                "%R",
                apiName,
            ),
        )
    }

    /**
     * Used when a flow is started under a name already in use; the text says the older flow is
     * abandoned.
     */
    @JvmStatic
    fun InternalApmLogger.logFlowAlreadyStarted(name: String) {
        logWarning("A flow with name %R already started, It will be abandoned and a new flow with the same name will be started.".replace("%R", name))
    }

    /**
     * Warns that an end was requested for a name that has no started flow.
     */
    @JvmStatic
    fun InternalApmLogger.logFlowEndNotFound(name: String) {
        logWarning("Can’t end flow, No flow existing with name %R, please start the flow by calling startFlow first.".replace("%R", name))
    }

    /**
     * Same case as logFlowEndNotFound, but worded for attribute calls.
     */
    @JvmStatic
    fun InternalApmLogger.logFlowAttributeNoFlow(name: String) {
        logWarning("Can’t set flow attribute, No flow existing with name %R, please start the flow by calling startFlow first.".replace("%R", name))
    }

    /**
     * Takes no argument, since there is no name to show.
     */
    @JvmStatic
    fun InternalApmLogger.logFlowNameEmpty() {
        logWarning("flow wasn't created. flow name can't be empty or null.")
    }

    /**
     * Unlike the other functions here, this one logs at info level; the message says the name was
     * truncated, not rejected.
     */
    @JvmStatic
    fun InternalApmLogger.logFlowTruncated(name: String) {
        logInfo("Flow %R was truncated as it was too long. Please limit trace names to 150 characters. please refer to the docs (https://docs.belmetor.ai/docs/android-app-flows)".replace("%R", name))
    }

    /**
     * A null flowName or key is printed as an empty string, so the message never shows the text
     * null.
     */
    @JvmStatic
    fun InternalApmLogger.logAttributeKeyTooLong(
        flowName: String?,
        key: String?,
    ) {
        // %R1 and %R2 end in different digits, so replacing one marker leaves the other marker
        // intact.
        logWarning(
            "Flow attribute \"%R1\" wasn't added to \"%R2\" as it was too long. Please limit attribute key names to 30 characters."
                .replace("%R1", key ?: "")
                .replace("%R2", flowName ?: ""),
        )
    }

    @JvmStatic
    fun InternalApmLogger.logAttributeValueTooLong(
        flowName: String?,
        value: String?,
    ) {
        logWarning(
            "Flow attribute \"%R1\" wasn't added to \"%R2\" as it was too long. Please limit attribute value names to 60 characters."
                .replace("%R1", value ?: "")
                .replace("%R2", flowName ?: ""),
        )
    }

    @JvmStatic
    fun InternalApmLogger.logAttributeValueEmpty(
        flowName: String?,
        value: String?,
    ) {
        logWarning(
            "Flow attribute \"%R1\" wasn't added to \"%R2\". Flow attribute value can't be empty string."
                .replace("%R1", value ?: "")
                .replace("%R2", flowName ?: ""),
        )
    }

    @JvmStatic
    fun InternalApmLogger.logAttributeKeyEmpty(flowName: String?) {
        logWarning(
            "Flow attribute wasn't added to \"%R\". Flow attribute key can't be null or empty string."
                .replace("%R", flowName ?: ""),
        )
    }

    /**
     * maxCount is turned into decimal text, so maxCount 5 makes the message end "add up to 5
     * attributes to the same flow".
     */
    @JvmStatic
    fun InternalApmLogger.logMaxAttributesReached(
        flowName: String?,
        key: String?,
        maxCount: Int,
    ) {
        logWarning(
            "Flow attribute \"%R1\" wasn't added to \"%R2\". Max allowed trace attributes reached. Please note that you can add up to %R3 attributes to the same flow"
                .replace("%R1", key ?: "")
                .replace("%R2", flowName ?: "")
                .replace("%R3", maxCount.toString()),
        )
    }

    /**
     * DefaultAppFlowHandler.applyRequestLimit calls this only when its trim dropped more than zero
     * flows; count 3 logs "Flows dropped count: 3" at debug level.
     */
    @JvmStatic
    fun InternalApmLogger.logFlowsDroppedCount(count: Int) {
        logDebug("Flows dropped count: %R".replace("%R", count.toString()))
    }
}
