package com.ibm.cloud.torrotix.sync.plugin.quartz;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.stereotype.Component;

/**
 * JobSchedulerFactory construct all the required information to get a new Scheduler.
 * Scheduler is the component in Quartz used for scheduling jobs
 *
 */
@Component("JobSchedulerFactory")
public class JobSchedulerFactory {
	private static final Logger log = Logger.getLogger(JobSchedulerFactory.class);

	private static final String INSTANCE_NAME = "org.quartz.scheduler.instanceName";
	private static final String INSTANCE_ID = "org.quartz.scheduler.instanceId";
	private static final String SKIP_UPDATE_CHECK = "org.quartz.scheduler.skipUpdateCheck";
	private static final String THREAD_POOL_CLASS = "org.quartz.threadPool.class";
	private static final String THREAD_POOL_COUNT = "org.quartz.threadPool.threadCount";
	private static final String THREAD_POOL_PRIORITY = "org.quartz.threadPool.threadPriority";
	private static final String JOB_STORE_MISFIRE_THRESHOLD = "org.quartz.jobStore.misfireThreshold";
	private static final String JOB_STORE_CLASS = "org.quartz.jobStore.class";

	/**
	 * Group use to identify the group of tasks solely dedicated to the 
	 * reporting of status of the elements related to various integration
	 * services
	 * Note: this might be a more dedicated class just for this purpose.
	 */
	public static String TASK_GROUP_INTEGRATION = "IntegrationProviderTasksGroup";

	private Scheduler scheduler = null;

	/**
	 * The scheduler comes from the container; the properties below are only used by whoever builds
	 * it.
	 */
	@Inject
	public JobSchedulerFactory(Scheduler scheduler){
		this.scheduler = scheduler;
	}


	public Scheduler getScheduler(){
		return scheduler;
	}

	/**
	 * Default configuration of Quartz
	 * @return
	 */
	public static Properties initProperties(){
		Properties props = new Properties();		

		// Additional setup for quartz
		// NON CLUSTERED - Existing Java Properties
		props.put(INSTANCE_NAME, "JobScheduler");
		// AUTO lets Quartz generate the instance id.
		props.put(INSTANCE_ID, "AUTO");
		props.put(SKIP_UPDATE_CHECK, "true");

		// common base config
		props.put(THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
		// At most 10 jobs run at the same time; further due triggers wait for a free thread.
		props.put(THREAD_POOL_COUNT, "10");
		props.put(THREAD_POOL_PRIORITY, "5");
		// Misfire threshold in milliseconds - a Misfire occurs if the scheduler
		// does not fire a trigger within this time window
		props.put(JOB_STORE_MISFIRE_THRESHOLD, "60000");
		// The RAM store keeps jobs and triggers in memory only, so all schedules are lost on
		// restart and must be created again.
		props.put(JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");

		return props;
	}

	public void createOrUpdateCronTrigger(UUID id, Class<? extends Job> jobClass, String group, String cronExpression, JobDataMap jobDataMap) throws Exception{
		String jobKey = id.toString();
		JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobKey, group).build();
		job.getJobDataMap().putAll(jobDataMap);
		// When the job already exists, the JobDetail built above and its data map are discarded.
		// Only the trigger is compared and changed, so new job data never reaches an existing job.
		if(!scheduler.checkExists(new JobKey(jobKey, group))){
			CronTrigger trigger = newCronTrigger(cronExpression, jobKey, group);
			scheduler.scheduleJob(job, trigger);
		} else {
			// Relies on the trigger having the same name and group as the job, as every trigger
			// built here does.
			CronTrigger triggerDetails = (CronTrigger)scheduler.getTrigger(new TriggerKey(jobKey, group));
			if(!triggerDetails.getCronExpression().equals(cronExpression)){
				rescheduleJobWithNewCronExpression(triggerDetails, cronExpression);
			}
		}
	}
	
	/**
	 *  Create or update an existing job
	 */
	public void createOrUpdateSimpleTrigger(UUID id, Class<? extends Job> jobClass, String group, long date, JobDataMap jobDataMap) throws Exception{
		createOrUpdateSimpleTrigger(id.toString(), jobClass, group, date, jobDataMap);
	}
	
	
	/**
	 *  Create or update an existing job
	 */
	public void createOrUpdateSimpleTrigger(String id, Class<? extends Job> jobClass, String group, long date, JobDataMap jobDataMap) throws Exception{
		createOrUpdateSimpleTrigger(id,jobClass,group,date,jobDataMap,true);
	}
	
	
	/**
	 * Create or update an existing Job
	 * @param id
	 * @param jobClass
	 * @param group
	 * @param date timestamp
	 * @param jobDataMap
	 * @throws Exception
	 */
	public void createOrUpdateSimpleTrigger(String id, Class<? extends Job> jobClass, String group, long date, JobDataMap jobDataMap, boolean createIfDoesNotExist) throws Exception{
		String jobKey = id.toString();
		JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobKey, group).build();
		job.getJobDataMap().putAll(jobDataMap);
		if(!scheduler.checkExists(new JobKey(jobKey, group))){
			if(createIfDoesNotExist){
				// false selects the ignore-misfires instruction for one-shot date triggers.
				SimpleTrigger trigger = newSimpleTrigger(jobKey, group, date, false);
				scheduler.scheduleJob(job, trigger);
			}
		} else {
			SimpleTrigger triggerDetails = (SimpleTrigger)scheduler.getTrigger(new TriggerKey(jobKey, group));
			// Start times are compared to the millisecond, so any different timestamp moves the
			// trigger, even one already in the past.
			if(!(triggerDetails.getStartTime().getTime()==date)){
				rescheduleJobWithNewStartDate(triggerDetails, date);
			}
		}
	}

