package com.welrarex.middleware.bean;

/**
 * One day's recognition record: how often a known SKU was confirmed (count) and how often it was
 * among the results (success).
 */
public class DailyRecord {
    private String time;
    private int count;
    private int success;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }
}
