package com.rallenex.medicinereminder.entity;

/**
 * One row of the appointment table. date and time are kept as the text the screens write, a
 * date such as "2024-03-15" and a time such as "14:30".
 */
public class Event {

    private int id;

    private String name;

    private String description;

    private String date;

    private String time;

    public Event() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
