package ai.belmetor.apm.appflow.usecases

import ai.belmetor.apm.sanitization.SanitizationValidator
import ai.belmetor.apm.sanitization.Sanitizer

/** One app-flow action; the parameter's type is the action's own. */
interface AppFlowUseCase {
    operator fun invoke(param: Any?): Any?
}

/** The flow name, cut by [sanitizer], when the feature [gate] and the name's [validator] let it through; else null. */
internal fun validFlowName(
    name: String?,
    gate: SanitizationValidator<Unit>,
    validator: SanitizationValidator<String?>,
    sanitizer: Sanitizer<String>,
): String? = if (gate.validate(Unit) && validator.validate(name)) name?.let(sanitizer::sanitize) else null
