/*
 * Holds one bet entry as strings and normalizes some values as they are set: setBet shortens bet
 * labels, setODDS turns decimal commas into dots, and setRegion splits a "region.league" string
 * into a lowercased region key and a space-joined league name. Only the id and bet survive a round
 * trip through JSON, via the JSONObject constructor and notifToJSON. Every other field starts null
 * and is filled only through its setter.
 */
package com.example.mirro.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс модели Record
 */
public class Record {
    /**
     * The JSON constructor and notifToJSON both use these keys, so the two must stay in step.
     */
    private static final String JSON_ID = "id";
    private static final String JSON_BET = "bet";

    private String mDate;
    private String mId;
    private String mTime;
    private String mHome;
    private String mAway;
    private String mScore;
    private String mSum;
    private String mBet;
    private String mODDS;
    private String mRegion;
    private String mLigue;
    private String mStatus;

    // Вырожденные поля
    private String mPR = null;
    private String mCount;
    private String mKPR = null;

    // Конструктор
    public Record() {
    }

    /**
     * Конструктор считывания из JSON данных.
     */
    public Record(JSONObject json) throws JSONException {
        // getString throws JSONException when a key is absent; mBet is assigned directly and skips
        // setBet's abbreviation, so the stored text comes back exactly as it was written.
        mId = json.getString(JSON_ID);
        mBet = json.getString(JSON_BET);
    }

    /**
     * Создание объекта JSON, представляющего запись для сохранения.
     */
    public JSONObject notifToJSON() throws JSONException {
        // Only id and bet are written; date, teams, odds, region and the other fields are not
        // saved and stay null after reading back.
        JSONObject json = new JSONObject();
        json.put(JSON_ID, mId);
        json.put(JSON_BET, mBet);
        return json;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getDate() {
        return mDate;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getTime() {
        return mTime;
    }

    public void setHome(String home) {
        mHome = home;
    }

    public String getHome() {
        return mHome;
    }

    public void setAway(String away) {
        mAway = away;
    }

    public String getAway() {
        return mAway;
    }

    public void setScore(String score) {
        mScore = score;
    }

    public String getScore() {
        return mScore;
    }

    public void setRegion(String region) {
        // Проверка на вырожденное значение
        if (!region.equals("")) {
            // Разбивка на регион и название лиги по точке (макс 2 слова)
            String[] split = region.split("\\.", 2);
            // Limit 2 keeps any further dots inside the league part; a non-empty region must
            // contain a dot, because split[1] is read without a length check. Example: "Saudi
            // Arabia.Premier League" gives the league "Saudi Arabia Premier League" in its
            // original case and the region text "saudi arabia".
            String substrRegion = split[0].toLowerCase();
            setLigue(split[0], split[1]);

            // Замена имени региона согласно имени имеющегося файла картинки
            int numR = -1;
            // The first switch maps a listed multi-word region to an index and the second maps
            // that index to an underscored key, e.g. "saudi arabia" to 1 to "saudi_arabia". Any
            // unlisted region leaves numR at -1 and is kept lowercased as it is, so
            // "England.Premier" gives "england".
            switch (substrRegion) {
                case "saudi arabia":
                    numR = 1;
                    break;
                case "hong kong":
                    numR = 3;
                    break;
                case "macedonia fyr":
                    numR = 4;
                    break;
                case "south korea":
                    numR = 0;
                    break;
                case "south africa":
                    numR = 5;
                    break;
                case "czech rep":
                    numR = 2;
                    break;
                case "el salvador":
                    numR = 6;
                    break;
                case "united states":
                    numR = 7;
                    break;
            }
            switch (numR) {
                case 0:
                    substrRegion = "south_korea";
                    break;
                case 1:
                    substrRegion = "saudi_arabia";
                    break;
                case 2:
                    substrRegion = "czech_rep";
                    break;
                case 3:
                    substrRegion = "hong_kong";
                    break;
                case 4:
                    substrRegion = "macedonia";
                    break;
                case 5:
                    substrRegion = "south_africa";
                    break;
                case 6:
                    substrRegion = "salvador";
                    break;
                case 7:
                    substrRegion = "united_states";
                    break;
            }
            mRegion = substrRegion;
        } else {
            // An empty region leaves mLigue untouched, so it keeps whatever an earlier call set.
            mRegion = "";
        }
    }

    public String getRegion() {
        return mRegion;
    }

    // приведение к стандартному виду
    private void setLigue(String reg, String lig) {
        // Joins the two split parts with a space, so "Czech Rep" and "1 Liga" become "Czech Rep 1
        // Liga".
        mLigue = reg + " " + lig;
    }

    public String getLigue() {
        return mLigue;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setSum(String sum) {
        mSum = sum;
    }

    public String getSum() {
        return mSum;
    }

    public void setBet(String bet) {
        // Сокращение обозначения ставки
        switch (bet) {
            case "Over 0.5":
                mBet = "O0.5";
                break;
            case "Over 1.5":
                mBet = "O1.5";
                break;
            case "Over 2.5":
                mBet = "O2.5";
                break;
            case "Over 3.5":
                mBet = "O3.5";
                break;
            case "Over 4.5":
                mBet = "O4.5";
                break;
            case "Under 0.5":
                mBet = "U0.5";
                break;
            case "Under 1.5":
                mBet = "U1.5";
                break;
            case "Under 2.5":
                mBet = "U2.5";
                break;
            case "Under 3.5":
                mBet = "U3.5";
                break;
            case "Under 4.5":
                mBet = "U4.5";
                break;
            case "WIN1":
                mBet = "W1";
                break;
            case "WIN2":
                mBet = "W2";
                break;
            case "DRAW":
                mBet = "X";
                break;
            default:
                mBet = bet;
                break;
        }
    }

    public String getBet() {
        return mBet;
    }

    public void setODDS(String odds) {
        // Replaces every comma, so "1,85" is stored as "1.85"; a null odds value throws.
        mODDS = odds.replace(',', '.');
    }

    public String getODDS() {
        return mODDS;
    }

    public String getPR() {
        return mPR;
    }

    public void setPR(String PR) {
        mPR = PR;
    }

    public String getCount() {
        return mCount;
    }

    public void setCount(String count) {
        mCount = count;
    }

    public String getKPR() {
        return mKPR;
    }

    public void setKPR(String KPR) {
        mKPR = KPR;
    }

}
