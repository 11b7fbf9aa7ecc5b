/*
 * Keeps at most one stored vehicle check report, and turns BLE error codes into localized problem
 * and solution texts. saveResult replaces any earlier report, and hasError, getResult and
 * deleteAll read or clear that single row. The two lookup methods are independent switches over
 * the same error codes: one gives what went wrong, the other what the rider should do.
 */
package com.renrevex.app.biz;

import android.content.Context;

import com.zenvovia.ble.BleStatusOperator;
import com.renrevex.app.R;
import com.renrevex.app.module.db.DbCheckResult;

public class CheckResultBiz {
    /**
     * 保存车辆检测报告
     * @param data
     */
    public static void saveResult(byte[] data){
        // Old reports are removed first, so the table never holds more than the newest one.
        DbCheckResult.deleteAll(DbCheckResult.class);
        // The report is stored with the save time in milliseconds and the raw bytes as received.
        new DbCheckResult(System.currentTimeMillis(),data).save();
    }

    /**
     * 是否有检测报告
     * @return
     */
    public static boolean hasError(){
        // True when any report row exists, whatever the bytes inside it say.
        return DbCheckResult.findAll(DbCheckResult.class).size()>0;
    }

    public static DbCheckResult getResult(){
        // Returns the single stored report, or null from LitePal when none has been saved.
        return DbCheckResult.findFirst(DbCheckResult.class);
    }

    public static void deleteAll(){
        // Clears the report, after which hasError returns false.
        DbCheckResult.deleteAll(DbCheckResult.class);
    }
    /**
     * errorCode must not be null, since a switch on a null enum throws NullPointerException.
     */
    public static String getProblemByErrorCode(Context context,BleStatusOperator.ErrorCode errorCode){
        switch (errorCode){
            // Only a BLE module failure gets its own communication message, while the three LIN
            // codes below share another.
            case Watch_BLE_Module_Unuseable:
                return context.getResources().getString(R.string.errorCodeBleCommunicationError);
            // Read fail, write fail and slave codes all show the same LIN communication text.
            case Watch_LIN_NR_Read_Fail:
                return context.getResources().getString(R.string.errorCodeLinCommunicationError);
            case Watch_LIN_NR_Write_Fail:
                return context.getResources().getString(R.string.errorCodeLinCommunicationError);
            case Watch_LIN_Slave_NR:
                return context.getResources().getString(R.string.errorCodeLinCommunicationError);
            // Motor and controller overheating have separate texts, but both map to the same rest
            // advice in the solution switch.
            case Motor_Motor_Overtemperature:
                return context.getResources().getString(R.string.errorCodeMotorOverTemp);
            case Motor_Controller_Overtemperature:
                return context.getResources().getString(R.string.errorCodeMotorControllerOverTemp);
            case Motor_Short_Or_MOSFET_Damaged:
                return context.getResources().getString(R.string.errorCodeMotorError);
            case Motor_HALL_Damaged_Or_Disconnected:
                return context.getResources().getString(R.string.errorCodeMotorConnectionError);
            case Motor_Motor_Stuck:
                return context.getResources().getString(R.string.errorCodeMotorException);
            // Low and high motor voltage both show the motor battery text; for example
            // Motor_High_Voltage gives errorCodeMotorBatteryException here and
            // errorCodeSolutionReCharge below.
            case Motor_Low_Voltage:
                return context.getResources().getString(R.string.errorCodeMotorBatteryException);
            case Motor_High_Voltage:
                return context.getResources().getString(R.string.errorCodeMotorBatteryException);
            // Six battery codes, from temperature abnormal to hardware fault, share one battery
            // error text.
            case Battery_Temperature_Abnormal:
                return context.getResources().getString(R.string.errorCodeBatteryError);
            case Battery_Cell_Over_Voltage:
                return context.getResources().getString(R.string.errorCodeBatteryError);
            case Battery_Charge_MOSFET_Damaged_Or_Charge_On_Discharge_Port:
                return context.getResources().getString(R.string.errorCodeBatteryError);
            case Battery_Cell_Damaged:
                return context.getResources().getString(R.string.errorCodeBatteryError);
            case Battery_Wrong_Parameter:
                return context.getResources().getString(R.string.errorCodeBatteryError);
            case Battery_Hardware_Fault:
                return context.getResources().getString(R.string.errorCodeBatteryError);
            // Unbalanced cells and low capacity share a separate battery exception text.
            case Battery_Unbalanced:
                return context.getResources().getString(R.string.errorCodeBatteryException);
            case Battery_Low_Capacity:
                return context.getResources().getString(R.string.errorCodeBatteryException);
            case Battery_Charger_Fault:
                return context.getResources().getString(R.string.errorCodeChargerFault);
            case Battery_Load_Fault:
                return context.getResources().getString(R.string.errorCodeBatteryOverload);
            // Each protection code below has its own text, unlike the grouped faults above.
            case Battery_High_Voltage_Protection:
                return context.getResources().getString(R.string.errorCodeBatteryChargeException);
            case Battery_Low_Voltage_Protection:
                return context.getResources().getString(R.string.errorCodeBatterySupplyException);
            case Battery_High_Temperature_Protection:
                return context.getResources().getString(R.string.errorCodeBatteryOverTemp);
            case Battery_Low_Temperature_Protection:
                return context.getResources().getString(R.string.errorCodeBatteryLowTemp);
            case Battery_Current_Protection:
                return context.getResources().getString(R.string.errorCodeBatteryCurrentException);
        }
        // Codes not listed in the switch fall through to null, so callers must handle a missing
        // text.
        return null;
    }

