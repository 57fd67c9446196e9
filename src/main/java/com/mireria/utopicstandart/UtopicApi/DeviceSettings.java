/*
 * Holds the configuration of one barrel as twelve plain mutable fields, each with a getter and
 * setter, plus seven enums that limit the choices for the non-boolean fields. Callers create an
 * instance, change what they need through the setters and pass it on; the communication test
 * passes a fresh instance to DeviceManager.unlock and DeviceManager.startUpdateMode. No setter
 * checks its argument, so an enum setter given null stores null.
 */
package com.mireria.utopicstandart.UtopicApi;

/**
 * Settings of one barrel. The defaults are those of a newly learned barrel (Database.addNewBarrel):
 * buzzer on, CW, no delayed lock, autolock and semi-auto off, 45 s SINGLE autolock, HIGH power,
 * no power hold, NORMAL motor, latch SEC1, type UT_R.
 */
public class DeviceSettings {

    public enum DeviceType {UT_2, UT_R}
    public enum MotorDirection {CW, CCW}
    /**
     * The constants are declared in rising order, so SEC15 has ordinal 0 and the default SEC45 has
     * ordinal 2.
     */
    public enum AutoLockTime {SEC15, SEC30, SEC45, SEC60}
    public enum AutoLockType {SINGLE, FULL}
    /**
     * The constants are declared from VERYLOW up to HIGH, so ordinal() is 0 for VERYLOW and 3 for
     * the default HIGH.
     */
    public enum MotorPower {VERYLOW, LOW, MODERATE, HIGH}
    public enum MotorType {NORMAL, CORELESS}
    /**
     * Of the four constants, only HOLD names no time span; the default SEC1 has ordinal 0.
     */
    public enum LatchHoldTime {SEC1, SEC3, SEC6, HOLD}

    private boolean buzzer = true;
    private boolean delayedLock = false;
    private MotorDirection motorDirection = MotorDirection.CW;
    /**
     * autolock and semiAutoMode are independent flags in this class, and nothing here stops both
     * from being true at once.
     */
    private boolean autolock = false;
    private boolean semiAutoMode = false;
    private AutoLockTime autolockTime = AutoLockTime.SEC45;
    private AutoLockType autolockType = AutoLockType.SINGLE;
    private MotorPower motorPower = MotorPower.HIGH;
    private boolean powerHold = false;
    private MotorType motorType = MotorType.NORMAL;
    private LatchHoldTime latchHoldTime = LatchHoldTime.SEC1;
    /**
     * deviceType can be changed like any other field, so one settings object is not tied to a
     * single device type.
     */
    private DeviceType deviceType = DeviceType.UT_R;

    public DeviceSettings() {
    }

    public boolean getBuzzer() { return buzzer; }
    public void setBuzzer(boolean buzzer) { this.buzzer = buzzer; }

    public boolean getDelayedLock() { return delayedLock; }
    public void setDelayedLock(boolean delayedLock) { this.delayedLock = delayedLock; }

    public MotorDirection getMotorDirection() { return motorDirection; }
    public void setMotorDirection(MotorDirection motorDirection) { this.motorDirection = motorDirection; }

    public boolean getAutolock() { return autolock; }
    public void setAutoLock(boolean autolock) { this.autolock = autolock; }

    public boolean getSemiAutoMode() { return semiAutoMode; }
    public void setSemiAutoMode(boolean semiAutoMode) { this.semiAutoMode = semiAutoMode; }

    public AutoLockTime getAutolockTime() { return autolockTime; }
    public void setAutolockTime(AutoLockTime autolockTime) { this.autolockTime = autolockTime; }

    public AutoLockType getAutolockType() { return autolockType; }
    public void setAutolockType(AutoLockType autolockType) { this.autolockType = autolockType; }

    public MotorPower getMotorPower() { return motorPower; }
    public void setMotorPower(MotorPower motorPower) { this.motorPower = motorPower; }

    public boolean getPowerHold() { return powerHold; }
    public void setPowerHold(boolean powerHold) { this.powerHold = powerHold; }

    public MotorType getMotorType() { return motorType; }
    public void setMotorType(MotorType motorType) { this.motorType = motorType; }

    public LatchHoldTime getLatchHoldTime() { return latchHoldTime; }
    public void setLatchHoldTime(LatchHoldTime latchHoldTime) { this.latchHoldTime = latchHoldTime; }

    public DeviceType getDeviceType() { return deviceType; }
    public void setDeviceType(DeviceType deviceType) { this.deviceType = deviceType; }
}
