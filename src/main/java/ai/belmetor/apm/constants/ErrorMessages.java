/*
 * Holds the APM feature's user-facing warning and log texts as public static final String fields,
 * with no methods and no state beyond them. The texts are templates whose placeholders must be
 * filled before display. Tokens such as "$s", "$s1", "$name" or "$url" are plain text to Java and
 * need literal substitution, while "%s" and "%d" follow java.util.Formatter syntax for
 * String.format. Every field except LOG_LEVEL_UNKNOWN is a compile-time constant, so Java copies
 * its text into each class that reads it, and those classes must be recompiled to pick up an edit.
 */
package ai.belmetor.apm.constants;

import ai.belmetor.apm.model.LogLevel;

/**
 * Only static final fields, so the class is used through its fields alone and nothing in it
 * changes after class initialization.
 */
public class ErrorMessages {
    /**
     * Has no tokens, so it can be logged as is; the same account-disabled wording recurs below
     * with a feature-specific prefix.
     */
    public static final String APM_NOT_ENABLED_FEATURE_NOT_AVAILABLE =
            "APM wasn't enabled as it seems to be disabled for your Belmetor company account. Please, contact support to switch it on for you.";

    /**
     * A sentence fragment whose leading and trailing spaces supply the word breaks, e.g. "APM.a" +
     * IS_DEPRECATED_PLEASE_USE + "APM.b" + INSTEAD yields "APM.a is deprecated, Please use APM.b
     * instead."
     */
    public static final String IS_DEPRECATED_PLEASE_USE = " is deprecated, Please use ";
    /**
     * Closes the sentence opened by IS_DEPRECATED_PLEASE_USE; its leading space keeps the
     * replacement name apart from "instead.".
     */
    public static final String INSTEAD = " instead.";

    /**
     * The single "$s" token takes the trace name; String.format gives "$" no meaning outside a %
     * specifier, so it would leave "$s" untouched.
     */
    public static final String UN_ENDED_TRACE_NOT_SAVED = "Execution trace \"$s\" wasn't saved because it didn't end last session.";

    /**
     * "$s1" is the attribute key and "$s2" the trace name; since "$s" is a prefix of "$s1",
     * replacing a bare "$s" here would leave a stray digit, so fill numbered tokens by their full
     * names. The 30-character limit is literal text, so keep it in step with any length check that
     * reports this message.
     */
    public static final String ATTRIBUTE_KEY_INVALID_LENGTH = "Trace attribute \"$s1\" wasn't added to \"$s2\" as it was too long. Please limit attribute key names to 30 characters.";
    /**
     * Only the trace name is filled, since a null or empty key has nothing to show.
     */
    public static final String ATTRIBUTE_KEY_NULL_OR_EMPTY = "Trace attribute wasn't added to \"$s\". Trace attribute key can't be null or empty string.";
    /**
     * Same token order as ATTRIBUTE_KEY_INVALID_LENGTH; only the key is shown, not the long value,
     * and the 60-character limit is literal text.
     */
    public static final String ATTRIBUTE_VALUE_INVALID_LENGTH = "Trace attribute \"$s1\" wasn't added to \"$s2\" as its value was too long. Please limit trace attribute values to 60 characters.";
    /**
     * Covers the empty string only; no field in this class reports a null value.
     */
    public static final String ATTRIBUTE_VALUE_EMPTY = "Trace attribute \"$s1\" wasn't added to \"$s2\". Trace attribute value can't be empty string.";
    /**
     * "$s3" carries the maximum count and sits inside quotes, e.g. key "plan", trace "checkout"
     * and limit 5 give "...you can add up to "5" attributes to the same trace.".
     */
    public static final String MAX_ATTRIBUTES_COUNT_REACHED = "Trace attribute \"$s1\" wasn't added to \"$s2\". Max allowed trace attributes reached. Please note that you can add up to \"$s3\" attributes to the same trace.";
    /**
     * Tokens as in ATTRIBUTE_KEY_INVALID_LENGTH; the cause here is timing, an attribute added
     * after the trace ended.
     */
    public static final String ADD_ATTRIBUTE_AFTER_END_EXECUTION_TRACE = "Trace attribute \"$s1\" wasn't added to \"$s2\" because attribute was added after the trace had already ended.";

