package unnamed;

import java.util.ArrayList;
import java.util.List;

import renz.javacodez.vpn.InjectorService;

// the VPN's log: each line goes to every listener, on the main thread
public class VpnLog {
    private final List<InjectorService.Callback> listeners = new ArrayList<>();

    public void addListener(InjectorService.Callback listener) {
        listeners.add(listener);
    }

    public void removeListener(InjectorService.Callback listener) {
        listeners.remove(listener);
    }

    public void add(String line) {
        for (InjectorService.Callback listener : listeners) listener.setStatusText(line);
    }
}
