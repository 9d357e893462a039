/*
 * Holds the state reported by one device: the API and application versions, module id, battery
 * voltage, signal strength, the three default volumes, last event, speech word and user action,
 * plus LED patterns by id and tones by event. Setters are package-private, so only code in this
 * package writes the state, while the getters are public. AudioCommand reads the API version on
 * each build and reply, and reads back the volumes it stored.
 */
package com.melvanex.android.gaia;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.melvanex.android.core.CoreStatus;

public final class GaiaStatus extends CoreStatus {
    /**
     * Compared with 65792 by AudioCommand and SystemCommand to choose the shorter API-2 encodings.
     */
    private int apiVersion;
    private CharSequence applicationVersion;
    private CharSequence moduleId;
    private short batteryVoltage;
    private byte signalStrength;
    private byte toneVolume;
    private byte voiceVolume;
    private byte musicVolume;
    private byte lastEvent;
    private byte speechWord;
    private short userAction;
    /**
     * Keyed by the pattern id built in AudioCommand.processPacket. toneEvents is keyed by event
     * number.
     */
    private final SparseArray ledPatterns = new SparseArray(1);
    private final SparseIntArray toneEvents = new SparseIntArray(1);

    GaiaStatus() {
    }

    @Override
    protected final void setChargerState(byte newState) {
        // Only forwards; the override makes the protected CoreStatus setter callable from this
        // package.
        super.setChargerState(newState);
    }

    final void setApiVersion(int version) {
        this.apiVersion = version;
    }

    final void setLedPattern(int pattern, LedPattern object) {
        this.ledPatterns.put(pattern, object);
    }

    final void setApplicationVersion(CharSequence version) {
        this.applicationVersion = version;
    }

    final void setBatteryVoltage(short voltage) {
        this.batteryVoltage = voltage;
    }

    final void setToneEvent(short event, byte tone) {
        // The byte is stored sign-extended; getToneEvent masks it back to the same byte.
        this.toneEvents.put(event, tone);
    }

    @Override
    protected final void setCharged(boolean charged) {
        // Same forwarding as setChargerState.
        super.setCharged(charged);
    }

    final void setSignalStrength(byte strength) {
        this.signalStrength = strength;
    }

    final void setModuleId(CharSequence id) {
        this.moduleId = id;
    }

    final void setUserAction(short value) {
        this.userAction = value;
    }

    final void setSpeechWord(byte value) {
        this.speechWord = value;
    }

    final void setToneVolume(byte volume) {
        this.toneVolume = volume;
    }

    final void setVoiceVolume(byte volume) {
        this.voiceVolume = volume;
    }

    final void setMusicVolume(byte volume) {
        this.musicVolume = volume;
    }

    final void setLastEvent(byte value) {
        this.lastEvent = value;
    }

    public final int getApiVersion() {
        return this.apiVersion;
    }

    public final CharSequence getApplicationVersion() {
        return this.applicationVersion;
    }

    public final short getBatteryVoltage() {
        return this.batteryVoltage;
    }

    public final byte getLastEvent() {
        return this.lastEvent;
    }

    public final LedPattern getLedPattern(int pattern) {
        // Null for an id never set, which AudioCommand handles by creating a new pattern.
        return (LedPattern)this.ledPatterns.get(pattern);
    }

    public final CharSequence getModuleId() {
        return this.moduleId;
    }

    public final byte getMusicVolume() {
        return this.musicVolume;
    }

    public final byte getSignalStrength() {
        return this.signalStrength;
    }

    public final byte getSpeechWord() {
        return this.speechWord;
    }

    public final byte getToneEvent(short event) {
        // An event never set reads as 0, the SparseIntArray default.
        int tone = this.toneEvents.get(event);
        return (byte)(tone & 255);
    }

    public final byte getToneVolume() {
        return this.toneVolume;
    }

    public final short getUserAction() {
        return this.userAction;
    }

    public final byte getVoiceVolume() {
        return this.voiceVolume;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public final String toString() {
        // apiVersion prints as six hex digits and userAction as at least four.
        return String.format("%s[apiVersion=%06X, appVersion=%s, moduleId=%s, voltage=%d, signalStrength=%d, toneVolume=%d, voiceVolume=%d, musicVolume=%d, lastEvent=%d, speechWord=%d, userAction=%04X]",
                super.toString(), this.apiVersion, this.applicationVersion, this.moduleId, this.batteryVoltage, this.signalStrength,
                this.toneVolume, this.voiceVolume, this.musicVolume, this.lastEvent, this.speechWord, this.userAction);
    }
}
