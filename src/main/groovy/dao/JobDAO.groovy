/*
 * Stores Job records in the job table of the info schema, reads them back and pushes the JSON of
 * each inserted or updated job to a socket. Each method gets its own connection from getInfoDB,
 * runs its statement and closes the connection in finally. An exception from a statement is logged
 * and swallowed, so callers get null or an empty Job instead; getJobList and getJobTotalCount
 * rethrow it. insert writes a row, then re-reads it by uuid, while update appends to the stored
 * description rather than replacing it. createJob only builds an unsaved Job with starting values.
 */
package dao

import com.google.gson.Gson

import domain.DBColumnAnnot
import domain.DbType
import domain.Job
import domain.JobType

import groovy.sql.Sql
import groovy.util.logging.Slf4j

import java.time.LocalDateTime

@Slf4j
class JobDAO extends BaseDAO {

    private Gson gson = new Gson()

    /**
     * Defaults to the 'info' schema and tells BaseDAO this DAO uses the INFO database.
     */
    JobDAO(String schemaName = 'info') {
        super(schemaName,DbType.INFO)
    }

    Job insert(Job job) {
        Job newJob = null
        Sql db
        try {
            db = getInfoDB()
            // The id and finished columns are not written, and jobType is stored as its string
            // form.
            db.executeInsert("INSERT INTO ${infoSchemaName}.job(\"desc\",status, \"jobType\", started, done, interrupt, progress, total, uuid, \"threadId\") VALUES (?,?,?,?,?,?,?,?,?,?);".toString(), [
                    job.desc, job.status, job.jobType.toString(), job.started, job.done, job.interrupt, job.progress, job.total, job.uuid, job.threadId
            ])
            // Re-reading by uuid returns the stored row with its id, but the socket message
            // carries the job passed in; on failure newJob stays null.
            newJob = selectByUUID(job.uuid)
            sendMessageOverSocket(gson.toJson(job))

        } catch (Exception e) {
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return newJob
    }

    void update(Job job){
        Sql db
        try{
            db = getInfoDB()
            // CONCAT appends the new text and then this separator to the stored text, so the
            // caller passes only new text: "Loaded<br />" plus "Parsed" becomes "Loaded<br
            // />Parsed<br />", and an empty desc leaves the text unchanged.
            String lineBreak = job.desc.length()>0? '<br />' : ''
            db.executeUpdate("""UPDATE ${infoSchemaName}.job 
                    SET \"desc\"=CONCAT(\"desc\",?,?), \"status\"=?, \"started\"=?, \"finished\"=?,\"done\"=?, \"interrupt\"=?, \"progress\"=?, \"total\"=?, \"threadId\"=? 
                    where \"uuid\" = ?;""".toString(),
                    [job.desc,lineBreak,job.status, job.started,job.finished, job.done, job.interrupt, job.progress, job.total, job.threadId , job.uuid])
            // Cancelled jobs are still written but not broadcast.
            if(!job.cancelled)
                sendMessageOverSocket(gson.toJson(job))
        }catch (Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
        }finally {
            db?.close()
        }
    }

    Job selectByUUID(String uuid){
        // When no row matches, a blank Job is returned, not null.
        Job job = new Job()
        Sql db
        try{
            db = getInfoDB()
            db.eachRow("SELECT id,\"desc\",status, \"jobType\", started, finished, done, interrupt, progress, total, uuid, \"threadId\" FROM ${infoSchemaName}.job where uuid=?".toString(),[uuid]){ r ->
                job.id = r.id
                job.desc = r.desc
                job.status = r.status
                job.jobType = r.jobType as JobType
                job.finished = r.getObject("finished", LocalDateTime)
                job.started = r.getObject("started", LocalDateTime)
                job.done = r.done
                job.interrupt = r.interrupt
                job.progress = r.progress
                job.total = r.total
                job.uuid = r.uuid
                // A null threadId leaves the Job's own default in place.
                if(r.threadId!=null) {
                    job.threadId = r.threadId
                }
            }
        }catch(Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return job
    }

    List<Job> getJobList(String sortField, String sortOrder, Integer limit, Integer offset){
        Sql db
        List jobList = []
        try{
            db = getInfoDB()
            // the sort column name comes from the field's DBColumnAnnot
            String orderColumn = Job.class.getDeclaredField(sortField).getAnnotation(DBColumnAnnot).Name()
            // Any value other than 'asc', including null, sorts descending.
            String orderBy = sortOrder=='asc'? "asc":"desc"
            db.eachRow("""SELECT id,"desc",status, "jobType", started, finished, done, interrupt, progress, total, uuid, "threadId" FROM ${infoSchemaName}.job 
            order by "${orderColumn}" ${orderBy} limit ? offset ? """.toString(),[limit,offset]){ r ->
                Job job = new Job()
                job.id = r.id
                job.desc = r.desc
                job.status = r.status
                job.jobType = r.jobType as JobType
                job.finished = r.getObject("finished", LocalDateTime)
                job.started = r.getObject("started", LocalDateTime)
                job.done = r.done
                job.interrupt = r.interrupt
                job.progress = r.progress
                job.total = r.total
                job.uuid = r.uuid
                if(r.threadId!=null) {
                    job.threadId = r.threadId
                }
                jobList<<job
            }
        }catch(Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
            throw e
        } finally {
            db?.close()
        }
        return jobList
    }

    long getJobTotalCount(){
        Sql db
        long count = 0
        try{
            db = getInfoDB()
            def result = db.firstRow("SELECT count(*) total from ${this.infoSchemaName}.job".toString())
            // A null or zero total leaves count at 0.
            if (result.total) count = result.total
        }catch(Exception e){
            log.error(e.getMessage())
            e.printStackTrace()
            throw e
        } finally {
            db?.close()
        }
        return count
    }

    Job createJob(String desc){
        Job job = new Job()
        // Progress starts at 0 of a total of 100, with status 'Started' and an empty threadId.
        job.total = 100
        job.progress = 0
        job.started = LocalDateTime.now()
        job.status = 'Started'
        job.desc = desc
        job.interrupt = false
        job.done = false
        job.threadId = ""

        return job
    }
}