    /**
     * "$s1" names the launch kind and "$s2" the verb after "wasn't", e.g. "X" and "enabled" give
     * ""X" App launch wasn't "enabled"..."; this and the two variants below share those tokens and
     * differ only in the stated cause.
     */
    public static final String APP_LAUNCH_NOT_ENABLED_APM_NOT_ENABLED =
            "\"$s1\" App launch wasn't \"$s2\". Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";

    public static final String APP_LAUNCH_NOT_ENABLED_APM_NOT_AVAILABLE =
            "\"$s1\" App launch wasn't \"$s2\" as APM seems to be disabled for your Belmetor company account. Please contact support for more information.";

    public static final String APP_LAUNCH_NOT_ENABLED_FEATURE_NOT_AVAILABLE =
            "\"$s1\" App launch wasn't \"$s2\" as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";

    /**
     * Auto UI Trace texts carry no tokens; this one and the next differ only in cause, APM off
     * versus the account flag.
     */
    public static final String UI_AUTO_TRACING_NOT_ENABLED_APM_NOT_ENABLED =
            "Auto UI Trace wasn't enabled. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";

    public static final String UI_AUTO_TRACING_NOT_ENABLED_FEATURE_NOT_AVAILABLE =
            "Auto UI Trace wasn't enabled as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";

    /**
     * Already-assembled form of the IS_DEPRECATED_PLEASE_USE + INSTEAD pattern, so it needs no
     * concatenation.
     */
    public static final String DEPRECATED_SET_UI_HANGS_ENABLED = "APM.setUIHangEnabled is deprecated, Please use APM.setScreenRenderingEnabled instead.";

    /**
     * Screen Loading has three refusal causes: APM off here, the account flag next, and Auto UI
     * Traces off after that.
     */
    public static final String UI_LOADING_NOT_ENABLED_APM_NOT_ENABLED =
            "Screen Loading wasn't enabled. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";

    public static final String UI_LOADING_NOT_ENABLED_BE_FLAG_DISABLED =
            "Screen Loading wasn't enabled as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";

    /**
     * Points to Auto UI Traces, a prerequisite separate from APM; its apostrophe is the
     * typographic ’, so a log search for "wasn't" will not match it.
     */
    public static final String UI_LOADING_NOT_ENABLED_TRACES_DISABLED =
            "Screen Loading wasn’t enabled as Auto UI Traces seems to be disabled. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-auto-ui-traces";

    /**
     * This text and the two account-disabled endScreenLoading texts below have identical wording;
     * each is its own field, so editing one leaves the others unchanged.
     */
    public static final String END_SCREEN_NOT_DISPATCHED_APM_FEATURE_DISABLED =
            "endScreenLoading wasn’t called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";

    public static final String END_SCREEN_NOT_DISPATCHED_APM_SDK_DISABLED =
            "endScreenLoading wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";
    public static final String END_SCREEN_NOT_DISPATCHED_AUTO_TRACES_SDK_DISABLED =
            "endScreenLoading wasn't called as Auto UI Traces seems to be disabled. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-auto-ui-traces";
    public static final String END_SCREEN_NOT_DISPATCHED_AUTO_SCREEN_LOADING_FEATURE_DISABLED =
            "endScreenLoading wasn’t called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";
    /**
     * Names Screen Loading as the missing prerequisite, and its link uses a path rather than the
     * "#" anchor form of its neighbours.
     */
    public static final String END_SCREEN_NOT_DISPATCHED_AUTO_SCREEN_LOADING_SDK_DISABLED =
            "endScreenLoading wasn't called as Screen Loading seems to be disabled. Please make sure to enable Screen Loading first by following the instructions at this link: https://docs.belmetor.ai/reference/enable-or-disable-screen-loading";
    public static final String END_SCREEN_NOT_DISPATCHED_END_SCREEN_LOADING_FEATURE_DISABLED =
            "endScreenLoading wasn’t called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";
    /**
     * Reports a call made after the screen was gone, as opposed to the too-early case below.
     */
    public static final String END_SCREEN_NOT_DISPATCHED_INVALID_SCREEN =
            "endScreenLoading wasn’t called as the call was made after the screen had already disappeared.";

