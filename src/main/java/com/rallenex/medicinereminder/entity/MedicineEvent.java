package com.rallenex.medicinereminder.entity;

/**
 * One row of the events table: a single scheduled dose of a medicine. last is the text of the
 * moment the dose was due, and taken is 1 once the dose was taken and 0 otherwise.
 */
public class MedicineEvent {

    private int id;

    private String name;

    private String description;

    private String dosage;

    private String startDate;

    private int recurrency;

    /**
     * NOT NULL in the table, so it must be set before the event is added or updated.
     */
    private String last;

    private int taken;

    private int days;

    private int medicineId;

    public MedicineEvent() {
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

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public int getTaken() {
        return taken;
    }

    public void setTaken(int taken) {
        this.taken = taken;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getMedicineId() {
        return medicineId;
    }

    public void setMedicineId(int medicineId) {
        this.medicineId = medicineId;
    }
}
