/*
 * Carries status events and query results as Android Parcelable objects, each made of a StatusCode
 * and an optional string payload. Static factory methods build every event through the private
 * no-argument constructor and chained setters, joining two values into one string as "a=b", or
 * "a!b" for an unbound pair. writeToParcel writes the code and then the payload, and the Parcel
 * constructor reads them back in that same order, so the two must change together.
 */
package com.alnofen.gcs.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceStatusEvent implements Parcelable {

    // Status codes, each with a readable name.
    public enum StatusCode {
        INVALID("(invalid)"),
        NEW_CONTROLLER_FOUND("New controller found"),
        CONTROLLER_CONNECTED("Controller connected"),
        CONTROLLER_DISCONNECTED("Controller disconnected"),
        CONTROLLER_DISCOVERYSCAN_STARTED("Started scan discovery of new controllers"),
        CONTROLLER_DISCOVERYSCAN_FINISHED("Finished scan discovery of new controllers"),
        QUERY_NUM_CONTROLLERS_VALUE("Query(Num controllers) result"),
        QUERY_BOUND_CONTROLLERS_VALUE("Query(Bound controller) result"),
        CONTROLLER_UNBOUND("Controller unbound from a common name"),
        CONTROLLER_CONNECT_ATTEMPT("Attempting connect to controller"),
        CONTROLLER_CONNECT_FAILED("Could not connect to controller"),
        MRU_EMPTY("MRU is empty"),
        MRU_NOT_EMPTY("MRU not empty"),
        AUTOCONNECT_BEGIN("Starting autoconnect"),
        AUTOCONNECT_END("Ending autoconnect"),
        AUTOCONNECT_SKIP("Skipped autoconnect-connected"),
        AUTOCONNECT_ENABLED("Autoconnect enabled"),
        AUTOCONNECT_DISABLED("Autoconnect disabled"),
        CONTROLLER_VERSION("Controller version");


        /**
         * Each constant passes its readable label here, and n() returns it.
         */
        StatusCode( String n) {
            this.name = n;
        }

        String name;
        public String n() {
            return name;
        }
    }

    // The program-level status code
    StatusCode m_code = null;

    /**
     * Returns null only for an instance whose code was never set; every factory method sets one.
     */
    public StatusCode code() {
        return m_code;
    }

    // The actual encoded data.
    // EVENT:
    //          String representing an event info, controller name, etc.
    // QUERY result:
    //          String of the form:  "key=value"
    String m_encodedData = null;

    public String encodedData() {
        return m_encodedData;
    }



    ///////////////////////////
    //
    // Parcelable interface
    //
    ///////////////////////////

    private ServiceStatusEvent(Parcel in) {
        // The cast relies on writeToParcel having written a StatusCode with writeValue as the
        // first item; the class loader lets the enum type be resolved on the reading side.
        m_code = (StatusCode) in.readValue(StatusCode.class.getClassLoader());

        // A payload that was null on the sending side arrives here as "" because of the
        // substitution in writeToParcel, so receivers never see null.
        m_encodedData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.m_code);
        // Events built without a payload, such as the discovery scan ones, take the empty-string
        // branch.
        if (m_encodedData != null) {
            dest.writeString(this.m_encodedData);
        } else {
            dest.writeString(""); // Never write a null string.
        }
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are written, so no flags are reported.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances; createFromParcel hands the parcel
     * to the private reading constructor.
     */
    public static final Parcelable.Creator<ServiceStatusEvent> CREATOR = new Parcelable.Creator<ServiceStatusEvent>() {
        @Override
        public ServiceStatusEvent createFromParcel(Parcel source) {
            return new ServiceStatusEvent(source);
        }

        @Override
        public ServiceStatusEvent[] newArray(int size) {
            return new ServiceStatusEvent[size];
        }
    };

    ////////////////////
    // Fluent API
    ////////////////////
    private ServiceStatusEvent() {}

    /**
     * Returning this lets the factory methods chain setCode and setEncodedData in one expression.
     */
    public ServiceStatusEvent setCode(StatusCode code) {
        m_code = code;

        return this;
    }

    public ServiceStatusEvent setEncodedData(String data) {
        m_encodedData = data;

        return this;
    }



    ///////////////////////
    //
    // Static helpers
    //
    ///////////////////////
    public static ServiceStatusEvent make_controller_discovered(String controllerName, String controllerAddress) {
        // A name "padA" and address "01" give the payload "padA=01", with the name before the
        // separator.
        return new ServiceStatusEvent().setCode(StatusCode.NEW_CONTROLLER_FOUND)
                .setEncodedData( controllerName + "=" + controllerAddress);
    }

    /**
     * Report that a controller was successfully connected.
     */
    public static ServiceStatusEvent make_controller_connected(String controllerAddress) {
        return new ServiceStatusEvent().setCode(StatusCode.CONTROLLER_CONNECTED).setEncodedData(controllerAddress);
    }

    /**
     * Report on the controller version
     */
    public static ServiceStatusEvent make_controller_version(String controllerAddress, String version) {
        // Here the address comes before "=" and the version after it, the reverse of the
        // discovered-controller layout.
        return new ServiceStatusEvent().setCode(StatusCode.CONTROLLER_VERSION)
                .setEncodedData( controllerAddress + "=" + version);
    }

    public static ServiceStatusEvent make_controller_connect_attempt(String controllerAddress) {
        // The payload is only the address, with no separator.
        return new ServiceStatusEvent().setCode(StatusCode.CONTROLLER_CONNECT_ATTEMPT).setEncodedData(controllerAddress);
    }

    public static ServiceStatusEvent make_controller_connect_failed(String controllerAddress) {
        return new ServiceStatusEvent().setCode(StatusCode.CONTROLLER_CONNECT_FAILED).setEncodedData(controllerAddress);
    }

    /**
     * Report that a controller was disconnected.
     */
    public static ServiceStatusEvent make_controller_disconnected(String controllerAddress) {
        return new ServiceStatusEvent().setCode(StatusCode.CONTROLLER_DISCONNECTED).setEncodedData(controllerAddress);

    }

    /**
     * Scan for discoverable devices started
     */
    public static ServiceStatusEvent make_discoveryscan_started() {
        // No payload is set, so it stays null until the event is parceled.
        return new ServiceStatusEvent().setCode(StatusCode.CONTROLLER_DISCOVERYSCAN_STARTED);
    }

    public static ServiceStatusEvent make_discoveryscan_ended() {
        return new ServiceStatusEvent().setCode(StatusCode.CONTROLLER_DISCOVERYSCAN_FINISHED);
    }

    /**
     * Query result holding the number of connected controllers.
     */
    public static ServiceStatusEvent make_query_result_num_controllers_connected(int numPaired) {
        // String concatenation turns the count into plain text, so 3 becomes "3" with no key part.
        return new ServiceStatusEvent().setCode(StatusCode.QUERY_NUM_CONTROLLERS_VALUE).setEncodedData("" + numPaired);
    }

    /**
     * Query result for one bound controller pair.
     */
    public static ServiceStatusEvent make_query_result_binding_pair(String controllerName, String bdaddr) {
        return new ServiceStatusEvent().setCode(StatusCode.QUERY_BOUND_CONTROLLERS_VALUE)
                .setEncodedData( controllerName + "=" + bdaddr);
    }

    public static ServiceStatusEvent make_query_result_broken_binding_pair(String controllerName, String bdaddr) {
        // Uses "!" rather than "=" and the CONTROLLER_UNBOUND code, so a receiver can tell this
        // apart from a bound pair by either the code or the separator.
        return new ServiceStatusEvent().setCode(StatusCode.CONTROLLER_UNBOUND)
                .setEncodedData( controllerName + "!" + bdaddr);
    }

    public static ServiceStatusEvent make_debug_event(StatusCode code) {
        // Accepts any StatusCode and sets no payload.
        return new ServiceStatusEvent().setCode(code);
    }
}
