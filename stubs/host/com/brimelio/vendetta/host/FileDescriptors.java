// Stand-in for Android's file descriptor hand-over, which Robolectric's host lacks: detachFd
// hands the caller the descriptor's number, as the engine receives it on a device.
package com.brimelio.vendetta.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class FileDescriptors extends ShadowParcelFileDescriptor {
  @Implementation
  protected int detachFd() {
    // Unlike Android's detachFd, this leaves the object owning the descriptor.
    return getFd();
  }
}
