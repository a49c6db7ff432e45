/*
 * Holds one paired bed: its name, remote, MAC address, massage state and favourite position names.
 * Equality and hashing use only the MAC address, so two Bed objects with different names but the
 * same address count as one bed in lists and sets.
 */
package com.drarorex.comfortplus.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * A paired bed, stored with Gson in the bed list.
 */
public class Bed implements Serializable {

    private String name;
    private RemoteControl remoteControl;
    private String bluetoothMacAddress;
    /**
     * Not set by the constructor, so it stays null until setMassageStatus is called.
     */
    private MassageStatus massageStatus;
    private ArrayList<String> favoritePositions;

    public Bed(String name, RemoteControl remoteControl, String bluetoothMacAddress) {
        this.name = name;
        this.remoteControl = remoteControl;
        this.bluetoothMacAddress = bluetoothMacAddress;
        // New beds start with the two memory positions as favourites; the fresh ArrayList keeps
        // the list growable, which Arrays.asList alone is not.
        this.favoritePositions = new ArrayList<>(Arrays.asList("Memory 1", "Memory 2"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RemoteControl getRemoteControl() {
        return remoteControl;
    }

    public void setRemoteControl(RemoteControl remoteControl) {
        this.remoteControl = remoteControl;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public MassageStatus getMassageStatus() {
        return massageStatus;
    }

    public void setMassageStatus(MassageStatus massageStatus) {
        this.massageStatus = massageStatus;
    }

    public ArrayList<String> getFavoritePositions() {
        return favoritePositions;
    }

    /**
     * Stores the given list itself, so later changes by the caller show in the bed.
     */
    public void setFavoritePositions(ArrayList<String> favoritePositions) {
        this.favoritePositions = favoritePositions;
    }

    /**
     * Beds are looked up in freshly loaded lists by copies, so a bed is known by its MAC address,
     * which stays the same across renames.
     */
    @Override
    public boolean equals(Object o) {
        // Example: two beds whose MAC addresses are both null are equal, since Objects.equals
        // treats two nulls as equal.
        return o instanceof Bed && Objects.equals(bluetoothMacAddress, ((Bed) o).bluetoothMacAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(bluetoothMacAddress);
    }
}
