package domain

/**
 * Kind of background job; stored by name in the job table's jobType column.
 */
enum JobType {
    CORPUS, EXTRACTION
}
