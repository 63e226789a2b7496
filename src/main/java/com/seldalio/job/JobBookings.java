package com.seldalio.job;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.LOG;
import com.seldalio.utils.Serializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * <p>Handles the one instance storing the booking, driver and
 * status information entered by the user for each Job stored
 * within the App database. This data structure stores all the
 * Jobs currently being handled by the App and performs insert,
 * update, active, non-active jobs, get, and delete operations.</p>
 */
public class JobBookings {
	/** JobBookings single instance object */
	private static JobBookings jobBookings = null;	

	/** Map containing DB string for all jobs returned from DB. */
	private Map<Integer, String> jobsStrings = null;

	/** Singleton database handler. */
	private final DatabaseHelper dbHelper;

	/** Active jobs list that grows and shrinks based on new or completed job. */
	private Map<Integer, Job> activeJobs;

	/** Non active jobs list that grows and shrinks base on new or active job. */
	private Map<Integer, Job> nonActiveJobs;

	/**
	 * <p>Retrieves the single instance jobBookings object for JobBookings class.</p>
	 * @return JobBookings instance.
	 */
	public static JobBookings getInstance() {
		// Lazily created and loaded from the DB on first call; no synchronisation, so callers must
		// use one thread.
		if (jobBookings == null) {
			jobBookings = new JobBookings();
			jobBookings.load();
		}

		return jobBookings;
	}

	/**
	 * <p>Class constructor.</p>
	 */
	private JobBookings() {
		dbHelper = DatabaseHelper.getInstance();
		activeJobs = new LinkedHashMap<Integer, Job>();
		nonActiveJobs = new LinkedHashMap<Integer, Job>();
	}

	/**
	 * <p>Deletes the Job with id from Active or NonActive list and the database.</p>
	 * @param jobId DB ID of job to remove.
	 * @param active Job to delete is from active or nonactive job list.
	 */
	public void delete(int jobId, boolean active) {
		if (active) {
			activeJobs.remove(jobId);
		} else {
			nonActiveJobs.remove(jobId);
		}

		// The DB row is deleted even if the id was not in the chosen map.
		dbHelper.delete(SeldalioDefs.TABLE_JOB_BOOKINGS, jobId);
	}

	/**
	 * <p>Deletes all jobs present in the history list.</p>
	 */
	public void deleteAllNonActiveJobs() {
		Set<Entry<Integer, Job>> entries = nonActiveJobs.entrySet();
		for (Entry<Integer, Job> entry : entries) {
			// Deletes rows by DB key before clearing the map; the map is not modified while
			// iterating.
			dbHelper.delete(SeldalioDefs.TABLE_JOB_BOOKINGS, entry.getKey());
		}

		nonActiveJobs.clear();
	}

	/**
	 * <p>Returns job ids for all active jobs.</p>
	 * @return List of job id.
	 */
	public List<Integer> getActiveJobIds() {
		List<Integer> ajid = new ArrayList<Integer>();
		Set<Entry<Integer, Job>> entries = activeJobs.entrySet();
		for (Entry<Integer, Job> entry : entries) {
			Job j = entry.getValue();
			// Status 0 means the server has not resolved the job, so its jobid is not yet valid to
			// report.
			if (j.jobStatus.status != SeldalioDefs.STATUS_UNKNOWN) {		//Default status
				ajid.add(j.jobid);
			}
		}

		return ajid;
	}

	/**
	 * <p>Returns job ids of active jobs without a predicted route.</p>
	 * @return  List of job ids of active jobs without a predicted route.
	 */
	public List<Integer> getActiveJobRouteIds() {
		List<Integer> rjid = new ArrayList<Integer>();
		Set<Entry<Integer, Job>> entries = activeJobs.entrySet();
		for (Entry<Integer, Job> entry : entries) {
			Job j = entry.getValue();
			if (!j.isPredictedRouteAvailable()) {		//No predicted route yet
				rjid.add(j.jobid);
			}
		}

		return rjid;
	}

	/**
	 * <p>Returns map of Active Jobs.</p>
	 * @return Map<db_id, Job>.
	 */
	public Map<Integer, Job> getActiveJobs() {
		// Returns the live map, not a copy; callers' changes affect this store.
		return activeJobs;
	}

	/**
	 * @return the number of active bookings jobs
	 */
	public int getActiveJobsCount() {
		return activeJobs.size();
	}

	/**
	 * <p>Gets the map of Non Active Jobs.</p>
	 * @return Map<db_id, Job>.
	 */
	public Map<Integer, Job> getNonActiveJobs() {
		return nonActiveJobs;
	}

