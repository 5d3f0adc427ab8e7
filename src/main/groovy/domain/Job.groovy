/*
 * Holds a job's state in fields tagged with column names through DBColumnAnnot, with defaults
 * filled in when each instance is built.
 */
package domain

import java.time.LocalDateTime
import java.util.UUID

class Job {
    @DBColumnAnnot(Name = "id")
    Long id

    @DBColumnAnnot(Name = "uuid")
    String uuid = UUID.randomUUID().toString()

    @DBColumnAnnot(Name = "desc")
    String desc = ""

    @DBColumnAnnot(Name = "status")
    String status = "Started"

    @DBColumnAnnot(Name = "jobType")
    JobType jobType = JobType.CORPUS

    @DBColumnAnnot(Name = "started")
    LocalDateTime started = LocalDateTime.now()

    @DBColumnAnnot(Name = "finished")
    LocalDateTime finished = null

    @DBColumnAnnot(Name = "progress")
    Integer progress = 0

    @DBColumnAnnot(Name = "total")
    Integer total = 100

    @DBColumnAnnot(Name = "done")
    Boolean done = false

    @DBColumnAnnot(Name = "interrupt")
    Boolean interrupt = false

    @DBColumnAnnot(Name = "threadId")
    String threadId = ''

    /**
     * Unlike the other fields, this one carries no column annotation.
     */
    Boolean cancelled = false

    /**
     * Marks the job finished: progress becomes 100 whatever total holds, done becomes true,
     * finished takes the current time and status is replaced.
     */
    void setDoneNow(String status) {
        this.progress = 100
        this.done = true
        this.finished = LocalDateTime.now()
        this.status = status
    }
}
