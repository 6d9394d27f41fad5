/*
 * Plain bean holding the text of one alert as separate strings plus a display flag. Every string
 * starts empty rather than null, so readers can show or join the fields without null checks unless
 * a setter is given null.
 */
package com.belmevex.vn.data.object;

/**
 * One abnormal-status alert of a push message, as Gcmtest and the custom notification show it.
 */
public class UnusualPaperForGcm {
    private String title = "";
    /**
     * Holds combined text, not a single value: an alert stores driver and plate joined by a comma
     * and space.
     */
    private String driver = "";
    /**
     * Holds a labelled value, such as the speed label, a colon and 95.
     */
    private String number = "";
    private String dateT = "";
    private String unicode = "";
    private String abnormaStatusr = "";
    private boolean onlyShowContent = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDateT() {
        return dateT;
    }

    public void setDateT(String dateT) {
        this.dateT = dateT;
    }

    public String getUnicode() {
        return unicode;
    }

    public void setUnicode(String unicode) {
        this.unicode = unicode;
    }

    public String getAbnormaStatusr() {
        return abnormaStatusr;
    }

    public void setAbnormaStatusr(String abnormaStatusr) {
        this.abnormaStatusr = abnormaStatusr;
    }

    public boolean isOnlyShowContent() {
        return onlyShowContent;
    }

    public void setOnlyShowContent(boolean onlyShowContent) {
        this.onlyShowContent = onlyShowContent;
    }
}
