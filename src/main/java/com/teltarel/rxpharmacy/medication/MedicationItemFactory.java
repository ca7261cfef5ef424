package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.model.MedicationItem;
import com.teltarel.rxpharmacy.model.MedicationGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class for building list items for medications.
 */
public class MedicationItemFactory {

    /**
     * Builds the item list for a single profile and its medications.
     */
    public static List<MedicationGroup> buildMedicationList(Context context,
            PatientProfile profile, AccountLoadResult multiResult, boolean forRefill,
            HashMap<String, Medication> mappedMedication) {
        // A null context gives an empty list rather than null.
        if (context == null) {
            return new ArrayList<>();
        }

        List<MedicationGroup> result = new ArrayList<>();
        Context appContext = context.getApplicationContext();

        // Returns at most one item, even when the profile has no medications. multiResult must be
        // non-null whenever profile is non-null.
        if (profile != null) {
            List<Medication> rxList = multiResult.getMedicationsByProfile(profile.getProfileId());
            MedicationGroup medDetails = new MedicationGroup();
            medDetails.hasMedications = true;
            medDetails.isChecked = true;
            medDetails.isRead = false;
            medDetails.profileName = profile.getDisplayName();
            medDetails.profileId = profile.getProfileId();
            if (!CollectionUtils.isEmpty(rxList)) {
                for (Medication m : rxList) {
                    // Medications whose id is a key in mappedMedication start checked.
                    MedicationItem medItem = buildMedicationItem(appContext, m, forRefill,
                            containsMedication(mappedMedication, m));
                    medDetails.medications.add(medItem);
                }
            }
            result.add(medDetails);
        }

        return result;
    }

    /**
     * Builds one item per profile that has medications, each holding that profile's
     * medications.
     */
    public static List<MedicationGroup> buildAllMedications(Context context,
            AccountLoadResult multiResult, boolean forRefill) {
        // Profiles without medications get no item. If isEmpty(multiResult) holds, the result is
        // empty.
        if (context == null) {
            return new ArrayList<>();
        }

        List<MedicationGroup> result = new ArrayList<>();
        Context appContext = context.getApplicationContext();

        if (!isEmpty(multiResult)) {
            List<PatientProfile> profiles = multiResult.getPatientProfiles();
            for (PatientProfile profile : profiles) {
                List<Medication> rxList = multiResult.getMedicationsByProfile(profile.getProfileId());
                if (CollectionUtils.isEmpty(rxList)) {
                    continue;
                }

                MedicationGroup profileItem = new MedicationGroup();
                profileItem.profileName = profile.getDisplayName();
                profileItem.isRead = true;
                // Always true here, because empty lists were skipped above.
                profileItem.hasMedications = !CollectionUtils.isEmpty(rxList);
                profileItem.profileId = profile.getProfileId();
                if (!CollectionUtils.isEmpty(rxList)) {
                    for (Medication m : rxList) {
                        MedicationItem medItem = buildMedicationItem(appContext, m, forRefill,
                                false);
                        profileItem.medications.add(medItem);
                    }
                }
                result.add(profileItem);
            }
        }

        return result;
    }

    /**
     * Flags come from which fields are present: a name, a refill count and a last refill time.
     */
    private static MedicationItem buildMedicationItem(Context context, Medication med,
            boolean forRefill, boolean isSelected) {
        Context appContext = context.getApplicationContext();
        MedicationItem medItem = new MedicationItem(context, med);
        medItem.isSelectable = forRefill;
        // isEditable is always the inverse of isSelectable.
        medItem.isEditable = !forRefill;
        Integer refills = med.getRefillsRemaining();
        Long lastRefillMillis = med.getLastRefillMillis();
        boolean hasRxName = !TextUtils.isEmpty(med.getRxName());
        boolean hasRefills = refills != null;
        boolean hasLastRefill = lastRefillMillis != null;
        medItem.hasRxName = hasRxName;
        medItem.hasRefills = hasRefills;
        medItem.hasLastRefill = hasLastRefill;
        // A count of 0 still produces a message; only null is skipped.
        if (refills != null) {
            medItem.refillsText = appContext.getString(R.string.number_refills_left_message,
                    refills);
        }
        // Zero or negative times leave lastRefillMillis unset, while hasLastRefill above still
        // reflects any non-null value.
        if (lastRefillMillis != null && lastRefillMillis > 0) {
            medItem.lastRefillMillis = lastRefillMillis;
        }
        medItem.isChecked = isSelected;
        return medItem;
    }

    /**
     * Maps each group's profile ID to its selection state.
     */
    public static HashMap<String, Boolean> collectMedicationStates(List<MedicationGroup> groups) {
        // If two groups share a profile ID, the state of the later one wins.
        HashMap<String, Boolean> result = new HashMap<>();
        if (!CollectionUtils.isEmpty(groups)) {
            for (MedicationGroup group : groups) {
                result.put(group.profileId, group.isChecked);
            }
        }

        return result;
    }

    /**
     * Determines whether the given group is selected.
     */
    public static boolean isItemChecked(HashMap<String, Boolean> states, MedicationGroup group) {
        // states must not be null. Unread groups count as checked whatever the map says.
        boolean isChecked = false;
        if (!group.isRead) {
            // All medications are selected if the group is unread.
            isChecked = true;
        } else if (!states.isEmpty()) {
            Boolean state = states.get(group.profileId);
            isChecked = state != null && state;
        }

        return isChecked;
    }

    /**
     * Returns true when the result is missing, has no profiles or has no medications.
     */
    public static boolean isEmpty(AccountLoadResult accountLoad) {
        // Either list being empty counts as empty.
        return accountLoad == null || (CollectionUtils.isEmpty(accountLoad.getPatientProfiles()) ||
                CollectionUtils.isEmpty(accountLoad.getMedications()));
    }

    private static boolean containsMedication(HashMap<String, Medication> mappedMedication,
            Medication med) {
        return mappedMedication != null && med != null && mappedMedication.containsKey(
                med.getMedicationId());
    }
}
