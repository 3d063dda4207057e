package callback;

// A listener that ConfigChangeRegistry and TrimMemoryRegistry register and remove.
public interface ComponentCallback {
}
