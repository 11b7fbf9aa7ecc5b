/*
 * Sends status commands over a BleLink and matches their replies: time sync, error-code query and
 * status query. queryErrorCode and queryStatus each keep one pending QueryCallback, write a
 * three-byte command and arm a 5 s fail runnable on the handler. handlePacket picks the reply by
 * its command byte, cancels that timeout and posts the payload after byte 5 to the callback.
 * parseErrorCode and parseStatus are static decoders for those payloads. The Handler binds to the
 * Looper of the constructing thread, so that thread needs a Looper, and every callback runs there.
 */
package com.zenvovia.ble;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class BleStatusOperator {

	private BleLink link;
	private Logger log = Logger.getLogger(BleStatusOperator.class);
	private QueryCallback queryErrorCodeCallback;
	private QueryCallback queryStatusCallback;
	private Handler handler;

	public BleStatusOperator(BleLink link) {
		this.link = link;
		this.handler = new Handler();
	}

	/**
	 * Returns true when the packet has the shared header and one of the commands handled here.
	 * bytes[3] is the status (0x01 means success) and bytes[4] is the command.
	 */
	public boolean handlePacket(byte[] bytes) {
		if (bytes[1] == (byte) 0x81 && bytes[0] == (byte) 0x71 && bytes[2] == (byte) 0x80 // 必须的头标识
		) {
			byte state = bytes[3];
			byte command = bytes[4];
			if (command == (byte) 0x04) {// 对时
				// The time-sync reply is only logged; no callback is involved.
				log.info("对时" + (state == 0x01 ? "成功" : "失败"));
				return true;
			} else if (command == (byte) 0x0D) {// 错误码
				if (state == 0x01) {
					handler.removeCallbacks(errorCodeQueryFail);
					final QueryCallback callback = queryErrorCodeCallback;
					if (callback != null) {
						// The payload is everything after the five-byte header, and parseErrorCode
						// reads it as a bitmap.
						final byte[] errorcodes = Arrays.copyOfRange(bytes, 5, bytes.length);
						log.info("收到错误码:" + Utils.toHexString(errorcodes));
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.success(errorcodes);
							}
						});
						// Clearing the field lets a new query start; this happens only when a
						// callback was pending.
						queryErrorCodeCallback = null;
					}
				} else {
					log.error("错误码请求失败:" + Utils.toHexString(bytes));
					errorCodeQueryFail.run();
				}
				return true;
			} else if (command == (byte) 0x12) {// 状态参数
				if (state == 0x01) {
					handler.removeCallbacks(statusQueryFail);
					final QueryCallback callback = queryStatusCallback;
					if (callback != null) {
						final byte[] status = Arrays.copyOfRange(bytes, 5, bytes.length);
						log.info("收到状态参数:" + Utils.toHexString(status));
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.success(status);
							}
						});
						queryStatusCallback = null;
					}
				} else {
					log.error("状态参数请求失败:" + Utils.toHexString(bytes));
					statusQueryFail.run();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * While a query is pending, the new callback fails at once on the calling thread rather than
	 * through the handler, and the pending query keeps running.
	 */
	public void queryErrorCode(QueryCallback callback) {
		if (queryErrorCodeCallback != null) {
			log.error("queryErrorCode已经在执行了");
			callback.fail();
		} else {
			this.queryErrorCodeCallback = callback;
			byte[] bytes = new byte[] { (byte) 0x71, (byte) 0x81, (byte) 0x0D };
			link.write(bytes, null);
			handler.postDelayed(errorCodeQueryFail, 5000);// 5秒后请求超时
			log.info("读取错误码:" + Utils.toHexString(bytes));
		}

	}

	public void queryStatus(QueryCallback callback) {
		if (queryStatusCallback != null) {
			log.error("queryErrorCode已经在执行了");
			callback.fail();
		} else {
			this.queryStatusCallback = callback;
			byte[] bytes = new byte[] { (byte) 0x71, (byte) 0x81, (byte) 0x12 };
			link.write(bytes, null);
			handler.postDelayed(statusQueryFail, 5000);// 5秒后请求超时
			log.info("读取状态参数:" + Utils.toHexString(bytes));
		}
	}

	public void syncTime() {
		Calendar calendar = Calendar.getInstance();
		// Calendar numbers Sunday 1 through Saturday 7, so subtracting one and mapping Sunday's 0
		// to 7 gives Monday 1 through Sunday 7.
		int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		// Each field is one byte, in this order: seconds, minutes, hour, day of month, month (plus
		// one, since Calendar months start at 0), weekday, and year offset from 2000.
		byte[] bytes = new byte[] { (byte) 0x71, (byte) 0x81, (byte) 0x04, (byte) calendar.get(Calendar.SECOND), (byte) calendar.get(Calendar.MINUTE),
				(byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.DATE), (byte) (calendar.get(Calendar.MONTH) + 1), (byte) (day == 0 ? 0x07 : day),
				(byte) (calendar.get(Calendar.YEAR) - 2000) };
		link.write(bytes, null);
		log.info("发送对时请求:" + Utils.toHexString(bytes));
	}

	public static class Status {
		public Status(int batteryCurrent, int batteryVoltage, int batterTemperature, int batteryCapacity, int batteryHealth, int motorCurrent, int motorVoltage,
				int motorTemperature) {
			this.batteryCurrent = batteryCurrent;
			this.batteryVoltage = batteryVoltage;
			this.batterTemperature = batterTemperature;
			this.batteryCapacity = batteryCapacity;
			this.batteryHealth = batteryHealth;
			this.motorCurrent = motorCurrent;
			this.motorVoltage = motorVoltage;
			this.motorTemperature = motorTemperature;
		}

		int batteryCurrent, batteryVoltage, batterTemperature, batteryCapacity, batteryHealth, motorCurrent, motorVoltage, motorTemperature;
	}

	public static interface QueryCallback {
		public void success(byte[] info);

		public void fail();
	}

	/**
	 * Reads a fixed 15-byte layout: four 2-byte fields at offsets 0, 2, 4 and 6, a one-byte
	 * batteryHealth at 8, then three 2-byte fields at 9, 11 and 13. batteryHealth comes from a
	 * signed byte, so raw values above 0x7F become negative.
	 */
	public static Status parseStatus(byte[] bytes) {
		int position = 0;
		int batteryCurrent = Utils.unsignedShortToInt(bytes, position);
		position++;
		position++;
		int batteryVoltage = Utils.unsignedShortToInt(bytes, position);
		position++;
		position++;
		int batterTemperature = Utils.unsignedShortToInt(bytes, position);
		position++;
		position++;
		int batteryCapacity = Utils.unsignedShortToInt(bytes, position);
		position++;
		position++;
		int batteryHealth = bytes[position++];
		int motorCurrent = Utils.unsignedShortToInt(bytes, position);
		position++;
		position++;
		int motorVoltage = Utils.unsignedShortToInt(bytes, position);
		position++;
		position++;
		int motorTemperature = Utils.unsignedShortToInt(bytes, position);
		return new Status(batteryCurrent, batteryVoltage, batterTemperature, batteryCapacity, batteryHealth, motorCurrent, motorVoltage, motorTemperature);
	}

	/**
	 * index is a bit position in the error bitmap, counted from bit 0 of byte 0.
	 */
	public static enum ErrorCode {
		Watch_Abnormal_Shutdown(0x02, "表头:异常关机"), Watch_BLE_Module_Unuseable(0x04, "表头:BLE模块无法正常使用"), Watch_LIN_NR_Read_Fail(0x08, "表头:PIC LIN无响应,I2C读失败"), Watch_LIN_NR_Write_Fail(0x09,
				"表头:PIC LIN无响应,I2C写失败"), Watch_LIN_Checksum_Fail(0x0A, "表头:LIN通信Checksum出错"), Watch_LIN_Slave_NR(0x0B, "表头:LIN通信Slave模块无响应"), Motor_Motor_Overtemperature(
				0x20, "电机:电机温度过高"), Motor_Controller_Overtemperature(0x21, "电机:控制器温度过高"), Motor_Short_Or_MOSFET_Damaged(0x22, "电机:电机连线短路或控制器的MOSFET损坏"), Motor_HALL_Damaged_Or_Disconnected(
				0x23, "电机:电机HALL损坏或连线脱落"), Motor_Motor_Stuck(0x24, "电机:电机卡住,无法转动"), Motor_Low_Voltage(0x26, "电机:电池电压过低"), Motor_High_Voltage(0x27, "电机:电池电压过高"), Battery_Temperature_Abnormal(
				0x40, "电池:电池组温度异常"), Battery_Cell_Over_Voltage(0x41, "电池:电芯电压超高"), Battery_Charge_MOSFET_Damaged_Or_Charge_On_Discharge_Port(0x42, "电池:充点MOSFET损坏或放电口充电"), Battery_Cell_Damaged(
				0x43, "电池:电芯损坏"), Battery_Wrong_Parameter(0x44, "电池:参数异常"), Battery_Hardware_Fault(0x45, "电池:硬件故障"), Battery_Unbalanced(0x48, "电池:电池不平衡"), Battery_Low_Capacity(0x49,
				"电池:容量偏低"), Battery_Charger_Fault(0x4A, "电池:充电器故障"), Battery_Load_Fault(0x4B, "电池:负载故障"), Battery_High_Voltage_Protection(0x50, "电池:过压保护"), Battery_Low_Voltage_Protection(0x51,
				"电池:欠压保护"), Battery_High_Temperature_Protection(0x52, "电池:温度过高保护"), Battery_Low_Temperature_Protection(0x53, "电池:温度过低保护"), Battery_Current_Protection(0x54, "电池:电流保护");

		private int index;
		private String info;

		private ErrorCode(int index, String info) {
			this.index = index;
			this.info = info;
		}
	}

	/**
	 * Results follow enum declaration order, not bit order. bitOn reads up to byte 10 for 0x54, so
	 * the bitmap must be at least 11 bytes long; a null array gives an empty list.
	 */
	public static List<ErrorCode> parseErrorCode(byte[] bytes) {
		List<ErrorCode> list = new ArrayList<ErrorCode>();
		if (bytes != null) {
			ErrorCode[] enumConstants = ErrorCode.class.getEnumConstants();
			for (ErrorCode e : enumConstants) {
				if (bitOn(bytes, e.index)) {
					list.add(e);
				}
			}
			//remove Watch_Abnormal_Shutdown or Watch_LIN_Checksum_Fail
			Iterator<ErrorCode> it = list.iterator();
			while(it.hasNext()){
				ErrorCode e = it.next();
				if(e.equals(ErrorCode.Watch_Abnormal_Shutdown) || e.equals(ErrorCode.Watch_LIN_Checksum_Fail)){
					it.remove();
				}
			}
		}
		return list;
	}

	/**
	 * Removes itself so a direct call also cancels the timeout. The callback is captured before
	 * the field is cleared, because the posted fail runs later on the handler thread.
	 */
	private Runnable errorCodeQueryFail = new Runnable() {

		@Override
		public void run() {
			handler.removeCallbacks(errorCodeQueryFail);
			final QueryCallback callback = queryErrorCodeCallback;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.fail();
					}
				});
			}
			queryErrorCodeCallback = null;
		}
	};

	/**
	 * Same sequence as errorCodeQueryFail, applied to the status query.
	 */
	private Runnable statusQueryFail = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(statusQueryFail);
			final QueryCallback callback = queryStatusCallback;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.fail();
					}
				});
			}
			queryStatusCallback = null;
		}
	};

	/**
	 * Splits the bit index into a byte and a bit within it: 0x24 (36) checks byte 4 with mask 16,
	 * which is 2 to the 4th.
	 */
	private static boolean bitOn(byte[] errors, int index) {
		int byteIndex = index / 8;
		int bitIndex = index % 8;
		byte b = errors[byteIndex];
		int bitValue = (int) Math.pow(2, bitIndex);
		return (b & bitValue) == bitValue;
	}
}
