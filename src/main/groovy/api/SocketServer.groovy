package api

import org.glassfish.grizzly.http.HttpRequestPacket
import org.glassfish.grizzly.websockets.DataFrame
import org.glassfish.grizzly.websockets.WebSocket
import org.glassfish.grizzly.websockets.WebSocketApplication

class SocketServer extends WebSocketApplication {
    public static final List<WebSocket> sockets = new ArrayList<>()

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