    /**
     * Same contract as getProblemByErrorCode: the same set of codes is listed, null errorCode
     * throws, and any code not listed returns null.
     */
    public static String getSolutionByErrorCode(Context context, BleStatusOperator.ErrorCode errorCode){
        switch (errorCode){
            // All four watch codes, BLE and LIN alike, share the advice to restart the watch.
            case Watch_BLE_Module_Unuseable:
                return context.getResources().getString(R.string.errorCodeSolutionRestartWatch);
            case Watch_LIN_NR_Read_Fail:
                return context.getResources().getString(R.string.errorCodeSolutionRestartWatch);
            case Watch_LIN_NR_Write_Fail:
                return context.getResources().getString(R.string.errorCodeSolutionRestartWatch);
            case Watch_LIN_Slave_NR:
                return context.getResources().getString(R.string.errorCodeSolutionRestartWatch);
            // Overheating codes, battery overload, high battery temperature and current protection
            // all share the rest advice.
            case Motor_Motor_Overtemperature:
                return context.getResources().getString(R.string.errorCodeSolutionBatteryNeedRest);
            case Motor_Controller_Overtemperature:
                return context.getResources().getString(R.string.errorCodeSolutionBatteryNeedRest);
            // Hardware damage codes send the rider to official service.
            case Motor_Short_Or_MOSFET_Damaged:
                return context.getResources().getString(R.string.errorCodeSolutionContactOffcialService);
            case Motor_HALL_Damaged_Or_Disconnected:
                return context.getResources().getString(R.string.errorCodeSolutionCheckMotorConnection);
            case Motor_Motor_Stuck:
                return context.getResources().getString(R.string.errorCodeSolutionCheckMotorStuck);
            case Motor_Low_Voltage:
                return context.getResources().getString(R.string.errorCodeSolutionReCharge);
            case Motor_High_Voltage:
                return context.getResources().getString(R.string.errorCodeSolutionReCharge);
            // Every battery fault from temperature abnormal through low capacity shares the
            // service advice, though the problem switch splits them into two texts.
            case Battery_Temperature_Abnormal:
                return context.getResources().getString(R.string.errorCodeSolutionContactOffcialService);
            case Battery_Cell_Over_Voltage:
                return context.getResources().getString(R.string.errorCodeSolutionContactOffcialService);
            case Battery_Charge_MOSFET_Damaged_Or_Charge_On_Discharge_Port:
                return context.getResources().getString(R.string.errorCodeSolutionContactOffcialService);
            case Battery_Cell_Damaged:
                return context.getResources().getString(R.string.errorCodeSolutionContactOffcialService);
            case Battery_Wrong_Parameter:
                return context.getResources().getString(R.string.errorCodeSolutionContactOffcialService);
            case Battery_Hardware_Fault:
                return context.getResources().getString(R.string.errorCodeSolutionContactOffcialService);
            case Battery_Unbalanced:
                return context.getResources().getString(R.string.errorCodeSolutionContactOffcialService);
            case Battery_Low_Capacity:
                return context.getResources().getString(R.string.errorCodeSolutionContactOffcialService);
            case Battery_Charger_Fault:
                return context.getResources().getString(R.string.errorCodeSolutionReplaceCharger);
            case Battery_Load_Fault:
                return context.getResources().getString(R.string.errorCodeSolutionBatteryNeedRest);
            case Battery_High_Voltage_Protection:
                return context.getResources().getString(R.string.errorCodeSolutionReCharge);
            // Low voltage protection is the only code that offers recharging or service as one
            // combined advice.
            case Battery_Low_Voltage_Protection:
                return context.getResources().getString(R.string.errorCodeSolutionReChargeOrContactOfficalService);
            case Battery_High_Temperature_Protection:
                return context.getResources().getString(R.string.errorCodeSolutionBatteryNeedRest);
            case Battery_Low_Temperature_Protection:
                return context.getResources().getString(R.string.errorCodeSolutionLowTempWarn);
            case Battery_Current_Protection:
                return context.getResources().getString(R.string.errorCodeSolutionBatteryNeedRest);
        }
        // Reached for any code not listed above.
        return null;
    }
}
