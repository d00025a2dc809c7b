/*
 * Holds the saved box profiles and which one is active, persisted through SharedPreferencesUtils
 * and passed between components as a Parcelable. current holds an Account id, not a list index;
 * getCurrentAccount and getCurrentAccountPosition resolve it by scanning the list and fall back to
 * the first entry. changeCurrentAccount and removeAccount update current or the list and then save
 * at once. Each Account carries its tokens, API endpoint, last status and config, plus an ordered
 * set of recently used locations that getUserLocations trims and reverses for display.
 */
package fr.lorvazo.kalici.models.freebox;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class FbxAccounts implements Parcelable {

    /**
     * Set to 0 when the last account is removed.
     */
    public int current; //id du profil actuellement chargé
    public ArrayList<Account> accounts = new ArrayList<>();

    public FbxAccounts(){}

    protected FbxAccounts(Parcel in) {
        current = in.readInt();
        accounts = new ArrayList<>();
        // readList fills the fresh list, and the class loader lets the Parcel rebuild Account
        // objects.
        in.readList(this.accounts, Account.class.getClassLoader());
    }

    public static final Creator<FbxAccounts> CREATOR = new Creator<FbxAccounts>() {
        @Override
        public FbxAccounts createFromParcel(Parcel in) {
            return new FbxAccounts(in);
        }

        @Override
        public FbxAccounts[] newArray(int size) {
            return new FbxAccounts[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(current);
        dest.writeList(accounts);
    }

    /**
     * Returns the account whose id equals current; if none matches, the first account, or null
     * when the list is empty. For example, ids [3, 7] with current 5 give the account with id 3.
     */
    public Account getCurrentAccount() {
        for (Account account : accounts) {
            if(account.id == current){
                return account;
            }
        }
        return !accounts.isEmpty() ? accounts.get(0) : null;
    }

    /**
     * Same lookup as getCurrentAccount but returns the index; an unmatched id and an empty list
     * both give 0, the same value as a match at index 0.
     */
    public int getCurrentAccountPosition() {
        for (int i = 0; i < accounts.size(); i++) {
            Account acc = accounts.get(i);
            if(acc.id == current){
                Log.i("", "getCurrentAccountPosition :: "+i);
                return i;
            }
        }
        Log.i("", "getCurrentAccountPosition :: "+0);
        return 0;
    }

    /**
     * Throws IndexOutOfBoundsException when accounts is empty.
     */
    public Account getLastAccount() {
        return accounts.get(accounts.size() - 1);
    }

    public List<Account> getAccounts(Context context) {
        return getAccounts(context, false);
    }

    /**
     * Returns a copy, so adding the placeholder never changes accounts. The placeholder is
     * appended last, with the default id 0 and only its name set from the add_account string.
     */
    public List<Account> getAccounts(final Context context, final boolean showAddAccount) {
        ArrayList<Account> retour = new ArrayList<>(this.accounts);
        if(showAddAccount){
            Account addAccount =  new Account();
            addAccount.name = context.getString(R.string.add_account);
            retour.add(addAccount);
        }
        return retour;
    }

    /**
     * Stores only the id, so the given object need not be in accounts; the change is saved right
     * away.
     */
    public void changeCurrentAccount(Context context, Account newAccount) {
        this.current = newAccount.id;
        save(context);
        Log.i("FbxAccounts", "New current Fbx account in used : '"+newAccount.name+"'");
    }

    /**
     * Matches by id, not by reference. If the removed account was current, current moves to the
     * first remaining account's id, or to 0 when none remain, and the change is then saved.
     */
    public void removeAccount(Context context, Account account) {
        final int id = account.id;
        for (int i = 0; i < accounts.size(); i++) {
            Account acc = accounts.get(i);
            if(acc.id == account.id){
                accounts.remove(i);
            }
        }
        if(current == id){
            current = accounts.isEmpty() ? 0 : accounts.get(0).id;
        }
        save(context);
    }

    /**
     * Hands this whole object to SharedPreferencesUtils.set, which decides how it is stored.
     */
    public void save(Context context) {
        SharedPreferencesUtils.set(context, this);
    }

    /**
     * One box profile; Gson maps its fields from snake_case keys, and its Parcel constructor must
     * read in writeToParcel's order.
     */
    public static class Account implements Parcelable{

        public static final int DEFAULT_LOCAL_UPDATE_INTERVAL = 1;
        public static final int DEFAULT_DISTANT_UPDATE_INTERVAL = 15;

        public int id;

        public String name;
        @SerializedName("local_update_interval")
        public int localUpdateInterval;
        @SerializedName("distant_update_interval")
        public int distantUpdateInterval;

        @SerializedName("local_show_notif")
        public boolean localShowNotif;

        @SerializedName("app_token")
        public String appToken;
        @SerializedName("session_token")
        public String sessionToken;
        @SerializedName("api_version")
        public String apiVersion;
        @SerializedName("api_base_url")
        public String apiBaseUrl;

        public String uid;

        public ConnectionStatus status;
        //Informations sur la box
        public ConnectionConfig config;


        /**
         * Insertion-ordered set of recent locations, oldest first; it stays null until addLocation
         * runs.
         */
        public LinkedHashSet<String> locations;

        /**
         * Zero or a negative value means DEFAULT_NB_RECENT_LOCATION applies, through
         * getNbRecentLocation.
         */
        public int nbRecentLocations;

        public static final int DEFAULT_NB_RECENT_LOCATION = 2;
        
        public static final Creator<Account> CREATOR = new Creator<Account>() {
            @Override
            public Account createFromParcel(Parcel in) {
                return new Account(in);
            }

            @Override
            public Account[] newArray(int size) {
                return new Account[size];
            }
        };

        public Account(){

        }


        protected Account(Parcel in) {
            id = in.readInt();
            name = in.readString();
            localUpdateInterval = in.readInt();
            distantUpdateInterval = in.readInt();
            localShowNotif = in.readByte() != 0;
            appToken = in.readString();
            sessionToken = in.readString();
            apiVersion = in.readString();
            apiBaseUrl = in.readString();
            uid = in.readString();
            status = in.readParcelable(ConnectionStatus.class.getClassLoader());
            config = in.readParcelable(ConnectionConfig.class.getClassLoader());
            nbRecentLocations = in.readInt();
            // Must use readValue so it pairs with the writeValue call in writeToParcel.
            locations = (LinkedHashSet<String>) in.readValue(LinkedHashSet.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeInt(localUpdateInterval);
            dest.writeInt(distantUpdateInterval);
            dest.writeByte((byte) (localShowNotif ? 1 : 0));
            dest.writeString(appToken);
            dest.writeString(sessionToken);
            dest.writeString(apiVersion);
            dest.writeString(apiBaseUrl);
            dest.writeString(uid);
            // The nested status and config are written as Parcelables; a null one comes back as
            // null.
            dest.writeParcelable(status, 0);
            dest.writeParcelable(config, 0);
            dest.writeInt(nbRecentLocations);
            dest.writeValue(locations);
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Case-insensitive match against this account's uid; false when the argument is null.
         */
        public boolean isSameUid(String uid){
            return uid != null && uid.equalsIgnoreCase(this.uid);
        }

        /**
         * Adds a trailing slash so "/Disk" and "/Disk/" count as one entry. Removing and then
         * re-adding moves an existing entry to the end, keeping the set ordered from oldest to
         * newest use. A null location throws.
         */
        public void addLocation(String location){
            if(locations == null){
                locations = new LinkedHashSet<>();
            }
            if(location.endsWith("/") == false){
                location += "/";
            }
            locations.remove(location);
            locations.add(location);
            Log.i("RecentLocation", "A new recent location is added '"+location+"'");
        }

        /**
         * Never returns null; when none are saved it returns an empty set without storing it.
         */
        private LinkedHashSet<String> getLocations(){
            return locations != null ? locations : new LinkedHashSet<String>();
        }

        public int getNbRecentLocation(){
            return nbRecentLocations > 0 ? nbRecentLocations : DEFAULT_NB_RECENT_LOCATION;
        }

        /**
         * Takes the last nbRecentLoc entries, which are the most recent, then reverses them so the
         * newest comes first. For example, [a/, b/, c/, d/] with the default of 2 gives [d/, c/];
         * with 2 or fewer saved, all of them are returned, newest first.
         */
        public List<String> getUserLocations() {
            List<String> retour = new ArrayList<>();
            final int nbRecentLoc = getNbRecentLocation();
            LinkedHashSet<String> locs = getLocations();
            if(locs.isEmpty()||locs.size() <= nbRecentLoc){
                retour = new ArrayList<>(locs);
            } else{
                List<String> tmp = new ArrayList<>(locs);
                // subList is a view over tmp, a local copy, so reversing it below leaves locations
                // untouched.
                retour = tmp.subList(tmp.size()-nbRecentLoc, tmp.size());
            }
            Log.d("RecentLocation", Arrays.toString(locs.toArray()));
            Log.i("RecentLocation", locs.size()+" destinations sauvegard\u00e9es, "+retour.size()+" desinations affich\u00e9es.");
            Collections.reverse(retour);
            return retour;
        }

    }
}
