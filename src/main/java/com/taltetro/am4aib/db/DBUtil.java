/*
 * Provides static helpers over the app's local record tables: the app user, subscription, employee
 * profiles, shifts, settings, business units, FAQs and wallet. Most helpers catch any exception,
 * log it to Crashlytics under TAG, and carry on. Single-row records (the app user and the wallet)
 * are read at id 1. Save helpers choose between insert and update by first looking the record up
 * by that id or by its uid column. Readers return null when nothing matches or the lookup throws,
 * so callers must check for null. The list savers saveBUList, saveShiftList and saveFAQ delete
 * every row before inserting the new list, and updateTimeZone is the one method that also writes
 * to Firebase.
 */
package com.taltetro.am4aib.db;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.EmpProfile;
import com.taltetro.am4aib.pojo.FAQ;
import com.taltetro.am4aib.pojo.Setting;
import com.taltetro.am4aib.pojo.Shift;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.pojo.Wallet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class DBUtil {

    private static final String TAG = "DBUtil";

    /**
     * Keeps a single app user row. The id is forced to 1 before the lookup, so an existing row at
     * id 1 is updated rather than a second row being inserted; getAppUser reads the same id.
     */
    public static void saveAppUser (AppUser appUser) {
        try {
            appUser.setId(1L);
            AppUser temp = AppUser.findById(AppUser.class, 1L);
            if (temp == null) {
                appUser.save();
            } else {
                appUser.update();
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving App User");
        }
    }

    /**
     * Deletes every AppUser row, so the next saveAppUser finds nothing at id 1 and inserts.
     */
    public static void removeAppUser() {
        try {
            AppUser.deleteAll(AppUser.class);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving App User");
        }
    }

    /**
     * Saves the subscription keyed by its u_id column, inserting or updating. A missing uId is
     * filled from the signed-in app user first: an empty uId with current uid "u42" is queried and
     * stored as u_id "u42".
     */
    public static void saveUserSubscription (UserSubscription userSubscription) {
        try {
            if (StringUtils.isEmpty(userSubscription.getUId())) {
                userSubscription.setUId(AMApp.getAppUser().getUid());
            }
            List<UserSubscription> temp = UserSubscription.find(UserSubscription.class, "u_id = ?",
                    userSubscription.getUId());
            if (temp == null || temp.isEmpty()) {
                userSubscription.save();
            } else {
                userSubscription.update();
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving App User");
        }
    }

    /**
     * Returns the first subscription whose u_id equals the current app user's uid, or null when
     * none matches or the query fails. If several rows match, only the first is seen.
     */
    public static UserSubscription getUserSubscription () {
        try {
            List<UserSubscription> temp = UserSubscription.find(UserSubscription.class, "u_id = ?",
                    AMApp.getAppUser().getUid());
            if (temp == null || temp.isEmpty()) {
                return null;
            } else {
                return temp.get(0);
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error in getting App User");
            return null;
        }
    }

    /**
     * Clears the subscription table for every user, not only the current one.
     */
    public static void removeUserSubscription() {
        try {
            UserSubscription.deleteAll(UserSubscription.class);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving App User");
        }
    }

    /**
     * Looks the profile up by u_id: inserts when no row has that id, otherwise updates.
     */
    public static void saveEmpProfile (EmpProfile empProfile) {
        try {
            List<EmpProfile> temp = EmpProfile.find(EmpProfile.class, "u_id = ?", new String[] {empProfile.getuId()});
            if (temp == null || temp.isEmpty()) {
                empProfile.save();
            } else {
                empProfile.update();
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving EmpProfile");
        }
    }

    /**
     * Stores the whole list in one batch call. Unlike saveShiftList, no rows are deleted first, so
     * profiles absent from the list remain.
     */
    public static void saveEmpProfile (List<EmpProfile> updatedEmpList) {
        try {
            EmpProfile.saveInTx(updatedEmpList);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving EmpProfile");
        }
    }

    /**
     * Deletes every profile row whose u_id equals the argument's uId; the argument's other fields
     * play no part.
     */
    public static void removeEmpProfile(EmpProfile empProfile) {
        try {
            EmpProfile.deleteAll(EmpProfile.class, "u_id = ?", empProfile.getuId());
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Removing EmpProfile");
        }
    }

    /**
     * Same delete as removeEmpProfile, but taking the id string directly.
     */
    public static void removeEmployeeProfileById(String employeeId) {
        try {
            EmpProfile.deleteAll(EmpProfile.class, "u_id = ?", employeeId);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Removing EmpProfile");
        }
    }

    /**
     * Adds uid to shift-name pairs to the caller's map without clearing it first. A later shift
     * with the same uid overwrites an earlier one, and a null or empty list leaves the map as it
     * was.
     */
    public static void loadShiftMap (Map<String, String> shiftMap) {
        List<Shift> shifts = getShiftList();
        if (shifts != null && !shifts.isEmpty()) {
            for (Shift shift : shifts) {
                shiftMap.put(shift.getUid(), shift.getShiftName());
            }
        }
    }

    public static void cleanEmpProfile () {
        try {
            EmpProfile.deleteAll(EmpProfile.class);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Removing EmpProfile");
        }
    }

    public static void cleanShifts () {
        try {
            Shift.deleteAll(Shift.class);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Removing EmpProfile");
        }
    }

    /**
     * Batch-inserts without clearing the table; cleanShifts beforehand, or saveShiftList, gives a
     * full replacement.
     */
    public static void saveShifts (List<Shift> updatedShifts) {
        try {
            Shift.saveInTx(updatedShifts);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving EmpProfile");
        }
    }

    /**
     * Writes all settings through a single updateInTx call, with no per-row existence check as
     * saveEmpProfile makes.
     */
    public static void saveSettings (List<Setting> updatedSettings) {
        try {
            Setting.updateInTx(updatedSettings);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Settings");
        }
    }

    /**
     * Returns the value of the first row with this name. A null result can mean no such row, a
     * failed query, or a stored null value, and callers cannot tell these apart.
     */
    public static String readSetting (String name) {
        try {
            List<Setting> temp = Setting.find(Setting.class, "name = ? ", name);
            if (temp != null && !temp.isEmpty()) {
                return temp.get(0).getValue();
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Reading Settings");
        }
        return null;
    }

    /**
     * Only Employer users are changed; StringUtils.equals is null-safe, so a null user type also
     * returns early. The device's default zone ID, e.g. "Europe/Berlin", is set on the object,
     * merged into Profile/<uid> as the single key timeZoneId so other profile fields stay, and
     * then persisted locally.
     */
    public static void updateTimeZone(AppUser appUser) {
        if (!StringUtils.equals("Employer", appUser.getUserType())) {
            return ;
        }
        try {
            TimeZone defaultVal = TimeZone.getDefault();
            if (defaultVal != null) {
                appUser.setTimeZoneId(defaultVal.getID());
                String branch = "Profile/" + appUser.getUid();
                Map<String, Object> userValues = new HashMap<>();
                userValues.put("timeZoneId", appUser.getTimeZoneId());
                // updateChildren runs asynchronously, so a failed remote write does not throw here
                // and the local update below still runs.
                FirebaseDatabase.getInstance().getReference(branch).updateChildren(userValues);
                appUser.update();
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Updating App Version");
        }
    }

    /**
     * Reads the single app user row kept at id 1 by saveAppUser.
     */
    public static AppUser getAppUser () {
        try {
            return AppUser.findById(AppUser.class, 1L);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error in getting App User");
            return null;
        }
    }

    public static List<BusinessUnit> getBuList() {
        try {
            return BusinessUnit.listAll(BusinessUnit.class);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error in getting App User");
            return null;
        }
    }

    public static List<EmpProfile> getAllEmpProfile() {
        try {
            return EmpProfile.listAll(EmpProfile.class);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error in getting App User");
            return null;
        }
    }

    /**
     * Returns the first profile whose u_id matches, or null when none matches or the query fails.
     */
    public static EmpProfile getEmpProfileById(String empProfileId) {
        try {
            List<EmpProfile> empProfiles = EmpProfile.find(EmpProfile.class, "u_id = ?", empProfileId);
            if (empProfiles == null || empProfiles.isEmpty()) {
                return null;
            } else {
                return empProfiles.get(0);
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error in getting App User");
            return null;
        }
    }

    public static List<Shift> getShiftList() {
        try {
            return Shift.listAll(Shift.class);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error in getting App User");
            return null;
        }
    }

    /**
     * Business units and shifts are matched on the uid column, not the u_id column used for
     * profiles and subscriptions. This returns the raw list, which may be empty.
     */
    public static List<BusinessUnit> getBuListById(String buId) {
        try {
            return BusinessUnit.find(BusinessUnit.class, "uid = ?", buId);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error in getting App User");
            return null;
        }
    }

    public static List<Shift> getShiftById(String shiftId) {
        try {
            return Shift.find(Shift.class, "uid = ?", shiftId);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error in getting App User");
            return null;
        }
    }

    /**
     * Single-result form of getShiftById: the first match or null. saveShift relies on that null
     * to pick insert or update.
     */
    public static Shift getShiftById1(String shiftId) {
        try {
            List<Shift> shifts = Shift.find(Shift.class, "uid = ?", shiftId);
            if (shifts == null || shifts.isEmpty()) {
                return null;
            } else {
                return shifts.get(0);
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error in getting App User");
            return null;
        }
    }

    /**
     * Inserts without an existence check; updateBU is the update path.
     */
    public static void saveBU(BusinessUnit businessUnit) {
        try {
            BusinessUnit.save(businessUnit);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Settings");
        }
    }

    /**
     * Updates when a shift with this uid already exists, otherwise inserts. A failed lookup also
     * yields null, so the shift is then saved as new.
     */
    public static void saveShift (Shift shift) {
        try {
            if (getShiftById1(shift.getUid()) != null) {
                Shift.update(shift);
            } else {
                Shift.save(shift);
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Shift");
        }
    }

    public static void updateBU(BusinessUnit businessUnit) {
        try {
            BusinessUnit.update(businessUnit);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Settings");
        }
    }

    public static void updateShift (Shift shift) {
        try {
            Shift.update(shift);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Shift");
        }
    }

    public static void removeBU(BusinessUnit businessUnit) {
        try {
            BusinessUnit.delete(businessUnit);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Settings");
        }
    }

    public static void removeShift (Shift shift) {
        try {
            Shift.delete(shift);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Removing Shift");
        }
    }

    /**
     * Replaces all business units: every row is deleted before the list is inserted, so units
     * missing from the list are gone afterwards and an empty list leaves the table empty.
     */
    public static void saveBUList (List<BusinessUnit> businessUnits) {
        try {
            BusinessUnit.deleteAll(BusinessUnit.class);
            BusinessUnit.saveInTx(businessUnits);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Settings");
        }
    }

    /**
     * Replaces the shift table in the same delete-then-insert way as saveBUList.
     */
    public static void saveShiftList (List<Shift> shifts) {
        try {
            Shift.deleteAll(Shift.class);
            Shift.saveInTx(shifts);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Shifts");
        }
    }

    /**
     * Replaces FAQs the same way, so getFAQ afterwards returns only this list.
     */
    public static void saveFAQ (List<FAQ> faqs) {
        try {
            FAQ.deleteAll(FAQ.class);
            FAQ.saveInTx(faqs);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Shifts");
        }
    }

    public static List<FAQ> getFAQ () {
        try {
            return FAQ.listAll(FAQ.class);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Shifts");
            return null;
        }
    }

    /**
     * Chooses insert or update by whether a Wallet row exists at id 1, the id getWallet reads.
     */
    public static void saveWallet(Wallet wallet) {
        try {
            Wallet temp = AppUser.findById(Wallet.class, 1L);
            if (temp == null) {
                wallet.save();
            } else {
                wallet.update();
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error Saving Wallet");
        }
    }

    public static Wallet getWallet () {
        try {
            return Wallet.findById(Wallet.class, 1L);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Error in getting App User");
            return null;
        }
    }
}
