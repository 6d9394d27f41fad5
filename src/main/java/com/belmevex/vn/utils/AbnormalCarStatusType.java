/*
 * Maps integer status codes to enum constants and back: each constant holds its code, and a static
 * map, filled once when the class loads, lets get turn a code into its constant.
 */
package com.belmevex.vn.utils;

import java.util.HashMap;
import java.util.Map;

public enum AbnormalCarStatusType {
    None(0),
    OverSpeed(1),
    Idling(2),
    AbnormalTemperature(3),
    Fence(4),
    UnusualStay(5),	//异常停留
    DrivingTime(6),	//行驶时间
    UseCarTime(7),	//用车时间
    Tire(8),	//轮胎气压
    TireMaintenance(9),	//汽车保养
    FuelPour(10),	//油量灌注
    FuelWithdraw(11),	//油量提取
    ContinuousDrivingTime(12),	//连续行驶时间
    DayDrivingTime(13),	//单日行驶时间
    SpecialFenceArea(14), //特殊围栏区域
    LostSignalCamera(15), //Lost signal camera
    LostTemperature(16);

    private int value;
    private static final Map<Integer, AbnormalCarStatusType> lookup = new HashMap<>();

    static {
        // Every code is unique, so each put adds a new key and none is overwritten.
        for(AbnormalCarStatusType s : values())
            lookup.put(s.getValue(), s);
    }

    AbnormalCarStatusType(int value) {
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Returns null for any code outside 0 to 16, such as get(17) or get(-1).
     */
    public static AbnormalCarStatusType get(int key){
        return lookup.get(key);
    }
}