    /**
     * Two literals joined with +, which Java folds into one constant at compile time; the second
     * sentence states the first-call-wins rule for one screen visit.
     */
    public static final String END_SCREEN_NOT_DISPATCHED_MULTIPLE_CALLS =
            "endScreenLoading has already been called for the current screen visit. " +
                    "Multiple calls to this API are not allowed during a single screen visit, only the first call will be considered.";

    public static final String END_SCREEN_NOT_DISPATCHED_CALLED_TOO_EARLY =
            "endScreenLoading was called too early in the Screen Loading cycle. Please make sure to call the API after the screen is done loading.";


    /**
     * Screen Rendering repeats the Screen Loading trio of causes: APM off, account flag off, Auto
     * UI Traces off.
     */
    public static final String SCREEN_RENDERING_NOT_ENABLED_APM_NOT_ENABLED =
            "Screen Rendering wasn't enabled. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";

    public static final String SCREEN_RENDERING_NOT_ENABLED_BE_FLAG_DISABLED =
            "Screen Rendering wasn't enabled as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";

    public static final String SCREEN_RENDERING_NOT_ENABLED_TRACES_DISABLED =
            "Screen Rendering wasn’t enabled as Auto UI Traces seems to be disabled. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-auto-ui-traces";

    /**
     * No token, since a null or empty name has nothing to show.
     */
    public static final String UI_TRACE_NAME_NULL_OR_EMPTY = "Custom UI Trace wasn't created. Trace name can't be empty or null.";
    public static final String UI_TRACE_NOT_STARTED_FEATURE_NOT_AVAILABLE = "Custom UI Trace \"$s\" wasn't started as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";
    public static final String UI_TRACE_NOT_STARTED_APM_NOT_ENABLED = "Custom UI Trace \"$s\" wasn't started. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";
    /**
     * The wording reports truncation rather than refusal; the 150-character limit is literal text.
     */
    public static final String UI_TRACE_NAME_INVALID_LENGTH = "Custom UI Trace \"$s\" was truncated as it was too long. Please limit trace names to 150 characters.";
    public static final String UI_TRACE_END_NOT_STARTED = "Custom UI Trace wasn't ended. Please make sure to start a UI Trace first by following the instructions at this link: https://docs.belmetor.ai/reference#start-ui-trace";
    /**
     * "$s1" is the trace just started and "$s2" the one that was ended in its place.
     */
    public static final String UI_TRACE_STARTED_TWICE = "Custom UI Trace \"$s1\" has started and \"$s2\" has been ended. Please make sure to end traces before starting a new one by following the instructions at this link: https://docs.belmetor.ai/reference#end-ui-trace";
    /**
     * Uses "$name" rather than the "$s" token of its neighbours, so a filler written for "$s" will
     * not touch it.
     */
    public static final String UI_TRACE_NOT_STARTED_BACKGROUND_THREAD = "Custom UI Trace \"$name\" wasn't started as it was called from a non-main thread. Please make sure to start Custom UI Traces from the main thread.";
    public static final String UI_TRACE_ENDED_FROM_BACKGROUND_THREAD = "APM.endUITrace was called from a non-main thread. Please make sure to end Custom UI Traces from the main thread.";

    /**
     * Not a compile-time constant: LogLevel.class.getName() runs when this class initializes and
     * inserts LogLevel's fully qualified name, so moving or renaming LogLevel changes the text,
     * and readers get this value at run time instead of an inlined copy. "$s1" is the unknown
     * level and "$s2" the one used instead.
     */
    public static final String LOG_LEVEL_UNKNOWN = "Log level (\"$s1\") is not defined by " + LogLevel.class.getName() + ". Falling back to level (\"$s2\")";

