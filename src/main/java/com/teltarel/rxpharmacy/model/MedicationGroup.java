/*
 * Mutable holder for one profile's medications and its read and checked flags; medications starts
 * as an empty list and profileName as an empty string.
 */
package com.teltarel.rxpharmacy.model;

import java.util.ArrayList;
import java.util.List;

public class MedicationGroup {
    public boolean isRead = false;
    public boolean hasMedications = false;
    public String profileId;
    public boolean isChecked = false;

    public String profileName = "";
    public List<MedicationItem> medications = new ArrayList<>();

}
