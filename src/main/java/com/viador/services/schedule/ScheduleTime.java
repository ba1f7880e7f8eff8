/*
 * Plain holder of the run time that SMGlobalScheUtil.convertScheduleTimeForNT fills. No setter
 * checks a range, so each stores whatever it is given.
 */
package com.viador.services.schedule;

/**
 * When a job runs: the frequency code, count, day, hour (0-23) and minute.
 */
public class ScheduleTime {

    /**
     * frequency, count and day are codes given meaning by their reader; a field left unset stays
     * 0.
     */
    int frequency;
    int count;
    int day;
    int hour;
    int minute;

    public int getFrequency() {
        return this.frequency;
    }
    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
    public int getCount() {
        return this.count;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public int getDay() {
        return this.day;
    }
    public void setDay(int day) {
        this.day = day;
    }
    public int getHour() {
        return this.hour;
    }
    public void setHour(int hour) {
        this.hour = hour;
    }
    public int getMinute() {
        return this.minute;
    }
    public void setMinute(int minute) {
        this.minute = minute;
    }
}
