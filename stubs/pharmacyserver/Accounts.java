/*
 * Part of the stand-in pharmacy web service (see PharmacyServer): phone sign-up and sign-in, with
 * the codes the real service sends by SMS or e-mail written to the log; LoginSignupToken and
 * UserToken; e-mail verification; HIPAA consent; and per account the profiles, medications,
 * addresses, refills (signed-in and guest) and the order history they make.
 */
package pharmacyserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pharmacyserver.PharmacyServer.Call;
import pharmacyserver.PharmacyServer.HttpError;
import pharmacyserver.PharmacyServer.Reply;

class Accounts {

    private static final long SIGNUP_TOKEN_MILLIS = 60 * 60 * 1000L;

    private static final long USER_TOKEN_MILLIS = 30L * 24 * 60 * 60 * 1000L;

    private static final String[] PATIENT_FIELDS = {"firstName", "lastName", "dateOfBirth", "phoneNumber",
            "defaultDeliveryType", "defaultLocationIdentifier", "defaultAddressIdentifier"};

    private static final String[] ADDRESS_FIELDS = {"addressName", "address1", "address2", "city", "state", "postalCode"};

    /** A phone sign-up, sign-in or password reset in progress, named by its LoginSignupToken. */
    private static class Signup {
        String pharmacyId;
        String phone;
        String email;
        String code;
        String emailCode;
        String resetCode;
        boolean verified;
        long expires;
    }

    static class Account {
        String id;
        String pharmacyId;
        String phone;
        String email;
        String password;
        String code;
        boolean emailVerified;
        boolean phoneVerified;
        boolean hipaaAccepted;
        boolean messageConsent;
        final List<Profile> profiles = new ArrayList<>();
        final List<JSONObject> addresses = new ArrayList<>();
        final List<JSONObject> orders = new ArrayList<>();
    }

    static class Profile {
        String id;
        JSONObject patient = new JSONObject();
        final List<JSONObject> medications = new ArrayList<>();
        boolean active = true;
        String code;
    }

    private final PharmacyServer server;

    private final SecureRandom random = new SecureRandom();

    private final Map<String, Signup> signups = new HashMap<>();

    private final Map<String, Account> userTokens = new HashMap<>();

    private final Map<String, Long> tokenExpiry = new HashMap<>();

    private final List<Account> accounts = new ArrayList<>();

    /** The last code sent to each phone (digits) or e-mail address. */
    private final Map<String, String> sent = new HashMap<>();

    private final List<JSONObject> guestOrders = new ArrayList<>();

    private int nextId = 1;

    Accounts(PharmacyServer server) {
        this.server = server;
    }

    String lastCodeSentTo(String recipient) {
        return sent.get(recipientKey(recipient));
    }

    Reply route(Call call, List<String> api) throws HttpError, JSONException {
        String path = String.join("/", api);
        switch (call.method + " " + path) {
            case "POST user/phone":
                return checkPhone(call);
            case "PATCH user/phone":
                return verifyPhone(call);
            case "POST user/email":
                return call.auth.containsKey("UserToken") ? resendCode(account(call)) : addEmail(call);
            case "PATCH user/email":
                return verifyEmail(call);
            case "POST user":
                return createAccount(call);
            case "POST user/session":
                return signIn(call);
            case "GET user":
                return Reply.json(user(account(call), null, !"0".equals(call.query.get("refresh_profiles"))));
            case "POST user/password":
                return startReset(call);
            case "POST user/password_token":
                return checkResetCode(call);
            case "PUT user/password":
                return resetPassword(call);
            case "GET user/consent/hipaa":
                account(call);
                return Reply.json(server.pharmacy(call).getJSONObject("hipaa"));
            case "POST user/consent/hipaa":
                return acceptHipaa(call);
            case "POST user/profile":
            case "PUT user/profile":
                return saveProfile(call);
            case "PUT user/profile/deactivate":
                profile(account(call), call.json().optString("patientProfileIdentifier")).active = false;
                return Reply.success();
            case "POST user/profile/send_verify_phone_code":
                return sendProfileCode(call);
            case "PUT user/profile/verify_phone_code":
                return verifyProfileCode(call);
            case "POST user/medication":
            case "PUT user/medication":
            case "DELETE user/medication":
                return saveMedication(call);
            case "POST user/address":
            case "PUT user/address":
                return saveAddress(call);
            case "POST refill":
                return call.auth.containsKey("UserToken") ? refill(call) : guestRefill(call);
            case "GET refill/order_history":
                return Reply.json(new JSONArray(account(call).orders));
            default:
                if (call.is("GET") && api.size() == 3 && path.startsWith("refill/order_history/")) {
                    for (JSONObject order : account(call).orders) {
                        if (order.getString("order_id").equals(api.get(2))) {
                            return Reply.json(order);
                        }
                    }
                    throw new HttpError(404, "No such order");
                }
                throw new HttpError(404, "No such resource");
        }
    }

