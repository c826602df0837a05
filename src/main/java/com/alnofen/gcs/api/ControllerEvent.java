package com.alnofen.gcs.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ControllerEvent implements Parcelable {

    public enum Action {
        INVALID,        // for error handling ONLY
        UPDATE,         // Any (communicatable) data change
        ACTION_DOWN,    // "Press or  Push" action
        ACTION_UP,      // "Release or  Pull" action
        STROBE_TO_ON,
        STROBE_TO_OFF,
        RESERVED;       // reserved for "newer than current version messaging"

        public static Action makeFromInt( int val ) {
            // Unknown or out-of-range numbers map to RESERVED rather than failing. This lets a
            // reader accept actions added by a newer sender. The index is the declaration
            // position, which is what writeToParcel sends as ordinal().
            return (( (val >= 0) && (val < Action.values().length) ) ? Action.values()[val] : RESERVED);
        }
    }

    public enum AnalogDataType {
        INVALID,             // for error handling ONLY
        X_MIN, X_MAX,
        Y_MIN, Y_MAX,
        Z_MIN, Z_MAX,
        TWIST_MIN, TWIST_MAX,
        X_DATA, Y_DATA, Z_DATA, TWIST_DATA,  // doubles corresponding to the MIN and MAX's
        RESERVED;            // reserved for "newer than current version messaging"

        public static AnalogDataType makeFromInt( int val ) {
            // Out-of-range values become RESERVED, the same way as in Action.makeFromInt.
            return (( (val >= 0) && (val < AnalogDataType.values().length) ) ? AnalogDataType.values()[val] : RESERVED);
        }
    }

    /**
     * Each code carries a numeric value v() that is separate from its ordinal. Range markers and
     * real codes share values, so v() is not unique.
     */
    public enum CommonCodes {

        /**
         Controller input codes, each with a numeric value and a display name.
         The double-underscore entries only mark the bounds of a range and are not meant to be sent.
         */

        // @formatter:off

        __FIRST__ ( 0,          "don't use"),      INVALID ( -1,       "(invalid)"), // -1 is error ONLY

        /**
         * Begin/end markers carry the same value as the first or last real code in their range.
         * Range checks against them are therefore inclusive.
         */
        __BUTTONS_BEGIN__ ( 0,  "don't use"),

        A_BUTTON  (0,        "A Button"),
        B_BUTTON  (1,        "B Button"),
        C_BUTTON  (2,        "C Button"),

        D_BUTTON  (3,        "D Button"),

        X_BUTTON  (4,        "X Button"),
        Y_BUTTON  (5,        "Y Button"),

        BUTTON_1   (6,      "Button 1"),
        BUTTON_2   (7,      "Button 2"),
        BUTTON_3   (8,      "Button 3"),
        BUTTON_4   (9,      "Button 4"),

        START_BUTTON (15,   "Start Button"),

        BACK_BUTTON (16,    "Select Button"),

        HOME_BUTTON  (17,   "Home Button"),

        R1_BUTTON (20,      "R1 Button"),
        R2_BUTTON (21,      "R2 Button"),
        R3_BUTTON (22,      "R3 Button"),

        L1_BUTTON (23,      "L1 Button"),
        L2_BUTTON (24,      "L2 Button"),
        L3_BUTTON (25,      "L3 Button"),

        __BUTTONS_END__ (25,    "don't use"),

        __DPAD_BEGIN__ (30,     "don't use"),
        DPAD_UP    (30,             "DPAD Up"),
        DPAD_RIGHT (31,             "DPAD Right"),
        DPAD_DOWN  (32,             "DPAD Down"),
        DPAD_LEFT  (33,             "DPAD Left"),

        __DPAD_END__ (33,     "don't use"),

        __ANALOG_DPAD_BEGIN__ (40,  "don't use"),

        LEFT_ANALOG_AS_DPAD_UP    (40,    "LEFT ANALOG-as-DPAD Up"),
        LEFT_ANALOG_AS_DPAD_RIGHT (41,   "LEFT ANALOG-as-DPAD Right"),
        LEFT_ANALOG_AS_DPAD_DOWN  (42,    "LEFT ANALOG-as-DPAD Down"),
        LEFT_ANALOG_AS_DPAD_LEFT  (43,    "LEFT ANALOG-as-DPAD Left"),

        RIGHT_ANALOG_AS_DPAD_UP    (50,    "RIGHT ANALOG-as-DPAD Up"),
        RIGHT_ANALOG_AS_DPAD_RIGHT (51, "RIGHT ANALOG-as-DPAD Right"),
        RIGHT_ANALOG_AS_DPAD_DOWN  (52,  "RIGHT ANALOG-as-DPAD Down"),
        RIGHT_ANALOG_AS_DPAD_LEFT  (53,  "RIGHT ANALOG-as-DPAD Left"),


        __ANALOG_DPAD_END__ (53,     "don't use"),


        __ANALOG_BEGIN__ (60,     "don't use--convenience"),

        LEFT_ANALOG   (60,     "LEFT ANALOG STICK"),
        RIGHT_ANALOG (61,    "RIGHT_ANALOG_STICK"),

        L2_ANALOG    (62,        "L2 ANALOG"),
        R2_ANALOG    (63,        "R2 ANALOG"),
        DIAL_ANALOG  (64,      "DIAL ANALOG"),


        __ANALOG_END__ (64,     "don't use--convenience"),

        __LAST__ (64,     "don't use"),



        /**
         * RESERVED is declared last, after every code whose value falls in the __FIRST__..__LAST__
         * range.
         */
        RESERVED(1000,          "message is too new for this API version"),; // reserved for "newer than current version messaging"


        ///////////////////////////////////////////////////////////
        CommonCodes(int n, String desc) { val = n; mdescription = desc; }
        int val;
        String mdescription;
        ///////////////////////////////////////////////////////////

        public static CommonCodes makeFromInt( int val ) {
            // This indexes by declaration position, not by v(). For example, makeFromInt(0) gives
            // __FIRST__, and makeFromInt(2) gives __BUTTONS_BEGIN__, not C_BUTTON. It is the
            // inverse of ordinal(), which writeToParcel sends.
            return (( (val >= 0) && (val < CommonCodes.values().length) ) ? CommonCodes.values()[val] : RESERVED);
        }

        /**
         * Returns every constant whose v() equals val, markers included. For example, 0 yields
         * __FIRST__, __BUTTONS_BEGIN__ and A_BUTTON. Returns null instead of an empty array when
         * nothing matches or val is outside 0..64.
         */
        public static CommonCodes[] makeFromIntAllAlternatives(int val) {

            if ( (val < 0 ) || (val < CommonCodes.__FIRST__.v()) || ( val > CommonCodes.__LAST__.v())) return null;

            ArrayList<CommonCodes> alternates = new ArrayList<>();

            // several codes (including range markers) can share one value
            for(CommonCodes curr : CommonCodes.values()) {
                if (val == curr.v()) {
                    alternates.add(curr);
                }
            }

            return (alternates.size() > 0) ? alternates.toArray(new CommonCodes[alternates.size()]) : null;
        }

        public int v() { return val; }

        public String n() {return mdescription;}

        /**
         * Two constants with the same v() count as equal here. For example, L3_BUTTON equals
         * __BUTTONS_END__, since both are 25. Any non-CommonCodes argument gives false.
         */
        public boolean isEqual( Object obj )  {

            // compares by numeric value, so codes sharing a value are equal

            return (obj == null)   ?   false   :   ((obj instanceof CommonCodes)   ?   (v() == ((CommonCodes) obj).v())  :  false);
        }
    }

    public static final Parcelable.Creator<ControllerEvent> CREATOR = new Parcelable.Creator<ControllerEvent>() {

        public ControllerEvent createFromParcel(Parcel in) {
            return new ControllerEvent(in);
        }

        public ControllerEvent[] newArray(int size) {
            return new ControllerEvent[size];
        }
    };

    protected String m_controllerId;
    protected Action m_action;

    /**
     * Left null by the three-argument constructor. Readers of analogData() must handle null as
     * well as an empty map.
     */
    protected HashMap<AnalogDataType, Double> m_optional_analogData;

    protected CommonCodes m_cCode;
    protected KeyEvent m_optional_assocKeyEvent;

    // used by Default Ranges
    protected static Double Default_X_Axis_Min = -127.0, Default_Y_Axis_Min = -127.0, Default_Z_Axis_Min = -127.0, Default_Twist_Axis_Min = -127.0;
    protected static Double Default_X_Axis_Max = 127.0, Default_Y_Axis_Max = 127.0, Default_Z_Axis_Max = 127.0,  Default_Twist_Axis_Max = 127.0;

    // ================================================= CONSTRUCTION ========================================================

    /**
     * CONSTRUCTOR- given action with no analog Data.
     *
     * @param id
     * @param act
     * @param code
     */
    public ControllerEvent(String id, Action act, CommonCodes code) {
        m_controllerId = id;
        m_action = act;
        m_cCode = code;
    }

    /**
     * CONSTRUCTOR-defaults to updated action an analog data .
     *
     * @param id
     * @param commonCode
     * @param possibleAnalogData
     * @param fillInDefaultAnalogMinMaxes
     */
    public ControllerEvent(String id, CommonCodes commonCode, HashMap<AnalogDataType, Double> possibleAnalogData, boolean fillInDefaultAnalogMinMaxes) {
        super();
        m_controllerId = id;
        m_action = Action.UPDATE;
        m_cCode = commonCode;

        // A shallow clone, so later changes to the caller's map do not affect this event.
        m_optional_analogData = (possibleAnalogData != null) ?
                (HashMap<AnalogDataType, Double>) possibleAnalogData.clone()
                : new HashMap<AnalogDataType, Double>();

        // Defaults go in only for an axis whose DATA entry is present. If either MIN or MAX is
        // missing, both are overwritten. For example, X_DATA plus X_MIN=-50 ends up with
        // X_MIN=-127 and X_MAX=127.
        if (fillInDefaultAnalogMinMaxes) { // fills in  "default axis" min/max markers (but not the Data element if they aren't given):

            if (m_optional_analogData.containsKey(AnalogDataType.X_DATA) &&
                    (!(m_optional_analogData.containsKey(AnalogDataType.X_MAX)) || !(m_optional_analogData.containsKey(AnalogDataType.X_MIN)))) {
                m_optional_analogData.put(AnalogDataType.X_MIN, Default_X_Axis_Min);
                m_optional_analogData.put(AnalogDataType.X_MAX, Default_X_Axis_Max);
            }
            if (m_optional_analogData.containsKey(AnalogDataType.Y_DATA) &&
                    (!(m_optional_analogData.containsKey(AnalogDataType.Y_MAX)) || !(m_optional_analogData.containsKey(AnalogDataType.Y_MIN)))) {
                m_optional_analogData.put(AnalogDataType.Y_MIN, Default_Y_Axis_Min);
                m_optional_analogData.put(AnalogDataType.Y_MAX, Default_Y_Axis_Max);
            }
            if (m_optional_analogData.containsKey(AnalogDataType.Z_DATA) &&
                    (!(m_optional_analogData.containsKey(AnalogDataType.Z_MAX)) || !(m_optional_analogData.containsKey(AnalogDataType.Z_MIN)))) {
                m_optional_analogData.put(AnalogDataType.Z_MIN, Default_Z_Axis_Min);
                m_optional_analogData.put(AnalogDataType.Z_MAX, Default_Z_Axis_Max);
            }
            if (m_optional_analogData.containsKey(AnalogDataType.TWIST_DATA) &&
                    (!(m_optional_analogData.containsKey(AnalogDataType.TWIST_MAX)) || !(m_optional_analogData.containsKey(AnalogDataType.TWIST_MIN)))) {
                m_optional_analogData.put(AnalogDataType.TWIST_MIN, Default_Twist_Axis_Min);
                m_optional_analogData.put(AnalogDataType.TWIST_MAX, Default_Twist_Axis_Max);
            }
        }
    }

    /**
     * The read order must match writeToParcel: id, action ordinal, code ordinal, entry count, then
     * each entry's type ordinal and double.
     */
    private ControllerEvent(Parcel inputParcel) {
        m_controllerId = inputParcel.readString();

        m_action =  Action.makeFromInt(inputParcel.readInt());
        m_cCode =   CommonCodes.makeFromInt(inputParcel.readInt());

        // read analog data (if any):

        m_optional_analogData = new HashMap<>();
        // Every entry comes back, DATA and MIN/MAX alike, under the type it was written with.
        int numAxis = inputParcel.readInt();

        for (int i = 0; i < numAxis; i++)
            m_optional_analogData.put(AnalogDataType.makeFromInt(inputParcel.readInt()), inputParcel.readDouble());
    }
// ================================================= CONTROL ========================================================

    /**
     * @return string description of this Event
     */
    public String toString() {

        StringBuilder thisBuilder = new StringBuilder();

        thisBuilder.append("{ ControllerId: " + m_controllerId);

        // Action is printed only when a code is set. With a null code, neither appears.
        if (m_cCode != null) thisBuilder.append(", Action: " + m_action.toString() + " . Which: " + m_cCode.n());

        thisBuilder.append(" , ");
        thisBuilder.append(analogValuesToString()); // Can be empty

        thisBuilder.append(" }");

        return thisBuilder.toString();
    }

    /**
     * @return string description of this Event's analog data.
     */
    public String analogValuesToString() {

        // Returns an empty string when there is no map. An empty map still prints the braces.
        if (m_optional_analogData == null) return "";

        StringBuilder thisBuilder = new StringBuilder();

        thisBuilder.append("analog_data = { ");
        Iterator it = m_optional_analogData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<AnalogDataType, Double> pair = (Map.Entry) it.next();

            thisBuilder.append("(");
            thisBuilder.append(pair.getKey().toString());
            thisBuilder.append(" , ");
            thisBuilder.append(pair.getValue());
            thisBuilder.append(") ");

        }
        thisBuilder.append(" }");

        return thisBuilder.toString();
    }

    public String toCodeString() {
        return (m_cCode != null) ?
                ("{ " + m_cCode.n() + " }")
                : "{}";
    }

    /**
     * @return whether this Event's action is anything other than INVALID.
     */
    public boolean isValid() {
        // Only INVALID counts as not valid; RESERVED and every other action count as valid.
        return !m_action.equals(Action.INVALID);
    }

    /**
     * @return gets id for controller associated with this records
     */
    public String id() {
        return m_controllerId;
    }
