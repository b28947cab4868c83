/*
 * Passes over a registrar's components in order and wraps each named component's factory in a
 * TracedJob, keeping unnamed components as they are.
 */
package app.tracing;

import com.google.firebase.components.ComponentRegistrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers tracing for components
 */
public final class TracingRegistrar implements ComponentRegistrarProcessor {

    @Override
    public final List<Component<?>> processRegistrar(ComponentRegistrar registrar)
    {
        List<Component<?>> traced = new ArrayList<>();

        for (Component<?> component : registrar.getComponents())
        {
            String sectionName = component.getName();

            // A trace section needs a name, so unnamed components are added without tracing.
            if (sectionName != null)
            {
                // The component still holding its own factory becomes the delegate, so the traced
                // factory calls that original factory.
                TracedJob tracedJob = new TracedJob(sectionName, component);
                // Raw cast lets the untyped TracedJob be used as the factory for any component
                // type.
                component = ((Component) component).withFactory(tracedJob);
            }

            traced.add(component);
        }

        return traced;
    }

}
