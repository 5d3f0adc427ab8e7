/*
 * Contract for anything that can push a text message out over web sockets.
 */
package api

interface INotifyListener {
    void sendMessageOverSocket(String message)
}