// ================================================= SETTERS/GETTERS ========================================================

    /**
     * @return the Action enum corresponding to this Event.
     */
    public Action action() {
        return m_action;
    }

    /**
     * @return returns analog data (if any)
     */
    public HashMap<AnalogDataType, Double> analogData() {
        return m_optional_analogData;
    }

    public int code() {
        // A missing code reports INVALID's value, -1.
        return (m_cCode != null) ?
                m_cCode.v()
                : CommonCodes.INVALID.v();
    }

    public CommonCodes cCode() {
        return m_cCode;
    }

    public void changeCommonCode(CommonCodes newVal){
        m_cCode = newVal;
    }

    public KeyEvent keyEvent() {
        return m_optional_assocKeyEvent;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {

        out.writeString(m_controllerId);

        out.writeInt(m_action.ordinal());
        // The ordinal is written, not v(), so both sides must declare the constants in the same
        // order. A missing code goes as INVALID.
        out.writeInt((m_cCode != null) ? m_cCode.ordinal() : CommonCodes.INVALID.ordinal());

        // The count written is the map's full size, including any MIN/MAX entries.
        int numAxis = (m_optional_analogData != null)? m_optional_analogData.size() : 0;

        if (numAxis > 0) {

            out.writeInt(numAxis); // hint for read

            // Each entry goes as its type's ordinal followed by its double.
            for (Map.Entry<AnalogDataType, Double> entry : m_optional_analogData.entrySet()) {
                out.writeInt(entry.getKey().ordinal());
                out.writeDouble(entry.getValue());
            }
        }else{
            // An explicit zero is written so that the reader always finds the count int.
            out.writeInt(0);
        }
    }

    public void setId(String idIn){
        m_controllerId =idIn;
    }
}
