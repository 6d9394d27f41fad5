/*
 * Turns abnormal vehicle status values into localized display text. One method picks a title
 * string resource for each AbnormalCarStatusType. Two others build the body text from raw strings:
 * one prefixes a speed or work-time label, and one formats a brace-wrapped temperature list using
 * the temperature settings in GlobalData.
 */
package com.belmevex.vn.utils;

import android.content.Context;

import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;

public class CarStatusUtils {
    /**
     * Returns an empty string for None; because the switch is on an enum, a null type throws
     * NullPointerException. Fence and SpecialFenceArea share one resource, so both show the same
     * title.
     */
    public static String getTitleAbnormal(Context context, AbnormalCarStatusType type) {
        String s = "";
        switch (type) {
            case None:
                break;
            case OverSpeed:
                s = context.getResources().getString(R.string.Speed);
                break;
            case Idling:
                s = context.getResources().getString(R.string.StalledTooLongSound);
                break;
            case AbnormalTemperature:
                s = context.getResources().getString(R.string.temUnusaul);
                break;
            case Fence:
                s = context.getResources().getString(R.string.unusualFence);
                break;
            case UnusualStay:
                s = context.getResources().getString(R.string.improper);
                break;
            case DrivingTime:
                s = context.getResources().getString(R.string.driveTime);
                break;
            case UseCarTime:
                s = context.getResources().getString(R.string.useTime);
                break;
            case Tire:
                s = context.getResources().getString(R.string.tirePressure);
                break;
            case TireMaintenance:
                s = context.getResources().getString(R.string.maintenance);
                break;
            case FuelPour:
                s = context.getResources().getString(R.string.fuel_pour);
                break;
            case FuelWithdraw:
                s = context.getResources().getString(R.string.fuel_withdraw);
                break;
            case ContinuousDrivingTime:
                s = context.getResources().getString(R.string.lostcontact);
                break;
            case DayDrivingTime:
                s = context.getResources().getString(R.string.powerOff);
                break;
            case SpecialFenceArea:
                s = context.getResources().getString(R.string.unusualFence);
                break;
            case LostSignalCamera:
                s = context.getResources().getString(R.string.lost_signal_camera);
                break;
            case LostTemperature:
                s = context.getResources().getString(R.string.lost_signal_temperature);
                break;
        }
        return s;
    }

    /**
     * Only OverSpeed and Idling get a label; for any other type the line is returned unchanged.
     */
    public static String getContentAbnormal(Context context, AbnormalCarStatusType type, String line){
        String content = line;
        if(type==AbnormalCarStatusType.OverSpeed){
            content = context.getResources().getString(R.string.speed) + ":"+line;
        }else if(type==AbnormalCarStatusType.Idling){
            // The receiver is the empty string, so this is true only when line is empty; an empty
            // idle line then shows the work-time label with a default of 30 seconds.
            if("".endsWith(line)){
                content = context.getResources().getString(R.string.worktime) + ":"+30+context.getResources().getString(R.string.seconds);
            }else{
                content = context.getResources().getString(R.string.worktime) + ":"+line;
            }

        }
        return content;
    }

    /**
     * Example: "{5,6}" with both Window and Ring on gives the cumulative-time label with
     * line_time, then Temp5 and Temp6, each part followed by Temp2 and joined by commas.
     */
    public static String getContentAbnormalTemperature(Context context, String line_tem, String line_time) throws Exception{
        String content = "";
        // Removing the braces lets the remaining comma-separated values be split one by one, so
        // "{5,6,7}" becomes 5, 6 and 7.
        line_tem = line_tem.replace("{","").replace("}","");
        String[] temps = line_tem.split(",");
        // The cumulative-time part is added only when both Window and Ring are true; missing
        // settings throw from the JSON calls, which the throws clause lets through.
        if(GlobalData.getOptions().getJSONObject("TemperatureSetting").getBoolean("Window") && GlobalData.getOptions().getJSONObject("TemperatureSetting").getBoolean("Ring")){
            content = context.getResources().getString(R.string.cumulativeTime) + ":"+line_time+",";
        }
        for(int i = 0; i < temps.length; i ++){
            // Skips an entry only when "null" occurs after its first character, as in " null"; an
            // entry that is exactly "null" has index 0 and is appended.
            if(temps[i].indexOf("null")>0){
                continue;
            }else{
                // The fourth entry (index 3) is written without the Temp2 suffix that every other
                // entry gets.
                if(i==3){
                    content += context.getResources().getString(R.string.Temp) + temps[i]+ ",";
                }else{
                    content += context.getResources().getString(R.string.Temp) + temps[i]+ context.getResources().getString(R.string.Temp2)+ ",";
                }

            }
        }
        // Drops the trailing comma. If nothing was appended, content stays empty.
        if(content.length() > 0){
            content = content.substring(0,content.length()-1);
        }
        return content;

    }
}
