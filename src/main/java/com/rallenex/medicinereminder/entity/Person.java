package com.rallenex.medicinereminder.entity;

/**
 * One row of the person table. picture holds the encoded image bytes as stored in the BLOB column,
 * or null when the person has none.
 */
public class Person {

    private int id;

    private String name;

    private byte[] picture;

    /**
     * Written by updatePerson only, so a person that was only ever added reads back 0 here.
     */
    private int medicineId;

    public Person() {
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

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public int getMedicineId() {
        return medicineId;
    }

    public void setMedicineId(int medicineId) {
        this.medicineId = medicineId;
    }
}
