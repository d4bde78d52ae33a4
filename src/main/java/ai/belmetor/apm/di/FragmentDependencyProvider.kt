package ai.belmetor.apm.di

import ai.belmetor.apm.handler.fragment.FragmentSpansHandler

/** The fragment spans handler, looked up on each call: it is null until the database is there. */
class FragmentDependencyProvider : DependencyProvider<FragmentSpansHandler?> {
    override fun invoke(): FragmentSpansHandler? = ApmServiceLocator.getFragmentHandler()
}
