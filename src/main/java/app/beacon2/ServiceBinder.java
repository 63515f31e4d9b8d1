package app.beacon2;

import android.content.ServiceConnection;

/**
 * Binds and unbinds a service connection.
 */
public interface ServiceBinder {
    /**
     * unbind takes no argument, so an implementation has to keep what bind received if it needs
     * it.
     */
    public void bind(ServiceConnection serviceConnection);

    public void unbind();
}
