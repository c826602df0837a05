/*
 * Holds what is known about one controller, keyed by its device address: a display name, a system
 * name, a connection state, a saved flag and a player light value, and lets it cross process
 * boundaries as a Parcelable. Setters turn null into an empty string or the INVALID state. The
 * update methods swap in a new value and return the old one, so callers can compare before and
 * after. A static helper scans a set of these objects for a matching address.
 */
package com.alnofen.gcs.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.Set;

public class ControllerInfo implements Parcelable {

    public enum ControllerState {
        INVALID,
        DISCOVERED,
        CONNECTED_UNBOUND,
        CONNECTED_BOUND,
        DISCONNECTED,
    }

    String m_btAddress;
    String m_name;
    String m_systemCommonName;
    ControllerState m_state;
    Boolean m_saved = false;
    int m_player_light = 0;

    /**
     * Fields must be read in exactly the order writeToParcel writes them, or every later field
     * shifts. The saved flag travels as a byte, where 1 means true.
     */
    private ControllerInfo(Parcel in) {
        m_btAddress = in.readString();
        m_name = in.readString();
        m_systemCommonName = in.readString();
        m_state = (ControllerState) in.readValue(ControllerState.class.getClassLoader());
        m_saved = in.readByte() == 1;
        m_player_light = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_btAddress);
        dest.writeString(m_name);
        dest.writeString(m_systemCommonName);
        dest.writeValue(m_state);
        dest.writeByte((byte) (m_saved ? 1:0));
        dest.writeInt(m_player_light);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ControllerInfo> CREATOR = new Creator<ControllerInfo>() {
        @Override
        public ControllerInfo createFromParcel(Parcel in) {
            return new ControllerInfo(in);
        }

        @Override
        public ControllerInfo[] newArray(int size) {
            return new ControllerInfo[size];
        }
    };

    /**
     * The name starts as the address itself and the system name as an empty string. A null state
     * becomes INVALID, and m_saved keeps its false default.
     */
    public ControllerInfo(String addr, ControllerState state) {
        m_btAddress = addr;
        setName(addr);
        setSysCName(null);
        setState(state);
    }

    public ControllerInfo(String addr, ControllerState state, boolean saved) {
        m_btAddress = addr;
        setName(addr);
        setSysCName(null);
        setState(state);
        m_saved = saved;
    }

    public String btAddress() { return m_btAddress; }
    public String name() { return m_name; }
    /**
     * Returns the name held before the change; on a controller named "Pad", updateName("Pad 2")
     * returns "Pad".
     */
    public String updateName(String newName) {
        String oldName = m_name;
        setName(newName);

        return oldName;
    }
    public void setName(String newName) {

        m_name = (null == newName) ? "" : newName;
    }
    public boolean hasName() { return (m_name != null && !m_name.isEmpty()); }

    public String sysCName() { return m_systemCommonName; }

    public String updateSysCName(String newName) {

        String oldName = m_systemCommonName;
        setSysCName(newName);

        return oldName;
    }
    public void setSysCName(String newName) {
        m_systemCommonName = (null == newName) ? "" : newName;
    }
    public boolean hasSysCName() { return (m_systemCommonName != null && !m_systemCommonName.isEmpty()); }

    public ControllerState state() { return m_state; }

    public boolean isSaved() { return m_saved; }

    public ControllerState updateState(ControllerState newState) {
        ControllerState oldState = m_state;
        setState(newState);

        return oldState;
    }

    public void setState(ControllerState newState) {

        m_state = (null == newState) ? ControllerState.INVALID : newState;
    }

    /**
     * Compares each element's address with equals and stops at the first match; an empty set
     * yields false. Name, state and the other fields play no part.
     */
    public static boolean controllerSetContainsBtAddr(Set<ControllerInfo> controllerSet, String btAddr) {
        boolean found = false;

        Iterator<ControllerInfo> iter = controllerSet.iterator();
        while (iter.hasNext()) {
            if (iter.next().m_btAddress.equals(btAddr)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Stored as given, with no range check; it defaults to 0 and is carried through the parcel.
     */
    public void setPlayerLight(int lightValue) {
        m_player_light = lightValue;
    }
    public int getPlayerLight() { return m_player_light; }

}
