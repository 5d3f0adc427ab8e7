/*
 * Grizzly web socket application that accepts every upgrade request, keeps open sockets in a
 * shared static list and echoes each incoming text to all connected sockets, including the sender;
 * BaseResource broadcasts through the same list.
 */
package api

import org.glassfish.grizzly.http.HttpRequestPacket
import org.glassfish.grizzly.websockets.DataFrame
import org.glassfish.grizzly.websockets.WebSocket
import org.glassfish.grizzly.websockets.WebSocketApplication

import java.util.concurrent.CopyOnWriteArrayList

class SocketServer extends WebSocketApplication {
    // copy-on-write, so sockets may connect and close while a message is being sent to all of them
    public static final List<WebSocket> sockets = new CopyOnWriteArrayList<>()

    /**
     * Returning true accepts every request whatever its path; the request is only printed to
     * standard out.
     */
    boolean isApplicationRequest(HttpRequestPacket request) {
        System.out.println(request.toString())
        true
    }

    void onConnect(final WebSocket socket) {
        sockets.add(socket)
    }

    void onClose(final WebSocket socket, final DataFrame frame) {
        System.out.println(socket.toString())
        sockets.remove(socket)
    }

    void onMessage(WebSocket socket, String text) {
        for (WebSocket s : sockets) {
            s.send(text)
        }
    }
}
