/*
 * Declares a single method, setAmazonIAPAvailable, that takes a boolean flag.
 */
package com.brimelio.vendetta;

public interface VOActivityInterface {

  void setAmazonIAPAvailable(boolean v);

}
