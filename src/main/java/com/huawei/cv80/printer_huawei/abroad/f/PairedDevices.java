/*
 * Process-wide store of known devices: a set of names, a separate set of addresses, and the last
 * value given to setCurrent with whether it equalled the one before. The single instance is made
 * on the first getInstance call, which logs an error-level warning as it does so. PrinterConfig
 * adds and removes devices here and writes both sets to SharedPreferences.
 */
package com.huawei.cv80.printer_huawei.abroad.f;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.util.Set;

public class PairedDevices {
    private static PairedDevices instance ;
    /**
     * The two sets are not linked: adding ("P","A1") then ("P","A2") leaves names {P} and
     * addresses {A1, A2}.
     */
    private Set<String> names = new android.support.v4.util.ArraySet<String>();
    private Set<String> addresses = new android.support.v4.util.ArraySet<String>();
    private String current = null;
    private boolean sameAsLast = false;

    private PairedDevices(){}

    public static PairedDevices getInstance(){
        if(instance==null) {
            AppLogger.logError("WARNING", "PairedDevices is null, new one");
            instance = new PairedDevices();
        }
        return instance;
    }

    public void addDevice(String name, String address) {
        this.names.add(name);
        this.addresses.add(address);
    }

    public Set<String> getNames() {
        return this.names;
    }

    public Set<String> getAddresses() {
        return this.addresses;
    }

    /**
     * Each set is edited on its own; continuing that example, removeDevice("P","A1") empties names
     * while A2 stays, and hasDevices then returns false because it checks names only.
     */
    public void removeDevice(String name, String address) {
        this.names.remove(name);
        this.addresses.remove(address);
    }

    public void setNames(Set<String> names) {
        this.names = names;
    }

    public void setAddresses(Set<String> addresses) {
        this.addresses = addresses;
    }

    public boolean hasDevices(){
        return this.names.size() > 0;
    }

    // Stores the value and records whether it matches the previous one (a first value counts as a match)
    public void setCurrent(String current){
        // Calling setCurrent("A") twice gives true, then "B" gives false; a null argument throws
        // NullPointerException in compareTo once a value is stored.
        if (this.current == null){
            this.sameAsLast = true;
            this.current = current;
        }else if (this.current.compareTo(current) == 0){
            this.sameAsLast = true;
            this.current = current;
        }else {
            this.sameAsLast = false;
            this.current = current;
        }
    }

    public boolean isSameAsLast(){
        return sameAsLast;
    }
}
