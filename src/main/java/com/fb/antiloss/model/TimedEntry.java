/*
 * Holds an int id, a long timestamp and a text label. setTimestamp unboxes its Long, so passing
 * null throws NullPointerException.
 */
package com.fb.antiloss.model;

public class TimedEntry {
    private int id;
    private long timestamp;
    private String label;


    public void setId(int id) {
        this.id = id;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }


    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }
}
