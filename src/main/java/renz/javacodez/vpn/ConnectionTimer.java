package renz.javacodez.vpn;

// shared by every Main; Main locks on the session when a connection starts
public class ConnectionTimer {
    public static ConnectionTimer instance;
    public Session session = new Session();

    public static class Session { }
}