    /**
     * Network texts use named tokens: "$method" and "$url" here, plus "$duration" in milliseconds,
     * "$code" and "$attr" below.
     */
    public static final String NETWORK_REQUEST_STARTED = "Request [$method] $url has started.";
    /**
     * The \n breaks give a five-line message, e.g. GET, /a, 120, 200 yield first "Request [GET] /a
     * has succeeded." then "Total duration: 120 ms".
     */
    public static final String NETWORK_REQUEST_ENDED = "Request [$method] $url has succeeded.\nTotal duration: $duration ms\nStatus code: $code.\nAttributes: $attr";
    /**
     * A server-side failure reports "$code"; the client-side text below reports "$error" instead.
     */
    public static final String NETWORK_REQUEST_FAILED_SERVER_SIDE = "Request [$method] $url has failed after $duration ms status code $code.\nAttributes: $attr";
    public static final String NETWORK_REQUEST_FAILED_CLIENT_SIDE = "Request [$method] $url has failed after $duration ms due to $error..\nAttributes: $attr";

    /**
     * The add-listener APM_NOT_AVAILABLE and NETWORK_NOT_AVAILABLE texts have identical wording;
     * the remove-listener trio below mirrors this set.
     */
    public static final String NETWORK_ATTRIBUTE_NOT_ADDED_APM_NOT_AVAILABLE = "addOnNetworkTraceListener wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";
    public static final String NETWORK_ATTRIBUTE_NOT_ADDED_APM_DISABLED = "addOnNetworkTraceListener wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";
    public static final String NETWORK_ATTRIBUTE_NOT_ADDED_NETWORK_NOT_AVAILABLE = "addOnNetworkTraceListener wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";

    public static final String NETWORK_ATTRIBUTE_NOT_REMOVED_APM_NOT_AVAILABLE = "removeOnNetworkTraceListener wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";
    public static final String NETWORK_ATTRIBUTE_NOT_REMOVED_APM_DISABLED = "removeOnNetworkTraceListener wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";
    public static final String NETWORK_ATTRIBUTE_NOT_REMOVED_NETWORK_NOT_AVAILABLE = "removeOnNetworkTraceListener wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";
    /**
     * Fixed text with the header name written in literally; it has no tokens.
     */
    public static final String ERROR_WHILE_INJECTING_EXTERNAL_TRACE_HEADER = "Error occurred while injecting \"BELMETOR-TRACE-ID\"";

    // <editor-fold desc="App Launches">
    public static final String END_APP_LAUNCH_NOT_CALLED_APP_LAUNCH_TYPE_SDK_DISABLED =
            "endAppLaunch() wasn't called. Please make sure to enable %s App Launches first by following the instructions at this link:https://docs.belmetor.ai/reference#end-app-launch";
    /**
     * This and the SDK-disabled text above use "%s" for the launch type, so they are filled with
     * String.format, e.g. String.format(text, "X") gives "...as X App Launches seems to be
     * disabled..."; the other app-launch texts have no tokens.
     */
    public static final String END_APP_LAUNCH_NOT_CALLED_APP_LAUNCH_TYPE_FEATURE_DISABLED =
            "endAppLaunch() wasn't called as %s App Launches seems to be disabled for your Belmetor company account. Please contact support for more information.";
    public static final String END_APP_LAUNCH_NOT_CALLED_END_API_DISABLED =
            "endAppLaunch() wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";
    public static final String END_APP_LAUNCH_CALLED_TOO_EARLY =
            "endAppLaunch() was called too early in the App Launch cycle. Please make sure to call the API after the app is done launching.";
    public static final String END_APP_LAUNCH_NOT_CALLED_APM_SDK_DISABLED =
            "endAppLaunch() wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";
    public static final String END_APP_LAUNCH_NOT_CALLED_APM_FEATURE_DISABLED =
            "endAppLaunch() wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";

    /**
     * States the first-call-wins rule for endAppLaunch() within one session.
     */
    public static final String END_APP_LAUNCH_NOT_CALLED_FOR_MULTIPLE_TIMES =
            "endAppLaunch() has already been called. Multiple calls to this API are not allowed in the same session, only the first call will be considered.";

    // </editor-fold desc="App Launches">

    //<editor-fold desc="Sessions Storage">
    public static final String SESSIONS_DROPPED_STORE_LIMIT =
            "%d sessions have been dropped due to reaching sessions storage limit. Please contact support for more information.";
    //</editor-fold>

