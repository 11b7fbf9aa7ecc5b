/*
 * Describes one firmware update package as a record that LitePal stores through DataSupport. It
 * keeps a type string, hardware, software and eeprom version numbers, an md5 string, a file path,
 * a report ticket, a remark and a sort value. Callers read and write these through plain getters
 * and setters, and isWatch classifies the record from its type.
 */
package com.renrevex.app.module.db;

import org.litepal.crud.DataSupport;

public class DbOta extends DataSupport {
    private String type;
    //硬件版本号
    private int hardware;
    //软件版本号
    private int sofeware;

    /**
     * A plain int version field, next to the hardware and software numbers.
     */
    private int eeprom;

    private String md5;
    //文件地址
    private String filePath;
    //上报Ticket
    private String reportTicket;

    private String remark;

    /**
     * A plain int stored with the record; nothing in this class orders records by it.
     */
    private int sort;


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getHardware() {
        return hardware;
    }

    public void setHardware(int hardware) {
        this.hardware = hardware;
    }

    public int getSofeware() {
        return sofeware;
    }

    public void setSofeware(int sofeware) {
        this.sofeware = sofeware;
    }

    public int getEeprom() {
        return eeprom;
    }

    public void setEeprom(int eeprom) {
        this.eeprom = eeprom;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getReportTicket() {
        return reportTicket;
    }

    public void setReportTicket(String reportTicket) {
        this.reportTicket = reportTicket;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Compares from the literal side, so a null type gives false instead of throwing; the match is
     * exact and case-sensitive.
     */
    public boolean isWatch() {
        return "watch".equals(type);
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * Lists every stored field, with the string fields in single quotes; a null field prints as
     * null.
     */
    @Override
    public String toString() {
        return "DbOta{" +
                "type='" + type + '\'' +
                ", hardware=" + hardware +
                ", sofeware=" + sofeware +
                ", eeprom=" + eeprom +
                ", md5='" + md5 + '\'' +
                ", filePath='" + filePath + '\'' +
                ", reportTicket='" + reportTicket + '\'' +
                ", remark='" + remark + '\'' +
                ", sort= " + sort+
                '}';
    }
}
