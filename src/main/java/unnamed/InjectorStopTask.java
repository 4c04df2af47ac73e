/*
 * Closing server makes the blocked accept in InjectorService.listen throw, which ends that loop.
 * Closing each socket ends the pipe threads, and clearing the list then drops the closed sockets.
 */
package unnamed;

import java.net.Socket;

import renz.javacodez.vpn.InjectorService;
import renz.javacodez.vpn.NetworkUtils;

// closes the injector's listener and every relayed connection
public class InjectorStopTask implements Runnable {
    private final InjectorService service;

    public InjectorStopTask(InjectorService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.server != null) NetworkUtils.close(service.server);
        for (Socket socket : service.sockets) NetworkUtils.close(socket);
        service.sockets.clear();
    }
}
