// Stand-in for the platform's API: medical data model dosage (morning, noon, evening, night).
package com.jalmenex.life.mdm.core;

import java.math.BigDecimal;

public class Dosage {
    private String description;
    private BigDecimal morning;
    private String morningValueText;
    private BigDecimal noon;
    private String noonValueText;
    private BigDecimal evening;
    private String eveningValueText;
    private BigDecimal night;
    private String nightValueText;
    private UnitValue singleDose;

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public BigDecimal getMorning() { return morning; }
    public void setMorning(BigDecimal morning) { this.morning = morning; }
    public String getMorningValueText() { return morningValueText; }
    public void setMorningValueText(String morningValueText) { this.morningValueText = morningValueText; }
    public BigDecimal getNoon() { return noon; }
    public void setNoon(BigDecimal noon) { this.noon = noon; }
    public String getNoonValueText() { return noonValueText; }
    public void setNoonValueText(String noonValueText) { this.noonValueText = noonValueText; }
    public BigDecimal getEvening() { return evening; }
    public void setEvening(BigDecimal evening) { this.evening = evening; }
    public String getEveningValueText() { return eveningValueText; }
    public void setEveningValueText(String eveningValueText) { this.eveningValueText = eveningValueText; }
    public BigDecimal getNight() { return night; }
    public void setNight(BigDecimal night) { this.night = night; }
    public String getNightValueText() { return nightValueText; }
    public void setNightValueText(String nightValueText) { this.nightValueText = nightValueText; }
    public UnitValue getSingleDose() { return singleDose; }
    public void setSingleDose(UnitValue singleDose) { this.singleDose = singleDose; }
}
