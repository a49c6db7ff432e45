/*
 * Builds the byte packets for a timer-started massage: a run of standby-override and all-off
 * keycode packets sized by the remaining time, then the keycodes that select the chosen massage
 * type and intensity. buildKeycodePacket frames each keycode with the shared queueIndex and a step
 * number. buildMassageKeycodeQueue adds these to a list the caller supplies and advances the
 * static stepCounter once per packet, so the numbering carries on across calls.
 * buildDeleteKeycodeQueue frames a separate, mostly zero command for a given step value.
 */
package com.drarorex.comfortplus.service;

import com.drarorex.comfortplus.model.KeyCodes;
import com.drarorex.comfortplus.model.MassageStatus;

import java.util.ArrayList;

public class BluetoothWakeUpTimer {

    /**
     * Static, so every instance shares it; buildMassageKeycodeQueue passes it on and increments it
     * for each packet it adds, and as a byte it wraps from 127 to -128.
     */
    public static byte stepCounter;                     // Index of the actual command
    /**
     * Static and only read in this class; it goes into the third byte of every keycode packet.
     */
    public static byte queueIndex;                      // Index of the queue

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////  Build packages  ////////////////////////////////////
    /*
     * title                    -   build a packet
     * param                    -   byte[] subKeyCode, byte stepCounter, byte[] payload
     * required                 -   ---
     * functionality            -   build the keycode packets by given parameters
     * returning                -   byte[] packet
     * affecting                -   ---
     */
    public byte[] buildKeycodePacket(byte[] subKeyCode, byte stepCounter, byte[] payload) {
        // Layout: two fixed header bytes, queueIndex, the step number, the payload, the sub
        // keycode, then one closing byte. Example: a 4-byte payload with a 2-byte sub keycode
        // gives 2 + 1 + 1 + 4 + 2 + 1 = 11 bytes.
        ArrayList<Byte> packet_Tmp = new ArrayList<>();
        packet_Tmp.add((byte) 0x0b);
        packet_Tmp.add((byte) 0x0d);
        packet_Tmp.add(queueIndex);
        // The parameter hides the static stepCounter, so the packet holds the value passed in;
        // called with stepCounter++, that is the value before the increment.
        packet_Tmp.add(stepCounter);
        for (byte b : payload)
            packet_Tmp.add(b);
        for (byte sub : subKeyCode)
            packet_Tmp.add(sub);
        packet_Tmp.add((byte) 0x03);

        // Unboxes the bytes into a primitive array in the order they were added.
        byte[] packet = new byte[packet_Tmp.size()];
        for (int i = 0; i < packet_Tmp.size(); i++)
            packet[i] = packet_Tmp.get(i);

        return packet;
    }

