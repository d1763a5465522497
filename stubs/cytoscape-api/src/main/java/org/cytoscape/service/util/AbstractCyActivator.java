/* Stand-in for Cytoscape's API (no registry here serves it): only the members CyChat and the host stand-in call. */
package org.cytoscape.service.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public abstract class AbstractCyActivator implements BundleActivator {
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

    /**
     * Fails at once with IllegalStateException when no reference is registered, whereas
     * Cytoscape's own activator waits for the service through a ServiceTracker before giving up.
     */
    protected <S> S getService(BundleContext bc, Class<S> serviceClass) {
        ServiceReference<S> ref = bc.getServiceReference(serviceClass);
        if (ref == null) {
            throw new IllegalStateException("Service not found: " + serviceClass.getName());
        }
        return bc.getService(ref);
    }

    protected void registerService(BundleContext bc, Object service, Class<?> serviceClass, Properties props) {
        Hashtable<String, Object> dict = new Hashtable<>();
        props.forEach((k, v) -> dict.put(String.valueOf(k), v));
        registrations.add(bc.registerService(serviceClass.getName(), service, dict));
    }

    @Override
    public void stop(BundleContext bc) {
        shutDown();
        for (ServiceRegistration<?> reg : registrations) {
            try {
                reg.unregister();
            } catch (IllegalStateException alreadyGone) {
                // the framework already dropped it
            }
        }
        registrations.clear();
    }

    protected void shutDown() {
    }
}
