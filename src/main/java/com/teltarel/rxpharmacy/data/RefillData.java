package com.teltarel.rxpharmacy.data;

/**
 *  Represents the refill data
 */
public class RefillData extends Reminder {

    private String description;
    private String name;

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }
}