	/**
	 * <p>Gets the unresolved job with current status = 0.</p>
	 * @return Map.entry<Id, Job> object with status = 0.
	 */
	public Entry<Integer, Job> getUnresolvedJob() {
		Set<Entry<Integer, Job>> entries = activeJobs.entrySet();
		for (Entry<Integer, Job> entry : entries) {
			Job j = entry.getValue();
			// Returns the first unresolved job in map order, which is newest first after insert.
			if (j.jobStatus.status == SeldalioDefs.STATUS_UNKNOWN) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * <p>Inserts serialized job into DB and adds the job at the front of the
	 * active job list.</p>
	 * @param job Job which needs to be inserted into db.
	 * @return DB id of the job on success, -1 on failure.
	 */
	public int insert(Job job) {
		String hexJob = Serializer.serialize(job);
		if (hexJob == null) {
			return -1;
		}

		int id = dbHelper.insert(SeldalioDefs.TABLE_JOB_BOOKINGS, SeldalioDefs.COLUMN_JOB_BOOKINGS, hexJob);
		// The in-memory map changes only when the DB insert succeeded, keeping both in step.
		if (id != -1) {
			// A fresh LinkedHashMap is built so the new job is iterated first; put on the existing
			// map would append it last.
			Map<Integer, Job> temp = new LinkedHashMap<Integer, Job>();
			temp.put(id, job);
			temp.putAll(activeJobs);
			activeJobs = temp;
		}

		return id;
	}

	/**
	 * <p>Checks if the maximum active jobs limit has been reached.</p>
	 * @return True if the active job limit reached, false otherwise.
	 */
	public boolean isActiveJobLimitReached() {
		int activeLimit = SeldalioSharedApplication.getInstance().activeJobLimit();
		return (activeJobs.size() >= activeLimit);
	}

	/**
	 * <p>Updates the job in the DB and activeJobs/ nonActiveJobs lists.</p>
	 * @param job Updated job.
	 * @param id DB Id of the job.
	 */
	public void update(Job job, int id) {
		String hexJob = Serializer.serialize(job);
		if (hexJob != null) {
			// Maps change only when at least one row was updated, so an unknown id leaves them
			// untouched.
			if (dbHelper.updateRow(SeldalioDefs.TABLE_JOB_BOOKINGS, id,
					SeldalioDefs.COLUMN_JOB_BOOKINGS, hexJob) > 0) {
				// Move the requests out of activeJobs if the status is
				// completed or cancelled.
				if (job.jobStatus.status == SeldalioDefs.STATUS_CANCELLED || job.jobStatus.status == SeldalioDefs.STATUS_COMPLETE) {
					activeJobs.remove(id);

					Map<Integer, Job> temp = new LinkedHashMap<Integer, Job>();
					temp.put(id, job);
					temp.putAll(nonActiveJobs);
					nonActiveJobs = temp;
				} else {
					// Other statuses replace or add in place; an existing key keeps its position
					// in the order.
					activeJobs.put(id, job);
				}
			}
		}
	}

	/**
	 * <p>Returns the job class object from string from the DB.</p>
	 * @param hex Serialized Job string.
	 * @return Job when successfully deserialized, null otherwise.
	 */
	private Job getJob(String hex) {
		Job job = null;
		if (hex != null) {
			try {
				job = (Job) Serializer.deserialize(hex);
			} catch (Exception ex) {
				// Any failure, including a cast failure, is logged and gives null so one bad row
				// does not stop loading.
				LOG.e("Booker", "Error inJobBookings getJob: " + ex.getMessage());
			}
		}

		return job;
	}

	/**
	 * <p>Loads the jobs from DB and adds the job to active jobs
	 * list or non active job list depending on job status.</p>
	 */
	private void load() {
		// Order of both maps follows the DB result order here, not newest first as after insert.
		jobsStrings = dbHelper.getValues(SeldalioDefs.TABLE_JOB_BOOKINGS);
		activeJobs.clear();
		nonActiveJobs.clear();

		Integer key;
		Set<Entry<Integer, String>> entries = jobsStrings.entrySet();
		for (Entry<Integer, String> entry : entries) {
			key = entry.getKey();
			Job j = getJob(entry.getValue());
			// Skip rows that could not be deserialized
			if (j == null) {
				continue;
			}
			LOG.i("Booker", "Job Status = " + j.jobStatus.status
					+ " ID=" + key + " jobid =" + j.jobid);

			if (j.jobStatus.status != SeldalioDefs.STATUS_CANCELLED && j.jobStatus.status != SeldalioDefs.STATUS_COMPLETE) {
				activeJobs.put(key, j);
			} else {
				nonActiveJobs.put(key, j);
			}
		}
	}
}
