/*
 * Holds one reception point, either an airport terminal or a train station, together with its
 * city, coordinates and pinyin forms of the name. Fields are public and also have plain setters.
 * The one-argument constructor fills the terminal, train and city names with the same text. It
 * then derives the three pinyin fields through setPinYin, which relies on CityCodeHelper.toPinyin.
 */
package com.elrevex.enterprisehouse100.reception.recption.bean;

import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class ReceptionStation extends BaseBean {

    public String airportCode;

    public String terminalName;

    public String trainCode;

    public String trainName;

    public String  pinYinFull;

    public String pinYinShort;

    public String pinYinFirst;

    public int cityId;

    public String cityName;

    public double longitude;

    public double latitude;

    public int type;

    public long save_time;

    public ReceptionStation(){}

    /**
     * Gives a station in which every name field equals the given text, so code that prefers
     * terminalName or trainName finds a value either way. The pinyin fields stay unset when
     * StringUtils.isEmpty accepts the text.
     */
    public ReceptionStation(String cityName){
        this.terminalName = cityName;
        this.trainName = cityName;
        this.cityName = cityName;
        setPinYin(cityName);
    }

    /**
     * Fills pinYinFull with the whole name converted at once, and pinYinShort with per-character
     * initials. pinYinFirst gets the upper-cased first letter of pinYinFull. For an empty name,
     * all three fields keep whatever values they held before.
     */
    public void setPinYin(String cityName){
        if (!StringUtils.isEmpty(cityName)) {
            this.pinYinFull = CityCodeHelper.toPinyin(cityName);
            char [] c = cityName.toCharArray();
            // Reset to empty before the loop, otherwise the initials would be appended to a value
            // from an earlier call.
            this.pinYinShort = "";
            for (int i = 0; i < c.length; i++) {
                // Each character is converted on its own and the first letter of each result is
                // joined with no separator. The result is the initials.
                String py = CityCodeHelper.toPinyin("" + c[i]);
                // A character whose conversion is empty adds nothing, so pinYinShort can be
                // shorter than the name. For example, if two characters convert to "bei" and
                // "jing", the result is "bj".
                if (!StringUtils.isEmpty(py)) {
                    this.pinYinShort += py.substring(0, 1);
                }
            }
            // Taken from the full pinyin, not from pinYinShort; a full form of "beijing" gives
            // "B".
            this.pinYinFirst = pinYinFull.substring(0, 1).toUpperCase();
        }
    }

    @Override
    public String toString() {
        // The text leaves out airportCode, trainCode, the coordinates and save_time.
        return "ReceptionStation{" +
                "terminalName='" + terminalName + '\'' +
                ", trainName='" + trainName + '\'' +
                ", pinYinFull='" + pinYinFull + '\'' +
                ", pinYinShort='" + pinYinShort + '\'' +
                ", pinYinFirst='" + pinYinFirst + '\'' +
                ", cityId=" + cityId +
                ", cityName='" + cityName + '\'' +
                ", type=" + type +
                '}';
    }

    public void setAirportCode(String airportCode) {
        this.airportCode = airportCode;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public void setTrainCode(String trainCode) {
        this.trainCode = trainCode;
    }

    public void setTrainName(String trainName) {
        this.trainName = trainName;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setPinYinFull(String pinYinFull) {
        this.pinYinFull = pinYinFull;
    }

    public void setPinYinShort(String pinYinShort) {
        this.pinYinShort = pinYinShort;
    }

    public void setPinYinFirst(String pinYinFirst) {
        this.pinYinFirst = pinYinFirst;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSave_time(long save_time) {
        this.save_time = save_time;
    }
}
