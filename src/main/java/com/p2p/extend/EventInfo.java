/*
 * Plain holder for one event's camera index, type, time and status; the constructor copies its
 * arguments into the public fields.
 */
package com.p2p.extend;

/**
 * One event of an event list reply.
 */
public class EventInfo {
    public int camIndex;
    public byte EventType;
    public long utcTime;
    public byte EventStatus;

    public EventInfo(int camIndex, byte eventType, long utcTime, byte eventStatus) {
        this.camIndex = camIndex;
        this.EventType = eventType;
        this.utcTime = utcTime;
        this.EventStatus = eventStatus;
    }
}
