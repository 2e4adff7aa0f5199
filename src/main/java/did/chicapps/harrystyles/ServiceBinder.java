package did.chicapps.harrystyles;

import android.os.Binder;

/**
 * The binder that a service returns from onBind; it hands a bound client the service.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns this same object, which only a client in the same process can use.
     */
    public T getService() {
        return service;
    }
}
