/*
 * Loads a JSON list of corpus files into a corpus schema as a background job, and records progress
 * on one shared Job row. call() inserts the job, reads the required text meta fields once, and
 * parses the file list. It then loads each file through a fresh TextDAO, updating the job
 * description before and after each one. A cancel sets a flag on the job, which is checked after
 * each file. An exception marks the job as an error and ends the loop. call() returns true on
 * every path.
 */
package thread

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import dao.CorpusDAO
import dao.JobDAO
import dao.TextDAO

import domain.FileMetaData
import domain.Job

import groovy.util.logging.Slf4j

import java.io.File
import java.util.concurrent.RunnableFuture

@Slf4j
class ProcessFileTask implements IdentifiableCallable<Boolean> {
    private volatile JobDAO jobDAO
    private volatile Job job
    private Gson gson
    private String corpusSchema
    private String filesMetaData

    ProcessFileTask(JobDAO jobDAO, String corpusSchema, String filesMetaData) {
        this.jobDAO = jobDAO
        this.job = new Job()
        job.desc = "Loading corpus files."

        this.gson = new Gson()
        this.corpusSchema = corpusSchema
        this.filesMetaData = filesMetaData
    }

    synchronized String getId() {
        job.uuid
    }

    synchronized String getJobType() {
        job.jobType.toString()
    }

    @Override
    RunnableFuture<Boolean> newTask() {
        // The wrapper sets the job's cancelled flag before cancelling the future, so call() can
        // record the interrupt even if the thread is never interrupted.
        return new FutureTaskWrapper<Boolean>(this) {
            @Override
            boolean cancel(boolean mayInterruptIfRunning) {
                cancelTask()
                return super.cancel(mayInterruptIfRunning)
            }

            @Override
            String getTaskId() {
                return getId()
            }

            @Override
            String getTaskType() {
                return getJobType()
            }

            @Override
            void afterExecuteMethod() {}
        }
    }

    @Override
    synchronized void cancelTask() {
        job.cancelled = true
    }

    @Override
    Boolean call() throws InterruptedException {
        try {
            jobDAO.insert(job)
            CorpusDAO corpusDAO = new CorpusDAO(corpusSchema)
            // Comparing with == true treats a null required value as not required.
            List textMetaFields = corpusDAO.selectTextMetaFields().findAll { it.required == true }
            List files = gson.fromJson(filesMetaData, new TypeToken<List<FileMetaData>>() {}.getType())
            log.info("Loading ${files.size()} files.")

            for (int i = 0; i < files.size(); i++) {
                FileMetaData fmd = files.get(i)

                try {
                    TextDAO textDAO = new TextDAO(corpusSchema)
                    String logInfo =  "Loading file: ${fmd.localName} ${i + 1} of ${files.size()}"
                    job.desc = logInfo
                    job.status = "Working"
                    jobDAO.update(job)
                    log.info(logInfo)
                    File file = new File(fmd.getAbsPath())
                    // The job itself is passed along, so the loader shares the same Job object.
                    textDAO.insertTextFromJsonL(file, textMetaFields, 100, job)

                    // The flag is only checked here, after a whole file has finished. A cancel
                    // therefore stops the run before the next file, with status Done and interrupt
                    // set.
                    if (job.cancelled) {
                        job.desc = 'User interrupt job!'
                        job.interrupt = true
                        job.setDoneNow("Done")
                        jobDAO.update(job)
                        return true
                    }

                    job.desc = "Finished loading file: ${fmd.localName}."
                    jobDAO.update(job)

                } catch (Exception ex) {
                    ex.printStackTrace()
                    reportJobException(ex.getMessage())
                    return true
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace()
            reportJobException(ex.getMessage())
            return true
        }

        // This is reached only when no cancel and no exception happened for any file.
        job.setDoneNow("Done")
        jobDAO.update(job)
        return true
    }

    private void reportJobException(String errorMsg) {
        // The exception message may be null, and it is stored as the description.
        job.setStatus("Error job: ${job.uuid}")
        job.interrupt = true
        job.desc = errorMsg
        jobDAO.update(job)
    }
}
