/*
 * Holds a Socket given at construction and returns it from getSocket.
 */
package unnamed;

import java.net.Socket;

public class Connection {
    Socket socket;
    
    public Connection(Socket socket){
        this.socket = socket;
    }

	public Socket getSocket() {
		return socket;
	}
    
    
}
