package com.rallenex.medicinereminder.entity;

/**
 * One row of the medicine table, plus the todayNext flag, which has no column and is only set
 * while the main list is being sorted.
 */
public class Medicine {

    private int id;

    private String name;

    private String description;

    private String dosage;

    /**
     * Zero-padded "yyyy-MM-dd".
     */
    private String startDate;

    /**
     * 0 means no end date, 1 means the course lasts days days.
     */
    private int recurrency;

    private int days;

    /**
     * The dose times, comma-separated "HH:mm" values, for example "07:30,15:30". NOT NULL in the
     * table, so it must be set before the medicine is added or updated.
     */
    private String interval;

    /**
     * The hours of the checked toggles, comma-separated, in the same order as interval.
     */
    private String indexes;

    /**
     * Name of the linked person, kept for rows written before personId existed.
     */
    private String person;

    private String startHour;

    private int startHourPosition;

    /**
     * N of "every N days", used when frequency is 1.
     */
    private int daysInterval;

    /**
     * NOT NULL in the table, so it must be set before the medicine is added or updated.
     */
    private String lastDate;

    /**
     * Stock picture: 0 to 6 bottles, 7 to 13 drugs, 14 to 20 injections.
     */
    private int icon;

    private int stock;

    private byte[] picture;

    /**
     * Seven comma-separated "true"/"false" flags, one per weekday.
     */
    private String weekdays;

    /**
     * 0 every day, 1 every daysInterval days, 2 on the chosen weekdays.
     */
    private int frequency;

    private int personId;

    /**
     * 1 while the medicine is paused, 0 otherwise.
     */
    private int paused;

    /**
     * True when a dose of this medicine is still due later today. Not stored.
     */
    private boolean todayNext;

    public Medicine() {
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

    public String getDosage() {
        return dosage;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public int getRecurrency() {
        return recurrency;
    }

    public void setRecurrency(int recurrency) {
        this.recurrency = recurrency;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getIndexes() {
        return indexes;
    }

    public void setIndexes(String indexes) {
        this.indexes = indexes;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public int getStartHourPosition() {
        return startHourPosition;
    }

    public void setStartHourPosition(int startHourPosition) {
        this.startHourPosition = startHourPosition;
    }

    public int getDaysInterval() {
        return daysInterval;
    }

    public void setDaysInterval(int daysInterval) {
        this.daysInterval = daysInterval;
    }

    public String getLastDate() {
        return lastDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public String getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(String weekdays) {
        this.weekdays = weekdays;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public int getPaused() {
        return paused;
    }

    public void setPaused(int paused) {
        this.paused = paused;
    }

    public boolean isTodayNext() {
        return todayNext;
    }

    public void setTodayNext(boolean todayNext) {
        this.todayNext = todayNext;
    }
}
