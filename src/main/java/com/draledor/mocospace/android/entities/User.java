/*
 * Holds one user's profile fields, filled either from explicit values or from a JSON object, and
 * derives display text and online state from them. Identity rests on the uid alone: equals and
 * hashCode both use it, so two instances with the same uid but different fields count as the same
 * user in sets and maps. Apart from setStatus, the fields are fixed once built.
 */
package com.draledor.mocospace.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements JsonSerializable {

    private static final long serialVersionUID = -1077319390566483886L;
    private int uid = -1;
    private String name;
    private String image1;
    private int age = -1;
    private String onlineSource;
    private String onlineStatus;
    private String onlineStatusMessage;
    private String about;
    private String status;
    private String headline;
    private String from;
    private String areacode;
    private boolean male;

    public User(int uid, int age, String name, String image, String onlineSource, String onlineStatus, String onlineStatusMessage, String about, String status, String headline, String from, String areacode, boolean isMale) {
        super();
        this.uid = uid;
        this.age = age;
        this.name = name;
        this.image1 = image;
        this.onlineSource = onlineSource;
        this.onlineStatus = onlineStatus;
        this.onlineStatusMessage = onlineStatusMessage;
        this.about = about;
        this.status = status;
        this.headline = headline;
        this.from = from;
        this.areacode = areacode;
        this.male = isMale;
    }

    /**
     * Reads each field with opt lookups, so a missing uid or age becomes 0 and a missing string
     * key leaves its field null rather than empty. Gender is male only when "gender" is exactly
     * "m"; a missing key or any other value, such as "M", yields female.
     */
    public User(JSONObject json) throws JSONException {
        uid = json.optInt("uid");
        name = json.optString("name", null);
        image1 = json.optString("image1", null);
        age = json.optInt("age");
        male = "m".equals(json.optString("gender"));
        onlineSource = json.optString("onlineSource", null);
        onlineStatus = json.optString("onlineStatus", null);
        onlineStatusMessage = json.optString("onlineStatusMessage", null);
        about = json.optString("about", null);
        status = json.optString("status", null);
        headline = json.optString("headline", null);
        from = json.optString("from", null);
        areacode = json.optString("areacode", null);
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getImage1() {
        return image1;
    }

    public int getAge() {
        return age;
    }

    public boolean isMale() {
        return male;
    }

    public String getOnlineSource() {
        return onlineSource;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public String getOnlineStatusMessage() {
        return onlineStatusMessage;
    }

    public String getAbout() {
        return about;
    }

    public String getStatus() {
        return status;
    }

    public String getHeadline() {
        return headline;
    }

    public String getFrom() {
        return from;
    }

    public String getAreacode() {
        return areacode;
    }

    public synchronized void setStatus(String status) {
        this.status = status;
    }

    /**
     * Builds a short summary. Age 25, male and from "Boston" gives "25m, Boston". An age of 0 or
     * below is dropped, giving "m, Boston". A null origin drops the comma part, giving "25f" for a
     * female.
     */
    public String getAgeGenderFromInfo() {
        StringBuilder sb = new StringBuilder();
        if (getAge() > 0) {
            sb.append(getAge());
        }
        sb.append(isMale() ? "m" : "f");
        if (getFrom() != null) {
            sb.append(", ").append(getFrom());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && ((User) o).getUid() == uid;
    }

    @Override
    public int hashCode() {
        return getUid();
    }

    /**
     * A user counts as online when onlineSource is non-empty and onlineStatus is not "invisible"
     * in any letter case; a null onlineStatus still counts as visible.
     */
    public boolean isOnline() {
        return getOnlineSource() != null && getOnlineSource().length() != 0 && !"invisible".equalsIgnoreCase(getOnlineStatus());
    }

    @Override
    public String toString(){
        // Leaves out age, gender and area code.
        return "User-> uid: " + uid + ", name: " + name + 
                       ", image: " + image1 + ", onlineSource: " + onlineSource +
                       ", onlineStatus: " + onlineStatus + ", onlineStatusMessage: " + onlineStatusMessage +
                       ", about: " + about + ", status: " + status +
                       ", headline: " + headline + ", from: " + from;
    }
}
