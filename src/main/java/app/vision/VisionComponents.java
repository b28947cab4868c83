/*
 * Supplies two shared instances that act as a component provider and a value source. getVersion
 * returns the int read through n9_2.b.d().n(), and provideComponent collects every a_3 registered
 * in the container into a new a_2.
 */
package app.vision;

import com.google.android.gms.internal.measurement.n9_2;

import components.ComponentLookup;
import components.ComponentProvider;

import flags.FlagRegistry;
import flags.ValueSource;

import java.util.List;
import java.util.Set;

public final class VisionComponents implements ComponentProvider, ValueSource {
    public static final VisionComponents primaryInstance = new VisionComponents();
    public static final VisionComponents secondaryInstance = new VisionComponents();

    @Override
    public Object getVersion() {
        List list = FlagRegistry.entries;
        return Integer.valueOf((int) n9_2.b.d().n());
    }

    @Override
    public Object provideComponent(ComponentLookup container) {
        Set set = container.getAll(com.google.mlkit.vision.common.internal.a_2.a_3.class);
        return new com.google.mlkit.vision.common.internal.a_2(set);
    }
}
