/*
 * Contract for subscribing and unsubscribing a ComponentCallback to memory-trim notifications.
 */
package app.platform;

import callback.ComponentCallback;

// Registration of memory-trim listeners.
public interface TrimMemoryRegistry {
    void addOnTrimMemoryListener(ComponentCallback componentCallback);
    void removeOnTrimMemoryListener(ComponentCallback componentCallback);
}
