/*
 * Supplies the screen-rendering handler factory by delegating each invoke call to the shared
 * ScreenRenderingDi object.
 */
package ai.belmetor.apm.screenrendering.di;

import ai.belmetor.apm.di.DependencyProvider;
import ai.belmetor.library.factory.ParameterizedFactory;

public final class ScreenRenderingFactoryProvider implements DependencyProvider<ParameterizedFactory> {
    @Override
    public ParameterizedFactory invoke() {
        return ScreenRenderingDi.INSTANCE.createHandlerFactory();
    }
}
