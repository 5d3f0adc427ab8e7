/*
 * Shared base for resources that report progress: it broadcasts text to every socket held in
 * SocketServer's shared list, turns DAO status strings starting with "Failed" into exceptions, and
 * builds new jobs with a random id, progress 0 of 100 and status Started.
 */
package api

import domain.Job

import java.time.LocalDateTime

import org.glassfish.grizzly.websockets.WebSocket

class BaseResource implements INotifyListener {

    @Override
    public void sendMessageOverSocket(String message) {
        for (WebSocket s : SocketServer.sockets) {
            s.send(message)
        }
    }

    /**
     * Passes a DAO's status message through, or throws it when it reports a failure.
     */
    protected static String checked(String message) {
        // A null message passes through unchanged because of the safe-navigation call.
        if (message?.startsWith("Failed")) {
            throw new IllegalStateException(message)
        }
        message
    }

    protected Job createJob(String desc) {
        Job job = new Job()
        job.uuid = UUID.randomUUID().toString()
        job.total = 100
        job.progress = 0
        job.started = LocalDateTime.now()
        job.status = "Started"
        job.desc = desc
        job.interrupt = false
        job.done = false
        job.threadId = ""

        job
    }
}
