// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here serves: a job
// description and its builder.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {

    private final String tag;
    private final Class<? extends JobService> service;
    private final int[] constraints;
    private final int lifetime;
    private final boolean recurring;
    private final JobTrigger trigger;

    private Job(Builder builder) {
        tag = builder.tag;
        service = builder.service;
        constraints = builder.constraints;
        lifetime = builder.lifetime;
        recurring = builder.recurring;
        trigger = builder.trigger;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getService() {
        return service.getName();
    }

    Class<? extends JobService> getServiceClass() {
        return service;
    }

    int[] getConstraints() {
        return constraints;
    }

    int getLifetime() {
        return lifetime;
    }

    boolean isRecurring() {
        return recurring;
    }

    JobTrigger getTrigger() {
        return trigger;
    }

    public static final class Builder {

        private String tag;
        private Class<? extends JobService> service;
        private int[] constraints = new int[0];
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean recurring;
        private JobTrigger trigger = Trigger.NOW;

        Builder() {
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Job build() {
            if (tag == null || service == null) {
                throw new IllegalStateException("a job needs a tag and a service");
            }
            return new Job(this);
        }
    }
}
