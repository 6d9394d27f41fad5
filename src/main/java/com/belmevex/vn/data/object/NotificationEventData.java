/*
 * Wraps the key-value data of one push message: it turns absent keys into empty strings, parses
 * the message's creation time, and builds the JSON acknowledgement sent back for the event.
 */
package com.belmevex.vn.data.object;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * this class for new events from pushnotification
 * */
public class NotificationEventData {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    String type;
    String content;
    String title;
    String body;
    String device_id;
    String event_id;
    String sound;
    String createtime;
    String version;

    /**
     * Absent keys become empty strings, but a key that is present with a null value stays null.
     * The creation time is read from the created_time key. version does not come from the map and
     * stays null until setVersion runs.
     */
    public NotificationEventData(Map<String, String> data) {
        this.type = data.containsKey("type") ? data.get("type") : "";
        this.content = data.containsKey("content") ? data.get("content") : "";
        this.title = data.containsKey("title") ? data.get("title") : "";
        this.body = data.containsKey("body") ? data.get("body") : "";
        this.device_id = data.containsKey("device_id") ? data.get("device_id") : "";
        this.event_id = data.containsKey("event_id") ? data.get("event_id") : "";
        this.sound = data.containsKey("sound") ? data.get("sound") : "";
        this.createtime = data.containsKey("created_time") ? data.get("created_time") : "";
    }

    public void setVersion(String version){
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getEvent_id() {
        return event_id;
    }

    public String getSound() {
        return sound;
    }

    /**
     * Parses createtime in the device's default time zone. An empty or malformed value is logged
     * and replaced by the current time, so callers always get a Date.
     */
    public Date getCreateTimeAsDate() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            return sdf.parse(this.createtime);
        } catch (ParseException e) {
            Log.e("FCM Service", "error parse create time " + createtime);
            return new Date();
        }
    }

    /**
     * Renames device_id and event_id to deviceID and eventID, adds a fixed isReceived of "ok", and
     * leaves out content, sound and the creation time. If version was never set, put receives null
     * and org.json stores no version key.
     */
    public JSONObject toEventResponseObject() {
        try {
        JSONObject json = new JSONObject();
        json.put("type", this.type);
        json.put("title", this.title);
        json.put("body", this.body);
        json.put("deviceID", this.device_id);
        json.put("eventID", this.event_id);
        json.put("isReceived", "ok");
        json.put("version", this.version);

         return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