	/**
	 * Create or update an existing Job
	 * @param key
	 * @param jobClass
	 * @param group
	 * @param jobDataMap
	 * @throws Exception
	 */
	public void createOrUpdateTriggerAndStartJobNow(String key, Class<? extends Job> jobClass, String group, JobDataMap jobDataMap) throws Exception{
		JobDetail job = JobBuilder.newJob(jobClass).withIdentity(key, group).build();
		job.getJobDataMap().putAll(jobDataMap);
		if(!scheduler.checkExists(new JobKey(key, group))){
			// With no schedule given, Quartz builds a SimpleTrigger that fires once.
			SimpleTrigger trigger = (SimpleTrigger)TriggerBuilder.newTrigger()
			.withIdentity(key, group)
			.startNow()
			.build();
			scheduler.scheduleJob(job, trigger);
		} else {
			SimpleTrigger oldTrigger = (SimpleTrigger)scheduler.getTrigger(new TriggerKey(key, group));
			// The builder copies the old trigger's identity and job key; startNow makes the
			// rescheduled trigger fire at once.
			TriggerBuilder<SimpleTrigger> tb = oldTrigger.getTriggerBuilder();
			SimpleTrigger newTrigger = tb.startNow().build();
			scheduler.rescheduleJob(oldTrigger.getKey(), newTrigger);		
		}
	}
	
	
	/**
	 *  Create or update an existing job
	 */
	public void createOrUpdateSimpleTrigger(UUID id, Class<? extends Job> jobClass, String group, int frequency, JobDataMap jobDataMap) throws Exception{
		String jobKey = id.toString();
		createOrUpdateSimpleTrigger( jobKey,  jobClass,  group,  frequency,  jobDataMap);
	}
	
