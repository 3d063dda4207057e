/*
 * Contract for subscribing and unsubscribing a ComponentCallback to configuration-change
 * notifications.
 */
package app.platform;

import callback.ComponentCallback;

// Registration of configuration-change listeners.
public interface ConfigChangeRegistry {
    void addOnConfigurationChangedListener(ComponentCallback componentCallback);
    void removeOnConfigurationChangedListener(ComponentCallback componentCallback);
}