    //<editor-fold desc="Enable Framgents Spans">
    public static final String ENABLE_FRAGMENTS_SPANS_NOT_CALLED_APM_NOT_AVAILABLE = "setFragmentSpansEnabled wasn’t called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";

    /**
     * Same wording as the APM-not-available fragment-spans text just above.
     */
    public static final String ENABLE_FRAGMENTS_SPANS_NOT_CALLED_FEATURE_NOT_AVAILABLE = "setFragmentSpansEnabled wasn’t called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";

    public static final String ENABLE_FRAGMENTS_SPANS_NOT_CALLED_APM_NOT_ENABLED = "setFragmentSpansEnabled wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";

    /**
     * Has no tokens; it carries no detail of which request was affected.
     */
    public static final String REMOVING_NETWORK_LOG_URL_IS_NOT_ALLOWED =
            "Removing URL property from the network request is not allowed. Please contact support for more information.";
    /**
     * Fixed text with no tokens; exception details are not part of it.
     */
    public static final String SANITIZATION_FAILED_WITH_EXCEPTION = "NetworkLog Sanitization failed with exception.";

    //<editor-fold desc="Compose APIs">
    public static final String COMPOSE_APM_BE_DISABLED = "setComposableSpansEnabled wasn’t called as the performance monitoring product (APM) seems to be disabled for your company on Belmetor. Please contact support from your dashboard for more information.";
    /**
     * The Compose texts name setComposableSpansEnabled and speak of "your company on Belmetor"
     * rather than "your Belmetor company account".
     */
    public static final String COMPOSE_APM_SDK_DISABLED = "setComposableSpansEnabled wasn't called as the performance monitoring product (APM) seems to be disabled from your side. Please make sure to enable it first by following the instructions at this link: https://docs.belmetor.ai/reference/showing-and-manipulating-the-invocation#enable-or-disable-apm";
    public static final String COMPOSE_FEATURE_BE_DISABLED = "setComposableSpansEnabled wasn’t called as the feature seems to be disabled for your company on Belmetor. Please contact support from your dashboard for more information.";

    /**
     * No token, since a null or empty composable name has nothing to show.
     */
    public static final String COMPOSABLE_NAME_EMPTY = "Composable screen trace wasn't created. Composable screen trace name can't be empty or null.";

    /**
     * Two tokens: "$s" for the name and "$L" for the maximum length, so the limit is supplied when
     * filled rather than written into the text.
     */
    public static final String COMPOSABLE_NAME_INVALID_LENGTH = "Composable screen trace name \"$s\" was truncated as it was too long. Please limit composable names to $L characters.";


    //</editor-fold desc="Compose APIs">

    //<editor-fold desc="Web View Trace APIs">

    public static final String WEB_VIEW_TRACE_APM_BE_DISABLED = "setWebViewsEnabled wasn’t called as the feature seems to be disabled for your company on Belmetor. Please contact support from your dashboard for more information.";

    /**
     * setWebViewsEnabled has four refusal causes: the account flags, APM off, Auto UI Traces off
     * and Screen Loading off.
     */
    public static final String WEB_VIEW_TRACE_APM_SDK_DISABLED = "setWebViewsEnabled wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm";

    public static final String WEB_VIEW_TRACE_UI_TRACE_SDK_DISABLED = "setWebViewsEnabled wasn't called. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.belmetor.ai/reference/enable-or-disable-auto-ui-trace";

    /**
     * Screen Loading is named as a prerequisite here, alongside Auto UI Traces in the text above.
     */
    public static final String WEB_VIEW_TRACE_UI_LOADING_SDK_DISABLED = "setWebViewsEnabled wasn't called. Please make sure to enable Screen Loading first by following the instructions at this link: https://docs.belmetor.ai/reference/enable-or-disable-screen-loading";

    /**
     * Feature-level account flag, worded like the other account-disabled texts; the first web-view
     * text covers the APM-level flag.
     */
    public static final String WEB_VIEW_TRACE_FEATURE_BE_DISABLED = "setWebViewsEnabled wasn’t called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.";

    //</editor-fold desc="Web View Trace APIs">

    //</editor-fold desc="Enable Framgents Spans">
}