	/**
	 * Create or update an existing Job
	 * @param jobKey
	 * @param jobClass
	 * @param group
	 * @param frequency
	 * @param jobDataMap
	 * @throws Exception
	 */
	public void createOrUpdateSimpleTrigger(String jobKey, Class<? extends Job> jobClass, String group, int frequency, JobDataMap jobDataMap) throws Exception{
		JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobKey, group).build();
		job.getJobDataMap().putAll(jobDataMap);
		if(!scheduler.checkExists(new JobKey(jobKey, group))){
			// A frequency of 0 means no schedule: nothing is created here, and below an existing
			// job is removed.
			if(frequency==0){
				return;
			}
			// true selects the fire-now misfire instruction for recurring triggers.
			SimpleTrigger trigger = newSimpleTrigger(jobKey, group, frequency, true);
			scheduler.scheduleJob(job, trigger);
		} else {
			if(frequency==0){
				resetScheduledJobByKey(new JobKey(jobKey,group));
				return;
			}
			SimpleTrigger triggerDetails = (SimpleTrigger)scheduler.getTrigger(new TriggerKey(jobKey, group));
			// The repeat interval is held in milliseconds, e.g. a frequency of 15 minutes is
			// 15*60*1000 = 900000. The product is computed in long arithmetic.
			if(!(triggerDetails.getRepeatInterval()==(frequency*60*1000L))){
				rescheduleJobWithNewFrequency(triggerDetails, frequency);
			}
		}		
	}

	/**
	 * New trigger 
	 * @param jobKey
	 * @param jobGroup
	 * @param frequency
	 * @return
	 */
	public SimpleTrigger newSimpleTrigger(String jobKey, String jobGroup, int frequency, boolean fireNowOnMisfire) {
		SimpleTrigger trigger = null;
		if(fireNowOnMisfire){
			trigger = TriggerBuilder.newTrigger()
			.withIdentity(jobKey, jobGroup)
			.startAt(new Date(System.currentTimeMillis()))
			.withSchedule(SimpleScheduleBuilder.simpleSchedule()
					.withIntervalInMinutes(frequency)
					.repeatForever()
					.withRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY)
					.withMisfireHandlingInstructionFireNow())
					.build();
		} else {
			trigger = TriggerBuilder.newTrigger()
			.withIdentity(jobKey, jobGroup)
			.startAt(new Date(System.currentTimeMillis()))
			.withSchedule(SimpleScheduleBuilder.simpleSchedule()
					.withIntervalInMinutes(frequency)
					.repeatForever()
					.withRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY)
					.withMisfireHandlingInstructionIgnoreMisfires())
					.build();			
		}

		return trigger;
	}
	
	
	/**
	 * New trigger which start NOW
	 * @param jobKey
	 * @param jobGroup
	 * @return
	 */
	public SimpleTrigger newSimpleTrigger(String jobKey, String jobGroup, boolean fireNowOnMisfire) {
		SimpleTrigger trigger = null;
		if(fireNowOnMisfire){
			trigger = TriggerBuilder.newTrigger()
					.withIdentity(jobKey, jobGroup)
					.startAt(new Date(System.currentTimeMillis()))
					.withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withMisfireHandlingInstructionFireNow())
							.build();
		} else {
			trigger = TriggerBuilder.newTrigger()
					.withIdentity(jobKey, jobGroup)
					.startAt(new Date(System.currentTimeMillis()))
					.withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withMisfireHandlingInstructionIgnoreMisfires())
							.build();			
		}

		return trigger;
	}
	
	/**
	 * New trigger for a date
	 * @param jobKey
	 * @param jobGroup
	 * @return
	 */
	public SimpleTrigger newSimpleTrigger(String jobKey, String jobGroup, long date, boolean fireNowOnMisfire) {
		SimpleTrigger trigger = null;
		if(fireNowOnMisfire){
			trigger = TriggerBuilder.newTrigger()
					.withIdentity(jobKey, jobGroup)
					.startAt(new Date(date))
					.withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withMisfireHandlingInstructionFireNow())
							.build();
		} else {
			trigger = TriggerBuilder.newTrigger()
					.withIdentity(jobKey, jobGroup)
					.startAt(new Date(date))
					.withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withMisfireHandlingInstructionIgnoreMisfires())
							.build();			
		}

		return trigger;
	}

	/**
	 * New trigger 
	 * @param cronExpression
	 * @param jobKey
	 * @param jobGroup
	 * @return
	 */
	public CronTrigger newCronTrigger(String cronExpression, String jobKey, String jobGroup) {
		// cronSchedule throws a runtime exception for an invalid expression, so a bad rule fails
		// here before anything is stored.
		CronTrigger trigger = TriggerBuilder.newTrigger()
		.withIdentity(jobKey, jobGroup)
		.startAt(new Date(System.currentTimeMillis()))
		.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();

		return trigger;
	}

	/**
	 * Reschedule a job with new frequency value
	 * @param oldTrigger
	 * @param frequency (number of minutes between runs)
	 */
	public void rescheduleJobWithNewFrequency(SimpleTrigger oldTrigger, int frequency) throws Exception{
		TriggerBuilder<SimpleTrigger> tb = oldTrigger.getTriggerBuilder();
		// withSchedule replaces the whole schedule, so the earlier misfire instruction falls back
		// to the default. Identity, job key and start time come from the old trigger.
		SimpleTrigger newTrigger = tb.withSchedule(SimpleScheduleBuilder.simpleSchedule()
				.withIntervalInMinutes(frequency)
				.repeatForever())
				.build();
		scheduler.rescheduleJob(oldTrigger.getKey(), newTrigger);		
	}

	/**
	 * Reschedule a job with new start date
	 * @param oldTrigger
	 * @param date
	 * @throws Exception
	 */
	public void rescheduleJobWithNewStartDate(SimpleTrigger oldTrigger, long date) throws Exception{
		TriggerBuilder<SimpleTrigger> tb = oldTrigger.getTriggerBuilder();
		// Only the start time changes; the old schedule and identity are kept.
		SimpleTrigger newTrigger = tb.startAt(new Date(date)).build();
		scheduler.rescheduleJob(oldTrigger.getKey(), newTrigger);		
	}
	
	/**
	 * Reschedule a job with new cron expression
	 * @param oldTrigger
	 * @param cronExpression
	 * @throws Exception
	 */
	public void rescheduleJobWithNewCronExpression(CronTrigger oldTrigger, String cronExpression) throws Exception{
		TriggerBuilder<CronTrigger> tb = oldTrigger.getTriggerBuilder();
		CronTrigger newTrigger = tb.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
		scheduler.rescheduleJob(oldTrigger.getKey(), newTrigger);		
	}	

	/**
	 * Reset all jobs present in this group
	 * @param group
	 */
	public void resetScheduledJobByGroup(String group) {
		try {
			for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group))) {
				// Unscheduling the last trigger of a non-durable job already removes the job, so
				// the deleteJob that follows may find nothing to delete.
				List<? extends Trigger> triggers = getScheduler().getTriggersOfJob(jobKey);
				for(Trigger trigger : triggers){
					scheduler.unscheduleJob(trigger.getKey());
				}
				scheduler.deleteJob(jobKey);
			}
		} catch (SchedulerException e) {
			log.error("Can not delete the scheduled jobs", e);
		}
	}
	
	/**
	 * Reset all jobs present in this group that starts with the name
	 * @param group
	 */
	public void resetScheduledJobByGroupAndKeyThatStartsWith(String group,String name) {
		try {
			for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group))) {
				// Prefix match on the name only, e.g. "abc" also matches "abc-2" and "abcd".
				if(jobKey.getName().startsWith(name)){
					List<? extends Trigger> triggers = getScheduler().getTriggersOfJob(jobKey);
					for(Trigger trigger : triggers ){
						scheduler.unscheduleJob(trigger.getKey());
						// Deletion happens inside the trigger loop, so a matching job that has no
						// triggers is left in place.
						scheduler.deleteJob(jobKey);
					}
				}
			}
		} catch (SchedulerException e) {
			log.error("Can not delete the scheduled jobs", e);
		}
	}	

	/**
	 * Reset jobs present in this group by their next fire time
	 * @param group
	 */
	public void resetScheduledJobByGroup(String group, long timeStamp) {
		try {
			for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group))) {
				List<? extends Trigger> triggers = getScheduler().getTriggersOfJob(jobKey);
				for(Trigger trigger : triggers){
					// Any one trigger due before timeStamp is enough to delete the whole job with
					// all its triggers.
					if(trigger.getNextFireTime().before(new Date(timeStamp))){
						scheduler.unscheduleJob(trigger.getKey());
						scheduler.deleteJob(jobKey);
					}
				}
			}
		} catch (SchedulerException e) {
			log.error("Can not delete the scheduled jobs", e);
		}
	}

	/**
	 * Reset the job with this key and all its triggers
	 * @param jobKey
	 */
	public void resetScheduledJobByKey(JobKey jobKey) {
		try {
			List<? extends Trigger> triggers = getScheduler().getTriggersOfJob(jobKey);
			for(Trigger trigger : triggers){
				scheduler.unscheduleJob(trigger.getKey());
			}
			scheduler.deleteJob(jobKey);
		} catch (SchedulerException e) {
			log.error("Can not delete the scheduled job", e);
		}		
	}

	/**
	 * Reset the scheduled job
	 * @return
	 */
	public boolean resetScheduledJob(String id, String group){
		boolean jobRemoved = false;
		try {
			JobKey jobKey = new JobKey(id, group);
			TriggerKey triggerKey = new TriggerKey(id, group);
			if(scheduler.checkExists(jobKey)){
				log.debug("This job will be deleted " + id + " " + group);
				scheduler.getTrigger(new TriggerKey(id, group));
				// Assumes the job's trigger shares its name and group; other triggers of the job
				// go with deleteJob.
				scheduler.unscheduleJob(triggerKey);
				scheduler.deleteJob(jobKey);
				jobRemoved = true;
			}
		} catch (SchedulerException e) {
			log.error("Can not delete the scheduled job", e);
		}
		return jobRemoved;
	}


	public void interruptRunningJob(String id, String group){
		JobKey jobKey = new JobKey(id, group);
		try {
			if(scheduler.checkExists(jobKey)){
				log.debug("This job will be stopped " + id + " " + group);
				// Only succeeds for jobs implementing InterruptableJob; otherwise the exception
				// below is logged and the job keeps running.
				scheduler.interrupt(jobKey);
			}
		} catch (UnableToInterruptJobException e) {
			log.error(e);
		} catch (SchedulerException e) {
			log.error(e);
		}
	}	


	/**
	 * Validate a rule as a Quartz cron expression
	 * @param rule
	 * @return the rule if it is valid, null otherwise
	 */
	public String buildValidCronExpression(String rule){

		try {
			// Callers must handle a null result; the reason for rejection is not logged.
			CronExpression.validateExpression(rule);
		} catch (Exception ex) {
			rule= null;
			log.error("Can not convert this rule to a valid cron expression");
		}

		return rule;
	}	

	/**
	 * The number of jobs currently running in this classloader for this job name
	 * @param jobName the identity
	 * @return
	 */
	public long nbJobStillRunning(String jobName) {
		return nbJobStillRunningSingleInstance(jobName);
	}

	/**
	 * The number of jobs currently running in this classloader for this job name
	 * @param jobName the identity
	 * @return
	 */
	public long nbJobStillRunningSingleInstance(String jobName) {
		long nbJobs = 0;
		try {
			// Only jobs executing in this scheduler instance are seen.
			List<JobExecutionContext> jobs = getScheduler().getCurrentlyExecutingJobs();
			if(!jobs.isEmpty()){
				for(JobExecutionContext job : jobs){
					// Matches the job name in any group, so equal names in two groups are counted
					// together.
					if(job.getJobDetail()!=null && job.getJobDetail().getKey().getName()!= null
							&& job.getJobDetail().getKey().getName().equals(jobName)){
						++nbJobs;
					}
				}
			}
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
		return nbJobs;
	}

	/**
	 * Display simple job details for debug 
	 * @param trigger
	 */
	public void displayTriggerDetails(SimpleTrigger trigger){
		log.debug("Next Trigger time : " + trigger.getNextFireTime());
		log.debug("Frequency : " + trigger.getRepeatInterval());
	}	

	public void showQuartzConfigurationForDebug(Properties props){
		log.debug("---- Quartz Properties ----");
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key);
			log.debug(key + " => " + value);
		}
		log.debug("---- ----------------- ----");
	}

}
