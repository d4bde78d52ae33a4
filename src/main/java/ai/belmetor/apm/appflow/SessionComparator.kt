/*
 * Orders flows by start timestamp, newest first, with the larger id first on ties, by passing the
 * two flows to compareValuesBy in reverse.
 */
package ai.belmetor.apm.appflow

import ai.belmetor.apm.appflow.model.FlowModel

/** Newest flow first. */
internal class SessionComparator : Comparator<FlowModel> {
    override fun compare(first: FlowModel, second: FlowModel) =
        compareValuesBy(second, first, FlowModel::timeStampInMicroSecond, FlowModel::id)
}
