package workconfig

/** The work configuration handed to the schedulers. */
class WorkScheduler
