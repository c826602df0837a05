/*
 * Each controller API message is written to a Parcel and read back through its CREATOR, the way
 * the service's callback carries it. The tests check what must survive that trip: the controller
 * code, the axis map of an event, and a ControllerInfo's state and player light. Both tests build
 * a message, pass it through sent, and compare the copy field by field.
 */
package com.alnofen.gcs.api;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnofen.gcs.api.ControllerEvent.AnalogDataType;
import com.alnofen.gcs.api.ControllerEvent.CommonCodes;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The controller API's messages as the service's callback carries them: written to a parcel and read back. */
@RunWith(RobolectricTestRunner.class)
public class ControllerParcelTest {
  private static Parcel sent(Parcelable message) {
    Parcel parcel = Parcel.obtain();
    message.writeToParcel(parcel, 0);
    // Rewinding is needed because writeToParcel leaves the position at the end of the data.
    // Without it, createFromParcel would start reading past everything that was written.
    parcel.setDataPosition(0);
    return parcel;
  }

  @Test
  public void anEventKeepsEveryAxisWithItsRange() {
    HashMap<AnalogDataType, Double> axes = new HashMap<>();
    axes.put(AnalogDataType.X_DATA, 12.0);
    axes.put(AnalogDataType.Y_DATA, -3.5);
    axes.put(AnalogDataType.TWIST_DATA, 7.0);
    ControllerEvent stick = new ControllerEvent("pad1", CommonCodes.LEFT_ANALOG, axes, true);
    ControllerEvent got = ControllerEvent.CREATOR.createFromParcel(sent(stick));
    assertEquals(CommonCodes.LEFT_ANALOG, got.cCode());
    // With the last constructor argument true, three axes go in but nine entries are expected. So
    // the comparison is against the sent event's own analogData, not against the map given to it.
    assertEquals(9, got.analogData().size());
    assertEquals(stick.analogData(), got.analogData());

    // With the flag false, the map must come back exactly as it was given, here the single Y
    // entry.
    HashMap<AnalogDataType, Double> onlyY = new HashMap<>();
    onlyY.put(AnalogDataType.Y_DATA, 1.0);
    assertEquals(onlyY, ControllerEvent.CREATOR.createFromParcel(sent(new ControllerEvent("pad1", CommonCodes.R2_ANALOG, onlyY, false))).analogData());
  }

  @Test
  public void controllerInfoKeepsThePlayerLight() {
    ControllerInfo info = new ControllerInfo("00:11:22:33:44:55", ControllerInfo.ControllerState.CONNECTED_BOUND, true);
    info.setPlayerLight(3);
    ControllerInfo got = ControllerInfo.CREATOR.createFromParcel(sent(info));
    assertEquals(3, got.getPlayerLight());
    assertEquals(ControllerInfo.ControllerState.CONNECTED_BOUND, got.state());
  }
}
