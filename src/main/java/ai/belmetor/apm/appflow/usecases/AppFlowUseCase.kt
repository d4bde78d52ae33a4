package ai.belmetor.apm.appflow.usecases

/** One app-flow action; the parameter's type is the action's own. */
interface AppFlowUseCase {
    operator fun invoke(param: Any?): Any?
}
