package com.alnofen.unifier;

public class ControllerPlayer {

    int m_playerNumber;
    /**
     * Null until a controller is bound; no check is made that the string is a valid Bluetooth
     * address, so any label passes through.
     */
    String m_myControllerBtAddress;

    public ControllerPlayer(int playerNumber) {
        m_playerNumber = playerNumber;
    }

    public int getPlayerNumber() {
        return m_playerNumber;
    }

    public String getControllerBtAddress() {
        return m_myControllerBtAddress;
    }

    public void setControllerBtAddress(String label) {
        m_myControllerBtAddress = label;
    }

    /**
     * fluent interface to bind a controller's Bluetooth address to my player
     * @return the object
     */
    public ControllerPlayer bindControllerToMe(String device) {
        // Overwrites any earlier binding, so one player holds one controller address at a time.
        setControllerBtAddress(device);
        return this;
    }

}