    /** The signed-in account named by UserToken; 401 when the token is unknown or expired. */
    Account account(Call call) throws HttpError {
        JSONObject pharmacy = server.pharmacy(call);
        String token = call.auth.get("UserToken");
        Account account = userTokens.get(token);
        if (account == null || tokenExpiry.get(token) < System.currentTimeMillis()
                || !account.pharmacyId.equals(pharmacy.optString("id"))) {
            throw new HttpError(401, "UserToken invalid or expired");
        }
        return account;
    }

    private Signup signup(Call call) throws HttpError {
        JSONObject pharmacy = server.pharmacy(call);
        Signup signup = signups.get(call.auth.get("LoginSignupToken"));
        if (signup == null || signup.expires < System.currentTimeMillis()
                || !signup.pharmacyId.equals(pharmacy.optString("id"))) {
            throw new HttpError(401, "LoginSignupToken invalid or expired");
        }
        return signup;
    }

    private Account findAccount(String pharmacyId, String phone, String email) {
        for (Account account : accounts) {
            if (!account.pharmacyId.equals(pharmacyId)) {
                continue;
            }
            if (phone != null && account.phone != null && digits(account.phone).equals(digits(phone))) {
                return account;
            }
            if (email != null && email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    private Reply checkPhone(Call call) throws HttpError, JSONException {
        JSONObject pharmacy = server.pharmacy(call);
        String phone = call.json().optString("phone");
        String digits = digits(phone);
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        if (digits.length() != 10) {
            throw new HttpError(400, "Invalid phone number");
        }
        Signup signup = new Signup();
        signup.pharmacyId = pharmacy.getString("id");
        signup.phone = phone;
        signup.expires = System.currentTimeMillis() + SIGNUP_TOKEN_MILLIS;
        boolean exists = findAccount(signup.pharmacyId, phone, null) != null;
        if (!exists) {
            signup.code = send(phone, "verification");
        }
        String token = UUID.randomUUID().toString();
        signups.put(token, signup);
        return Reply.json(new JSONObject().put("LoginSignupToken", token)
                .put("verificationCodeRequired", !exists).put("loginRequired", exists));
    }

    /** Sign-up phone check, or (AccountInfoActivity) the UserToken in the token slot. */
    private Reply verifyPhone(Call call) throws HttpError, JSONException {
        String code = call.json().optString("verificationCode");
        String token = call.auth.get("LoginSignupToken");
        if (!signups.containsKey(token) && userTokens.containsKey(token)) {
            call.auth.put("UserToken", token);
            Account account = account(call);
            checkCode(account.code, code);
            account.phoneVerified = true;
            return Reply.success();
        }
        Signup signup = signup(call);
        checkCode(signup.code, code);
        signup.verified = true;
        return Reply.success();
    }

    private Reply addEmail(Call call) throws HttpError, JSONException {
        Signup signup = signup(call);
        if (!signup.verified) {
            throw new HttpError(403, "Phone not verified");
        }
        String email = call.json().optString("emailAddress").trim();
        if (!email.contains("@")) {
            throw new HttpError(400, "Invalid e-mail address");
        }
        if (findAccount(signup.pharmacyId, null, email) != null) {
            throw new HttpError(409, "E-mail address already registered");
        }
        signup.email = email;
        signup.emailCode = send(email, "e-mail verification");
        return Reply.success();
    }

    /** Sends one fresh code to the account's e-mail and, while unverified, to its phone. */
    private Reply resendCode(Account account) throws JSONException {
        account.code = String.valueOf(100000 + random.nextInt(900000));
        if (!isEmpty(account.email)) {
            send(account.email, "e-mail verification", account.code);
        }
        if (!isEmpty(account.phone) && !account.phoneVerified) {
            send(account.phone, "verification", account.code);
        }
        return Reply.success();
    }

    private Reply verifyEmail(Call call) throws HttpError, JSONException {
        Account account = account(call);
        checkCode(account.code, call.json().optString("emailToken"));
        account.emailVerified = true;
        return Reply.success();
    }

    private Reply createAccount(Call call) throws HttpError, JSONException {
        Signup signup = signup(call);
        String password = call.json().optString("password");
        if (!signup.verified) {
            throw new HttpError(403, "Phone not verified");
        }
        if (password.isEmpty()) {
            throw new HttpError(400, "Password required");
        }
        if (findAccount(signup.pharmacyId, signup.phone, signup.email) != null) {
            throw new HttpError(409, "Account exists");
        }
        Account account = new Account();
        account.id = "acct-" + nextId++;
        account.pharmacyId = signup.pharmacyId;
        account.phone = signup.phone;
        account.phoneVerified = true;
        account.email = signup.email;
        account.code = signup.emailCode;
        account.password = password;
        accounts.add(account);
        signups.values().remove(signup);
        return Reply.json(user(account, issueToken(account), true));
    }

    private Reply signIn(Call call) throws HttpError, JSONException {
        Signup signup = signup(call);
        Account account = findAccount(signup.pharmacyId, signup.phone, signup.verified ? signup.email : null);
        if (account == null) {
            throw new HttpError(404, "No account for this phone number");
        }
        if (!account.password.equals(call.json().optString("password"))) {
            throw new HttpError(401, "Wrong password");
        }
        if (isEmpty(account.phone) && signup.verified) {
            account.phone = signup.phone;
            account.phoneVerified = true;
        }
        signups.values().remove(signup);
        return Reply.json(user(account, issueToken(account), true));
    }

    private Reply startReset(Call call) throws HttpError, JSONException {
        Signup signup = signup(call);
        if (findAccount(signup.pharmacyId, signup.phone, null) == null) {
            throw new HttpError(404, "No account for this phone number");
        }
        signup.resetCode = send(signup.phone, "password reset");
        return Reply.success();
    }

    private Reply checkResetCode(Call call) throws HttpError, JSONException {
        checkCode(signup(call).resetCode, call.json().optString("code"));
        return Reply.success();
    }

    private Reply resetPassword(Call call) throws HttpError, JSONException {
        Signup signup = signup(call);
        JSONObject body = call.json();
        checkCode(signup.resetCode, body.optString("code"));
        if (body.optString("password").isEmpty()) {
            throw new HttpError(400, "Password required");
        }
        findAccount(signup.pharmacyId, signup.phone, null).password = body.optString("password");
        signup.resetCode = null;
        return Reply.success();
    }

    private Reply acceptHipaa(Call call) throws HttpError, JSONException {
        Account account = account(call);
        JSONObject body = call.json();
        String policyId = server.pharmacy(call).getJSONObject("hipaa").getString("userConsentIdentifier");
        if (!policyId.equals(body.optString("userConsentIdentifier")) || !body.optBoolean("accept")) {
            throw new HttpError(400, "Consent does not match the current policy");
        }
        account.hipaaAccepted = true;
        return Reply.json(new JSONObject().put("result", true));
    }

    private Reply saveProfile(Call call) throws HttpError, JSONException {
        Account account = account(call);
        JSONObject body = call.json();
        Profile profile;
        if (call.is("POST")) {
            profile = new Profile();
            profile.id = "prof-" + nextId++;
            account.profiles.add(profile);
        } else {
            profile = profile(account, body.optString("patientProfileIdentifier"));
        }
        String oldPhone = digits(profile.patient.optString("phoneNumber"));
        boolean verified = profile.patient.optBoolean("phoneNumberVerified");
        profile.patient = new JSONObject();
        for (String field : PATIENT_FIELDS) {
            profile.patient.putOpt(field, body.opt(field));
        }
        profile.patient.put("phoneNumberVerified", verified && oldPhone.equals(digits(body.optString("phoneNumber"))));
        if (call.is("POST")) {
            return Reply.json(new JSONObject().put("patientProfileIdentifier", profile.id));
        }
        return Reply.success();
    }

    Profile profile(Account account, String profileId) throws HttpError {
        for (Profile profile : account.profiles) {
            if (profile.active && profile.id.equals(profileId)) {
                return profile;
            }
        }
        throw new HttpError(404, "No such profile");
    }

    private Reply sendProfileCode(Call call) throws HttpError, JSONException {
        Profile profile = profile(account(call), call.json().optString("patient_profile_id"));
        String phone = profile.patient.optString("phoneNumber");
        if (digits(phone).isEmpty()) {
            throw new HttpError(400, "The profile has no phone number");
        }
        profile.code = send(phone, "verification");
        return Reply.success();
    }

    private Reply verifyProfileCode(Call call) throws HttpError, JSONException {
        JSONObject body = call.json();
        Profile profile = profile(account(call), body.optString("patient_profile_id"));
        checkCode(profile.code, body.optString("verification_code"));
        profile.patient.put("phoneNumberVerified", true);
        profile.code = null;
        return Reply.success();
    }

    /**
     * POST adds, PUT updates, DELETE removes a medication. A DELETE may come without its body
     * (Volley's HurlStack sends none), and then there is nothing to remove.
     */
    private Reply saveMedication(Call call) throws HttpError, JSONException {
        Account account = account(call);
        JSONObject body = call.json();
        String medicationId = body.optString("medicationListMedicationIdentifier");
        JSONObject medication = null;
        for (Profile profile : account.profiles) {
            for (Iterator<JSONObject> it = profile.medications.iterator(); it.hasNext(); ) {
                JSONObject m = it.next();
                if (m.getString("medicationListMedicationIdentifier").equals(medicationId)) {
                    medication = m;
                    if (!call.is("POST")) {
                        it.remove();
                    }
                }
            }
        }
        if (call.is("DELETE")) {
            return Reply.success();
        }
        if (call.is("PUT") && medication == null) {
            throw new HttpError(404, "No such medication");
        }
        if (body.optString("rxNumber").isEmpty()) {
            throw new HttpError(400, "rxNumber required");
        }
        String profileId = body.optString("patientProfileIdentifier");
        Profile profile = profileId.isEmpty() && !account.profiles.isEmpty()
                ? account.profiles.get(0) : profile(account, profileId);
        if (call.is("POST")) {
            medication = new JSONObject().put("medicationListMedicationIdentifier", "med-" + nextId++);
        }
        medication.put("rxNumber", body.getString("rxNumber")).put("rxName", body.opt("rxName"));
        profile.medications.add(medication);
        if (call.is("POST")) {
            return Reply.json(new JSONObject().put("medicationListMedicationIdentifier",
                    medication.getString("medicationListMedicationIdentifier")));
        }
        return Reply.success();
    }

    private Reply saveAddress(Call call) throws HttpError, JSONException {
        Account account = account(call);
        JSONObject body = call.json();
        JSONObject address = null;
        if (call.is("POST")) {
            address = new JSONObject().put("addressIdentifier", "addr-" + nextId++);
            account.addresses.add(address);
        } else {
            address = address(account, body.optString("addressIdentifier"));
            if (address == null) {
                throw new HttpError(404, "No such address");
            }
        }
        for (String field : ADDRESS_FIELDS) {
            address.put(field, body.opt(field));
        }
        if (call.is("POST")) {
            return Reply.json(new JSONObject().put("addressIdentifier", address.getString("addressIdentifier")));
        }
        return Reply.success();
    }

    private static JSONObject address(Account account, String addressId) {
        for (JSONObject address : account.addresses) {
            if (address.optString("addressIdentifier").equals(addressId)) {
                return address;
            }
        }
        return null;
    }

    /** A signed-in refill: each known medication is refilled and the order goes to the history. */
    private Reply refill(Call call) throws HttpError, JSONException {
        Account account = account(call);
        JSONObject body = call.json();
        JSONArray ids = body.optJSONArray("medicationListMedicationIdentifiers");
        if (ids == null || ids.length() == 0) {
            throw new HttpError(400, "No medications to refill");
        }
        JSONObject order = newOrder(server.pharmacy(call), body);
        String now = date(System.currentTimeMillis());
        JSONArray results = new JSONArray();
        Map<Profile, JSONArray> refilled = new HashMap<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            JSONObject medication = null;
            Profile owner = null;
            for (Profile profile : account.profiles) {
                for (JSONObject m : profile.medications) {
                    if (profile.active && m.getString("medicationListMedicationIdentifier").equals(id)) {
                        medication = m;
                        owner = profile;
                    }
                }
            }
            // 1001 refilled (message 500), 1101 failed (message 530, not found), 1103 an Rx number
            // that is not all digits, which the user can correct and resubmit
            boolean valid = medication != null && isRxNumber(medication.optString("rxNumber"));
            results.put(new JSONObject().put("medicationListMedicationIdentifier", id)
                    .put("messageCode", valid ? 500 : 530).put("status", valid ? 1001 : medication != null ? 1103 : 1101));
            if (!valid) {
                continue;
            }
            medication.put("lastRefilledDate", now);
            if (!refilled.containsKey(owner)) {
                refilled.put(owner, new JSONArray());
            }
            refilled.get(owner).put(new JSONObject().put("medication_id", id)
                    .put("prescription_number", medication.getString("rxNumber"))
                    .put("medication_name", medication.opt("rxName")).put("refill_successful", true));
        }
        for (Map.Entry<Profile, JSONArray> entry : refilled.entrySet()) {
            JSONObject patient = entry.getKey().patient;
            order.getJSONArray("profiles").put(new JSONObject().put("profile_id", entry.getKey().id)
                    .put("profile_name", (patient.optString("firstName") + " " + patient.optString("lastName")).trim())
                    .put("medication_list", entry.getValue()));
        }
        JSONObject address = address(account, body.optString("addressIdentifier"));
        if (address != null) {
            order.put("delivery_address", orderAddress(null, address.optString("address1"), address.optString("address2"),
                    address.optString("city"), address.optString("state"), address.optString("postalCode"), "US", null));
        }
        if (!refilled.isEmpty()) {
            account.orders.add(0, order);
        }
        return Reply.json(new JSONObject().put("medicationListMedicationIdentifiers", results));
    }

    private Reply guestRefill(Call call) throws HttpError, JSONException {
        JSONObject body = call.json();
        JSONArray items = body.optJSONArray("refillItems");
        if (items == null || items.length() == 0) {
            throw new HttpError(400, "No refill items");
        }
        JSONObject order = newOrder(server.pharmacy(call), body);
        JSONArray results = new JSONArray();
        JSONArray refilled = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean known = isRxNumber(item.optString("rxNumber"));
            results.put(new JSONObject().put("refillItemIdentifier", item.optString("refillItemIdentifier"))
                    .put("messageCode", known ? 500 : 530).put("status", known ? 1001 : 1103));
            if (known) {
                refilled.put(new JSONObject().put("medication_id", item.optString("refillItemIdentifier"))
                        .put("prescription_number", item.getString("rxNumber"))
                        .put("medication_name", item.opt("rxName")).put("refill_successful", true));
            }
        }
        JSONObject patient = body.optJSONObject("patient");
        order.getJSONArray("profiles").put(new JSONObject().put("profile_id", "guest")
                .put("profile_name", patient == null ? "" : patient.optString("firstName") + " " + patient.optString("lastName"))
                .put("medication_list", refilled));
        guestOrders.add(order);
        return Reply.json(new JSONObject().put("submittedRefillIdentifier", order.getString("order_id"))
                .put("refillItems", results));
    }

    private static boolean isRxNumber(String rxNumber) {
        return rxNumber.matches("[0-9]+");
    }

    /** An order of the history as OrderHistoryListRequest and OrderHistoryDetailRequest read it. */
    private JSONObject newOrder(JSONObject pharmacy, JSONObject body) throws HttpError, JSONException {
        String locationId = body.optString("locationIdentifier");
        JSONArray locations = pharmacy.getJSONArray("location");
        JSONObject location = locationId.isEmpty() ? locations.getJSONObject(0) : PharmacyServer.location(pharmacy, locationId);
        if (location == null) {
            throw new HttpError(400, "No such location");
        }
        JSONObject main = location.getJSONObject("address").getJSONObject("Main");
        String now = date(System.currentTimeMillis());
        return new JSONObject().put("order_id", "order-" + nextId++).put("profiles", new JSONArray())
                .put("order_status_code", 20000).put("order_status_description", "Processing")
                .put("created_date", now).put("updated_date", now)
                .put("pharmacy_id", pharmacy.getString("id")).put("pharmacy_name", pharmacy.getString("name"))
                .putOpt("delivery_method", deliveryMethod(body.optString("deliveryType")))
                .put("pharmacy_address", orderAddress(location.getString("id"), main.getString("street1"),
                        main.optString("street2"), main.getString("city"), main.getString("state"), main.getString("zip"),
                        main.getString("country"), location.optString("phone")))
                .put("order_total", 0.0);
    }

    private static JSONObject orderAddress(String locationId, String street1, String street2, String city,
                                           String state, String zip, String country, String phone) throws JSONException {
        return new JSONObject().put("location_id", locationId == null ? "" : locationId).put("street_one", street1)
                .put("street_two", street2).put("city", city).put("state", state).put("zip", zip)
                .put("country", country).putOpt("phone_number", phone);
    }

    /** The history's delivery ids: 0 pick up, 1 delivery, 2 mail, 3 kiosk, 4 curbside. */
    private static String deliveryMethod(String deliveryType) {
        String type = deliveryType.toLowerCase(Locale.US);
        String[] words = {"pick", "deliver", "mail", "kiosk", "curb"};
        for (int i = 0; i < words.length; i++) {
            if (type.contains(words[i]) || type.equals(String.valueOf(i))) {
                return String.valueOf(i);
            }
        }
        return null;
    }

    /** The user object UserDataParser reads; the token only when one was issued. */
    private JSONObject user(Account account, String token, boolean withProfiles) throws JSONException {
        JSONObject details = new JSONObject().put("accountIdentifier", account.id)
                .put("addresses", new JSONArray(account.addresses));
        if (withProfiles) {
            JSONArray profiles = new JSONArray();
            for (Profile profile : account.profiles) {
                if (profile.active) {
                    profiles.put(new JSONObject().put("patientProfileIdentifier", profile.id)
                            .put("patient", profile.patient).put("medicationList", new JSONArray(profile.medications)));
                }
            }
            details.put("profiles", profiles);
        }
        return new JSONObject().put("success", true).putOpt("UserToken", token).put("accountDetails", details)
                .put("promptHipaaConsent", !account.hipaaAccepted)
                .put("userEmailAddressVerified", account.emailVerified).put("userPhoneVerified", account.phoneVerified)
                .putOpt("userEmailAddress", account.email).putOpt("userPhone", account.phone);
    }

    private String issueToken(Account account) {
        String token = UUID.randomUUID().toString();
        userTokens.put(token, account);
        tokenExpiry.put(token, System.currentTimeMillis() + USER_TOKEN_MILLIS);
        return token;
    }

    /** Makes a fresh six digit code and "sends" it: the log stands in for SMS and e-mail. */
    private String send(String recipient, String what) {
        return send(recipient, what, String.valueOf(100000 + random.nextInt(900000)));
    }

    private String send(String recipient, String what, String code) {
        sent.put(recipientKey(recipient), code);
        PharmacyServer.log("to " + recipient + ": your " + what + " code is " + code);
        return code;
    }

    private static void checkCode(String expected, String given) throws HttpError {
        if (expected == null || !expected.equals(given.trim())) {
            throw new HttpError(400, "Wrong code");
        }
    }

    private static String recipientKey(String recipient) {
        return recipient.contains("@") ? recipient.trim().toLowerCase(Locale.US) : digits(recipient);
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