    /*
     * title                    -   build timer - massage queue
     * param                    -   ArrayList<byte[]> timerQueue, MassageStatus status, byte[] payload
     * required                 -   ---
     * functionality            -   1. timer queue is preset depending on the given time
     *                              2. add wake-up part
     *                              3. add actual massage selected by the user
     * returning                -   ArrayList<byte[]>
     * affecting                -   ---
     */
    public ArrayList<byte[]> buildMassageKeycodeQueue(ArrayList<byte[]> timerQueue, MassageStatus status, byte[] payload) {
        // Used for every packet after the first; only the first packet carries the caller's
        // payload.
        byte[] defaultPayload = new byte[]{0x00, 0x00,0x00, 0x03};

        // Opening pair: the caller's payload goes with this first standby-override packet.
        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.disobeyStandbyTime), stepCounter++,payload));
        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.timerAllOff), stepCounter++, defaultPayload));
        // Adds one more override/all-off pair for each ten units of remaining time beyond the
        // first. Example: remaining time 35 gives 35 / 10 = 3, so i = 1 and 2 add two pairs, and
        // with the opening pair and closing override the part before the massage is 2 + 4 + 1 = 7
        // packets; any value below 20 adds no pairs.
        for (int i = 1; i < (status.getRemainedTime() / 10); i++) {

            timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.disobeyStandbyTime), stepCounter++, defaultPayload));
            timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.timerAllOff), stepCounter++, defaultPayload));
        }
        // Closing standby override; the massage packets follow it.
        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.disobeyStandbyTime), stepCounter++, defaultPayload));

        int massageTypeIndex;

        // Maps the type text to an index; matching is exact and case-sensitive, and any other text
        // gives -1, which adds no massage packets.
        switch(status.getMassageType()) {
            case "Feet":
                massageTypeIndex = 1;
                break;
            case "Head":
                massageTypeIndex = 0;
                break;
            case "Head & Feet":
                massageTypeIndex = 2;
                break;
            case "Wave":
                massageTypeIndex = 3;
                break;
            default:
                massageTypeIndex = -1;
                break;
        }

        switch (massageTypeIndex) {
            case 0:

                // Intensity 1 sends one head-plus, 2 sends three head-plus, and 3 sends the plain
                // head keycode; any other intensity adds nothing.
                switch (status.getIntensity()) {
                    case 1:
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageHeadPlus), stepCounter++, defaultPayload));
                        break;

                    case 2:
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageHeadPlus), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageHeadPlus), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageHeadPlus), stepCounter++, defaultPayload));
                        break;

                    case 3:
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageHead), stepCounter++, defaultPayload));
                        break;
                }
                break;

            case 1:

                // Same pattern as the head case, using the feet keycodes.
                switch (status.getIntensity()) {
                    case 1:
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageFeetPlus), stepCounter++, defaultPayload));
                        break;

                    case 2:

                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageFeetPlus), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageFeetPlus), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageFeetPlus), stepCounter++, defaultPayload));
                        break;

                    case 3:
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageFeet), stepCounter++, defaultPayload));
                        break;
                }
                break;

            case 2:
                // Intensity 1 sends one plus for each zone and 3 sends both plain keycodes; 2
                // sends six packets in the order feet-plus, head-plus, feet-minus, head-minus,
                // feet-plus, head-plus.
                switch (status.getIntensity()) {
                    case 1:
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageHeadPlus), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageFeetPlus), stepCounter++, defaultPayload));
                        break;

                    case 2:

                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageFeetPlus), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageHeadPlus), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageFeetMinus), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageHeadMinus), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageFeetPlus), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageHeadPlus), stepCounter++, defaultPayload));
                        break;

                    case 3:
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageHead), stepCounter++, defaultPayload));
                        timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageFeet), stepCounter++, defaultPayload));
                        break;
                }
                break;

            case 3:
                // Wave ignores intensity and sends a standby override, then the two wave keycodes
                // in this order.
                timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.disobeyStandbyTime), stepCounter++, defaultPayload));
                timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageWaveNew), stepCounter++, defaultPayload));
                timerQueue.add(buildKeycodePacket(KeyCodes.getSubKeyCode(KeyCodes.massageWave), stepCounter++, defaultPayload));
                break;
        }
        // Returns the same list it was given, now longer; stepCounter has advanced once for each
        // packet added.
        return timerQueue;
    }

    /*
     * title                    -   build a Command Package
     * param                    -   byte stepCounter
     * required                 -
     * functionality            -   builds a Delete Queue Command
     * returning                -   DeleteQueueCommand
     * affecting                -
     */
    public byte[] buildDeleteKeycodeQueue(byte stepCounter) {
        // Builds a fixed 13-byte packet: two header bytes, the given step, a zero byte, this
        // four-byte zero payload added twice, and a closing zero byte; no static state is read or
        // changed.
        byte[] payload = new byte[]{0x00, 0x00,0x00, 0x00};
        ArrayList<Byte> packet_Tmp = new ArrayList<>();

        packet_Tmp.add((byte) 0x0b);
        packet_Tmp.add((byte) 0x0d);
        // The step value takes the third position, where keycode packets put queueIndex.
        packet_Tmp.add(stepCounter);
        packet_Tmp.add((byte) 0x00);
        for (byte b : payload)
            packet_Tmp.add(b);
        for (byte b : payload)
            packet_Tmp.add(b);
        packet_Tmp.add((byte) 0x00);

        byte[] packet = new byte[packet_Tmp.size()];
        for (int i = 0; i < packet_Tmp.size(); i++)
            packet[i] = packet_Tmp.get(i);

        return packet;
    }
    /////////////////////////////////////  Build packages End  ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
}
