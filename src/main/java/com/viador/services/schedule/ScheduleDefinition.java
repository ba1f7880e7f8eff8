/*
 * Pairs a schedule with its ScheduleTime through a getter and setter.
 */
package com.viador.services.schedule;

public class ScheduleDefinition {

    ScheduleTime time;

    public ScheduleTime getTime() {
        return this.time;
    }

    public void setTime(ScheduleTime time) {
        this.time = time;
    }
}
