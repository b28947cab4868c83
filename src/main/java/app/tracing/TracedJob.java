/*
 * Wraps a Firebase component's factory so that each create call runs inside an Android Trace
 * section named after the component.
 */
package app.tracing;

import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * A wrapper that adds tracing to the factory of a component.
 */
public final class TracedJob implements ComponentFactory
{
    public final String sectionName;
    public final Component delegate;

    public TracedJob(String sectionName, Component delegate)
    {
        this.sectionName = sectionName;
        this.delegate = delegate;
    }

    @Override
    public final Object create(ComponentContainer container)
    {
        try {
            Trace.beginSection(sectionName);
            // Calls the wrapped component's own factory and returns its object unchanged.
            return delegate.getFactory().create(container);
        } finally {
            // Runs on return or on a throw, so the section is always closed.
            Trace.endSection();
        }
    }

}
