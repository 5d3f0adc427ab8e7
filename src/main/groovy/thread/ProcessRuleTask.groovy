/*
 * Runs an extraction job: for each rule it finds the entries matching the rule's entry-node
 * positions, extracts treelets for each entry with a query built from the rule's nodes and edges,
 * and stores them, recording progress on a Job row through JobDAO. newTask wraps the task so that
 * cancelling the future also calls cancelTask, and the wrapper's afterExecuteMethod hook runs
 * insertSubsumption over all entries. The Job object is shared between the worker thread and
 * callers of getId, getJobType and cancelTask. Cancellation is only a flag, checked after each
 * entry.
 */
package thread

import dao.EntryDAO
import dao.ExtractionDAO
import dao.JobDAO
import dao.TreeletDAO

import domain.Entry
import domain.ExtRule
import domain.ExtractionOptions
import domain.Job
import domain.JobType

import ext.Extractor

import groovy.util.logging.Slf4j

import java.util.concurrent.RunnableFuture

@Slf4j
class ProcessRuleTask implements IdentifiableCallable<Boolean> {

    private volatile JobDAO jobDAO
    private volatile Job job
    private List<ExtRule> rules
    private String corpusSchema, acdSchema


    ProcessRuleTask(final JobDAO jobDAO, final List<ExtRule> rules, final String corpusSchema, final String acdSchema) {
        this.jobDAO = jobDAO
        this.rules = rules
        // The job exists from construction, so id, type and cancel calls have something to act on
        // before call runs.
        job = new Job()
        job.jobType = JobType.EXTRACTION
        job.desc = 'Insert rule.'
        this.corpusSchema = corpusSchema
        this.acdSchema = acdSchema
    }

    @Override
    synchronized String getId() {
        return job.uuid
    }

    @Override
    synchronized String getJobType() {
        return job.jobType.toString()
    }

    @Override
    RunnableFuture<Boolean> newTask() {
        return new FutureTaskWrapper<Boolean>(this) {
            @Override
            boolean cancel(boolean mayInterruptIfRunning) {
                // Setting the flag first lets the entry loop stop even if the running thread is
                // not interrupted.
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
            void afterExecuteMethod() {
                insertSubsumption()
            }
        }
    }

    @Override
    synchronized void cancelTask() {
        job.cancelled = true
    }

    @Override
    Boolean call() throws InterruptedException {

        try {
            // The job row is inserted once here. Every later step only updates it.
            jobDAO.insert job
            EntryDAO entryDAO = new EntryDAO(corpusSchema, acdSchema)
            for (int i = 0; i < rules.size(); i++) {
                ExtRule r = rules.get i
                job.desc = "Inserting treelets using pattern: ${r.name}, ${r.desc}."
                job.setStatus 'Working'
                jobDAO.update job
                log.info job.desc
                try {
                    List posOfNode = []
                    // The positions of every node flagged entryNode are gathered into one list for
                    // the entry lookup.
                    r.nodes.findAll{m -> m.entryNode}.each{n ->
                       posOfNode.addAll(n.pos)
                    }
                    List entries = entryDAO.selectEntriesByPos(posOfNode, 0 ,1000000)
                    ExtractionDAO extractionDAO = new ExtractionDAO(corpusSchema, acdSchema)
                    for (int j = 0; j < entries.size(); j++) {
                        Entry entry = entries[j]
                        log.info "Inserting treelets for entry entry ${entry.lemmas} (f:${entry.totalHits}) (${j + 1} of ${entries.size()}). Rule: ${r.id}."
                        Extractor extractor = new Extractor()
                        def ext = new ExtractionOptions()
                        ext.ruleId = r.id
                        ext.minCount = r.minFreq
                        ext.nodeLemmas = entry.lemmas
                        ext.entryId = entry.id
                        // The query depends only on the rule's nodes, edges and schema, yet it is
                        // rebuilt for each entry.
                        ext.sql = extractor.buildExtractionQuery(r.nodes, r.edges, corpusSchema)
                        // This overwrites the lemmas of the rule's first entry node, so ext.nodes
                        // carries this entry's lemmas. After the loop the rule keeps the last
                        // entry's lemmas.
                        r.nodes.findAll{n -> n.entryNode}[0].lemmas = entry.lemmas
                        ext.nodes = r.nodes
                        ext.edges = r.edges
                        List treelets = extractionDAO.extractTreelets(ext)
                        // By Groovy truth, a null or empty list skips the insert.
                        if (treelets) {
                            TreeletDAO treeletDAO =new TreeletDAO(corpusSchema, acdSchema)
                            treeletDAO.insertTreelets treelets
                        }

                        // The flag is read only after the current entry's treelets are stored, so
                        // an entry in progress always completes.
                        if (job.cancelled) {
                            break
                        }

                    }
                    // The views are refreshed even after a cancel, before the cancellation is
                    // reported.
                    extractionDAO.updateMaterialViews()
                    if (job.cancelled) {
                        reportJobCancelled()
                        return true
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace()
                    reportJobException ex.message
                    return true
                }

                job.desc = "Finished loading rule: ${r.name}."
                jobDAO.update job
            }
        }
        catch (Exception ex) {
            ex.printStackTrace()
            reportJobException ex.message
            return true
        }
        // call returns true on every path, so the outcome has to be read from the job row.
        job.desc = 'Finished.'
        job.setDoneNow 'Done'
        jobDAO.update job
        return true
    }

    /**
     * Being synchronized, this blocks getId, getJobType and cancelTask while it runs. Its errors
     * are printed and written to the job row.
     */
    synchronized void insertSubsumption() {
        try {
            job.desc = 'Insert subsumption.'
            job.setStatus 'Working'
            jobDAO.update job
            EntryDAO entryDAO = new EntryDAO(corpusSchema, acdSchema)
            List entries = entryDAO.selectAllEntries()

            entries.eachWithIndex { Entry entry, int eInd ->
                TreeletDAO treeletDAO = new TreeletDAO(corpusSchema, acdSchema)
                log.info "Finding subsumptions for entry $entry.id $entry.lemmas (${eInd + 1} of ${entries.size()})."
                treeletDAO.insertSubsumption(treeletDAO.findSubsumptionsByEntry(entry.id))
            }
            job.desc = 'Finished insert subsumption.'
            job.setDoneNow 'Done'
            jobDAO.update job
        }
        catch (Exception ex) {
            ex.printStackTrace()
            reportJobException ex.message
        }
    }



    /**
     * The error message replaces the description and marks the job interrupted, without setting a
     * done time.
     */
    private void reportJobException(String errorMsg) {
        job.setStatus("Error job: $job.uuid")
        job.interrupt  = true
        job.desc = errorMsg
        jobDAO.update job
    }

    /**
     * Records a user cancel as interrupted but done, with a done time.
     */
    private void reportJobCancelled() {
        job.desc = 'User interrupt job!'
        job.interrupt = true
        job.setDoneNow 'Done'
        jobDAO.update job
    }

}
