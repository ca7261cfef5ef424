package com.teltarel.rxpharmacy.data;

/**
 * Delivery type ids as the pharmacy service numbers them: 0 pick up, 1 delivery, 2 mail, 3 kiosk,
 * 4 curbside. Delivery and mail need an address.
 */
public final class DeliveryTypes {
    /**
     * The ids are indexes into API_NAMES, so a new type has to take the next id and be appended
     * there at the same position.
     */
    public static final int PICKUP = 0;
    public static final int DELIVERY = 1;
    public static final int MAIL = 2;
    public static final int KIOSK = 3;
    public static final int CURBSIDE = 4;

    /**
     * Names sent to and received from the service, indexed by id.
     */
    private static final String[] API_NAMES = { "Pickup", "Delivery", "Mail", "Kiosk", "Curbside" };

    private DeliveryTypes() {

    }

    public static boolean requiresAddress(Integer deliveryType) {
        // Null needs no address.
        return deliveryType != null && (deliveryType == DELIVERY || deliveryType == MAIL);
    }

    public static boolean isAddressRequired(Integer deliveryType) {
        return requiresAddress(deliveryType);
    }

    /**
     * Returns null for a null or unknown id.
     */
    public static String getApiName(Integer deliveryType) {
        // An id outside 0 to 4 gives null rather than throwing; for example 5 or -1.
        if (deliveryType == null || deliveryType < 0 || deliveryType >= API_NAMES.length) {
            return null;
        }
        return API_NAMES[deliveryType];
    }

    /**
     * This and the three methods below all return getApiName.
     */
    public static String toDeliveryString(Integer deliveryType) {
        return getApiName(deliveryType);
    }

    public static String getDeliveryName(Integer deliveryType) {
        return getApiName(deliveryType);
    }

    public static String getDeliveryMethod(Integer deliveryType) {
        return getApiName(deliveryType);
    }

    public static String toDeliveryMethod(Integer deliveryType) {
        return getApiName(deliveryType);
    }

    /**
     * The id of a service name, ignoring case; null when the name is unknown.
     */
    public static Integer getDeliveryTypeId(String apiName) {
        for (int i = 0; i < API_NAMES.length; i++) {
            // Matching ignores case, so "MAIL" gives 2. A null name matches nothing and gives
            // null.
            if (API_NAMES[i].equalsIgnoreCase(apiName)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Null when the text is not a whole number.
     */
    public static Integer parseNumber(String text) {
        try {
            // Surrounding blanks are trimmed, so " 3 " gives 3; null text gives null, as does
            // "3.5".
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }
}
