/*
 * Extends the SDK's video meeting member with display state: its own publish flag, which the
 * overridden isPublish reads in place of the SDK's value, a hidden flag and slot and layout
 * indices. The copying constructor fills an instance from an SDK member.
 */
package com.smart.activity.voiceConference;

import com.yuntongxun.ecsdk.meeting.ECVideoMeetingMember;

public class MultiVideoMember extends ECVideoMeetingMember {
    /**
     * Defaults to true, so members built with the empty constructor count as publishing until set
     * otherwise.
     */
    private boolean publish = true;
    private boolean hidden;
    
    /**
     * Plain indices with no range checks; both are 0 until their setters are called.
     */
    private int slotIndex;
    private int layoutIndex;

    public MultiVideoMember() {
    }

    /**
     * Copies the meeting number, number, type, port, ip and publish flag from an SDK member. Slot
     * and layout indices start at 0.
     */
    public MultiVideoMember(ECVideoMeetingMember member) {
        setMeetingNo(member.getMeetingNo());
        setNumber(member.getNumber());
        setType(member.getType());
        setPort(member.getPort());
        setIp(member.getIp());
        setPublish(member.isPublish());
        
        hidden = false;
    }

    @Override
    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    public int getSlotIndex() {
        return slotIndex;
    }
    
    public void setSlotIndex(int index) {
        this.slotIndex = index;
    }
    
    public int getLayoutIndex() {
        return layoutIndex;
    }
    
    public void setLayoutIndex(int index) {
        this.layoutIndex = index;
    }
    
}
