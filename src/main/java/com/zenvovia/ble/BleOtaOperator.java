/*
 * Drives a firmware update over a BleLink by writing command frames that begin with 0x81 0x81 and
 * a subcommand byte. handlePacket, fed incoming packets by its caller, routes replies that begin
 * 0x81 0x81 0x80. checkVersion writes a version query (0x06) whose answer arrives through success
 * or fail runnables posted on one Handler. requestOta reads and MD5-checks the file and announces
 * its size (0x07); the byte offsets in the device's 0x07 and 0x08 replies drive transferFile, and
 * transferDone sends the MD5 (0x09) once the confirmer agrees. Each request arms a 5-second
 * Handler timeout, and a non-null mCustomListener marks an update as running.
 */
package com.zenvovia.ble;

import android.os.Handler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class BleOtaOperator {

	private BleLink link;
	private Handler mHandler;
	/**
	 * Payload of the latest 0x06 reply, set in handlePacket and cleared by either query callback
	 * after delivery.
	 */
	private byte[] versionData;
	/**
	 * Non-null while a version query is pending; checkVersion refuses a second query until a
	 * callback clears it.
	 */
	private IQueryListener mQueryListener;
	/**
	 * Whole update file read in requestOta; device offsets index into it, and it is set to null
	 * when the device reports a failure.
	 */
	byte[] otaFileData;
	/**
	 * Caller's listener for the running update; mListener forwards to it and its done clears it,
	 * which lets the next requestOta start.
	 */
	private IOtaListener mCustomListener;
	/**
	 * True selects chunked sending of at most UPLOAD_PARY_LENGTH bytes per 0x08 frame, each chunk
	 * waiting for a device reply; false sends the rest of the file in one frame.
	 */
	private boolean uploadPartly;
	/**
	 * Fail code reported by mOtaTimeoutCallback, set to match whichever reply is being waited for.
	 */
	private OTAFailCode otaTimeoutCode;
	private Logger log = Logger.getLogger(BleOtaOperator.class);
	/**
	 * Optional hook asked before each device-requested continuation; when null, the transfer
	 * simply continues.
	 */
	private IOTAUploadContinueChecker uploadContinueChecker ;
	/**
	 * Asked before the final 0x09 frame is sent; transferDone calls it directly, so it must be
	 * non-null by the time the last byte is acknowledged.
	 */
	private IOTAConfirmer otaConfirmer;
	private String TAG = "";
	
	/**
	 * Chunk size in bytes for partly uploads; e.g. a 2,500-byte file goes out as 1000, 1000 and
	 * 500 bytes, each chunk starting at the offset the device returned.
	 */
	private final int UPLOAD_PARY_LENGTH = 1000;

	/**
	 * new Handler() binds to the constructing thread's Looper, so all timeouts and query callbacks
	 * run on that thread, which must have a Looper.
	 */
	public BleOtaOperator(BleLink link) {
		this.link = link;
		mHandler = new Handler();
	}

	/**
	 * Writes the 0x06 query and arms a 5-second fail timeout; a reply handled by handlePacket
	 * posts the success callback, which removes that timeout, and a failed write reports fail at
	 * once. While a query is pending, a new caller gets fail immediately and the pending query is
	 * kept.
	 */
	public void checkVersion(final IQueryListener queryListener) {
		if(mQueryListener!=null){
			log.error("已经有checkVersion正在执行了");
			if(queryListener!=null){
				queryListener.fail();
			}
			return ;
		}
		this.mQueryListener=queryListener;
		byte[] data = new byte[] { (byte) 0x81, (byte) 0x81, 0x06 };
		link.write(data, new BleLink.IWriteResponse() {
			@Override
			public void response(boolean success) {
				if (!success) {
					mQueryFailCallback.run();
				}
			}
			
			@Override
			public void progress(int cur, int total) {}
		});
		log.info(""+Utils.toHexString(data));

		mHandler.postDelayed(mQueryFailCallback, 5000);
	}

	/**
	 * Ends a query as failed: removes the pending timeout so it cannot fire a second time,
	 * notifies the listener and clears state so checkVersion can run again.
	 */
	private Runnable mQueryFailCallback = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(mQueryFailCallback);
			if(mQueryListener!=null){
				mQueryListener.fail();
			}
			versionData = null;
			mQueryListener=null;
		}
	};
	/**
	 * Delivers versionData to the pending listener, then clears the same state as the fail path.
	 */
	private Runnable mQuerySuccessCallback = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(mQueryFailCallback);
			if(mQueryListener!=null){
				log.info("当前固件版本:"+Utils.toHexString(versionData));
				mQueryListener.gotVersionInfo(versionData);	
			}
			versionData = null;
			mQueryListener=null;			
		}
	};

	/**
	 * Reads four groups in the order of OTAVersion's constructor, each giving hardware, software
	 * and EEPROM as unsigned 0-255 values. A 16-byte payload uses 4-byte groups with the fourth
	 * byte skipped, so bytes 4-6 hold the second group instead of 3-5. Any other length uses
	 * 3-byte groups and needs at least 12 bytes.
	 */
	public static OTAVersion parseVersion(byte[] versionData) {
		// os1-os3:系统OS版本 , bms4-bms6:BMS版本 ... mcu10-mcu12:MCU版本
		int groupLength=3;
		if(versionData.length==16){
			groupLength=4;
		}
		
		int offset = 0;
		int os1 = versionData[offset + 0] & 0xff;
		int os2 = versionData[offset + 1] & 0xff;
		int os3 = versionData[offset + 2] & 0xff;
		offset += groupLength;
		
		int bms4 = versionData[offset + 0] & 0xff;
		int bms5 = versionData[offset + 1] & 0xff;
		int bms6 = versionData[offset + 2] & 0xff;
		offset += groupLength;
		
		int mc7 = versionData[offset + 0] & 0xff;
		int mc8 = versionData[offset + 1] & 0xff;
		int mc9 = versionData[offset + 2] & 0xff;
		offset += groupLength;
		
		int mcu10 = versionData[offset + 0] & 0xff;
		int mcu11 = versionData[offset + 1] & 0xff;
		int mcu12 = versionData[offset + 2] & 0xff;

		return new OTAVersion(os1, os2, os3, bms4, bms5, bms6, mc7,
				mc8, mc9, mcu10, mcu11, mcu12);
	}

	/**
	 * 若处理了返回true,否则false
	 * 
	 * @param packet
	 * @return
	 */
	public boolean handlePacket(final byte[] packet) {
			// Anything shorter than 5 bytes cannot hold the header, result type and subcommand, so
			// it is left unhandled.
			if (packet == null || packet.length < 5) {
				return false;
			}
			// Only replies starting 0x81 0x81 0x80 are handled here; byte 3 is a result type where
			// 0x01 is the success path, and byte 4 is the subcommand being answered.
			if ((packet[1] & 0xff) == 0x81 && (packet[0] & 0xff) == 0x81 && packet[2] == (byte) 0x80) {
				byte type = packet[3];
				byte subcmd = packet[4];
				if(type ==0x01){
					if (subcmd == 0x06) {
						// Fewer than 12 payload bytes cannot fill parseVersion's four groups, so
						// such a reply takes the fail path; posting instead of calling runs the
						// listener on the Handler's thread.
						versionData = Arrays.copyOfRange(packet, 5, packet.length);
						mHandler.post(versionData.length >= 12 ? mQuerySuccessCallback : mQueryFailCallback);
						return true;
					} else if (subcmd == 0x07 && packet.length >= 9) {// 07开始传输文件
						// The device answered the 0x07 announcement, so its timeout is dropped;
						// the unsigned value read at byte 5 is the offset the transfer resumes
						// from, 0 for a fresh start.
						mOtaCancelTimeoutCallback.run();						
						long transferedBytes = Utils.unsignedIntToLong(packet, 5);
						mListener.startTransfer();
						transferFile(transferedBytes);
						return true;
					} else if (subcmd == 0x08 && packet.length >= 9) {// 08由硬件通别要求继续传输文件
						mOtaCancelTimeoutCallback.run();	
						// Each chunk acknowledgement carries how far the device has received; with
						// a checker, the caller may stop the update here, which ends it as
						// FileTransferStoped.
						final long transferedBytes = Utils.unsignedIntToLong(packet, 5);
						if(uploadContinueChecker!=null){
							uploadContinueChecker.continueCheck(new Runnable() {								
								@Override
								public void run() {
									transferFile(transferedBytes);									
								}
							},new Runnable() {								
								@Override
								public void run() {
									mListener.transferDone(false);
									mListener.done(false,OTAFailCode.FileTransferStoped);
								}
							});
						}else{
							transferFile(transferedBytes);		
						}
						return true;
					} else if (subcmd == 0x09) {// 09由硬件通知整个OTA完成
						log.info("");
						// done clears mCustomListener, so a new update can start after the device
						// reports success.
						mListener.done(true,null);
						return true;
					}
				}else{ //非0x01的type基本是OTA失败
					// Any other result type is a failure: byte 5 holds a reason code mapped per
					// subcommand, and a missing byte counts as 0, which maps to UnKnown.
					otaFileData = null;
					log.error(subcmd+",result="+type+""+ Utils.toHexString(Arrays.copyOfRange(packet, 5, packet.length)));
					OTAFailCode code = null;
					if(subcmd==0x09){	
						int data = packet.length > 5 ? packet[5]&0xff : 0;
						switch (data) {
						case 0x01:
							code=OTAFailCode.UserDenied;
							break;
						case 0x02:
							code = OTAFailCode.FileDamage;
							break;
						case 0x03:
							code=OTAFailCode.OTAFail;
							break;
						default:
							code=OTAFailCode.UnKnown;
							break;
						}
						mListener.done(false,code);							
					}else if (subcmd == 0x08) {// 08由硬件通别要求继续传输文件
						int data = packet.length > 5 ? packet[5]&0xff : 0;
						switch (data) {
						case 0x01://文件传输错误
							code=OTAFailCode.FileTransferFail;
							break;
						case 0x02://行车忙
							code=OTAFailCode.Riding;
							break;
						case 0x03://空间不足
							code=OTAFailCode.NoEnoughSpace;
							break;
						default:
							code=OTAFailCode.UnKnown;
							break;
						}
						mListener.done(false,code);		
					}else if (subcmd == 0x07) {// 07开始传输文件
						int data = packet.length > 5 ? packet[5]&0xff : 0;
						switch (data) {
						case 0x01://空间不足
							code=OTAFailCode.NoEnoughSpace;
							break;
						case 0x02://行车忙
							code=OTAFailCode.Riding;
							break;
						default:
							code=OTAFailCode.UnKnown;
							break;
						}
						mListener.done(false,code);	
					}else if(subcmd==0x06){
						// A failed version query goes through the same fail path as a query
						// timeout.
						mHandler.post(mQueryFailCallback);
					}					
					// Failure replies for other subcommands are still consumed, without any
					// listener call.
					return true;
				}
			}
			
		// Reached for foreign packets, for success-type packets with an unmatched subcommand, and
		// for 0x07 or 0x08 replies shorter than 9 bytes.
		return false;
	}

	/**
	 * Relay that lets every code path report without null checks; done forwards once and then
	 * drops the caller's listener, so later events of that update are ignored.
	 */
	private final IOtaListener mListener = new IOtaListener() {

		@Override
		public void transferDone(boolean success) {
			if(mCustomListener!=null){
				mCustomListener.transferDone(success);
			}			
		}

		@Override
		public void startTransfer() {
			if(mCustomListener!=null){
				mCustomListener.startTransfer();
			}				
		}

		@Override
		public void done(boolean success, OTAFailCode code) {
			if(mCustomListener!=null){
				mCustomListener.done(success, code);
				mCustomListener=null;
			}	
		}

		@Override
		public void transferProgress(int sent, int total) {
			if(mCustomListener!=null){
				mCustomListener.transferProgress(sent, total);
			}	
		}
	};
	
	/**
	 * Version set produced by parseVersion: hardware, software and EEPROM values for each of four
	 * units.
	 */
	public static class OTAVersion {
		int watchHardware;
		int watchSofeware;
		int watchEeprom;
		
		int bmsHardware; //车电
		int bmsSofeware;
		int bmsEeprom;
		
		int mcHardware; //电机
		int mcSoftware;
		int mcEeprom;
		
		int mcuHardware;
		int mcuSoftware;
		int mcuEeprom;
		
		
		public OTAVersion(int watchHardware, int watchSofeware,
				int watchEeprom, int bmsHardware, int bmsSofeware,
				int bmsEeprom, int mcHardware, int mcSoftware, int mcEeprom,
				int mcuHardware, int mcuSoftware, int mcuEeprom) {
			super();
			this.watchHardware = watchHardware;
			this.watchSofeware = watchSofeware;
			this.watchEeprom = watchEeprom;
			this.bmsHardware = bmsHardware;
			this.bmsSofeware = bmsSofeware;
			this.bmsEeprom = bmsEeprom;
			this.mcHardware = mcHardware;
			this.mcSoftware = mcSoftware;
			this.mcEeprom = mcEeprom;
			this.mcuHardware = mcuHardware;
			this.mcuSoftware = mcuSoftware;
			this.mcuEeprom = mcuEeprom;
		}
		public int getWatchHardware() {
			return watchHardware;
		}
		public int getWatchSofeware() {
			return watchSofeware;
		}
		public int getWatchEeprom() {
			return watchEeprom;
		}
		
		
		public int getBmsHardware() {
			return bmsHardware;
		}
		public int getBmsSofeware() {
			return bmsSofeware;
		}
		public int getBmsEeprom() {
			return bmsEeprom;
		}
		public int getMcHardware() {
			return mcHardware;
		}
		public int getMcSoftware() {
			return mcSoftware;
		}
		public int getMcEeprom() {
			return mcEeprom;
		}
		public int getMcuHardware() {
			return mcuHardware;
		}
		public int getMcuSoftware() {
			return mcuSoftware;
		}
		public int getMcuEeprom() {
			return mcuEeprom;
		}
		
		/**
		 * getSoftware and getEeprom map Watch to the watch group, Battery to bms, Motor to mc and
		 * MCU to mcu.
		 */
		public int getSoftware(OtaType type) {
			switch (type) {
			case Watch:
				return watchSofeware;
			case Battery:
				return bmsSofeware;
			case Motor:
				return mcSoftware;
			case MCU:
				return mcuSoftware;
			default:
				return 0;
			}
		}
		public int getEeprom(OtaType type) {
			switch (type) {
			case Watch:
				return watchEeprom;
			case Battery:
				return bmsEeprom;
			case Motor:
				return mcEeprom;
			case MCU:
				return mcuEeprom;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Fires when no reply came within 5 seconds of a 0x07 announcement or a 0x08 chunk, and ends
	 * the update with otaTimeoutCode.
	 */
	private Runnable mOtaTimeoutCallback = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(mOtaTimeoutCallback);
			if(mListener!=null){
				mListener.done(false,otaTimeoutCode);	
			}
		}
	};

	/**
	 * Run on each 0x07 or 0x08 reply so the pending timeout cannot fire after the device has
	 * answered.
	 */
	private Runnable mOtaCancelTimeoutCallback = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(mOtaTimeoutCallback);
		}
	};
	
	
	/**
	 * 升级请求
	 * @param otaFilename
	 * @param md5
	 * @param identity
	 * @param transferListener
	 */
	public void requestOta(OtaType otaType, final String otaFilename, String md5, byte[] identity, final IOtaListener transferListener,IOTAUploadContinueChecker checker,IOTAConfirmer otaConfirmer) {
		// The checker is stored before the busy check in requestOta below, so it is replaced even
		// when that check rejects the call; this entry point always uses partly mode.
		uploadContinueChecker = checker;
		requestOta(true, otaType, otaFilename, md5, identity, transferListener,otaConfirmer);
	}
	
	/**
	 * Rejects the call with AlreadyRunning while mCustomListener is set. Otherwise it reads the
	 * file and compares the lower-cased hex of its MD5 with md5, which must therefore be lower
	 * case, before writing the 0x07 announcement.
	 */
	private void requestOta(boolean uploadPartly, OtaType otaType, final String otaFilename, String md5, byte[] identity, final IOtaListener transferListener,IOTAConfirmer otaConfirmer) {
		if(mCustomListener!=null){
			log.error("当前已经有OTA在进行中了");
			if(transferListener!=null){
				transferListener.done(false, OTAFailCode.AlreadyRunning);
			}
			return ;
		}
		this.otaConfirmer=otaConfirmer;
		mCustomListener = transferListener;
		this.uploadPartly = uploadPartly;
		
		try {
			this.otaFileData = Utils.readFileAsByteArray(otaFilename);
			byte[] dataMd5 = Utils.md5(otaFileData,true);
			String otaMd5 = Utils.toHexString(dataMd5);
			if(!otaMd5.toLowerCase().equals(md5)){
				log.error("");
				// mListener.done clears mCustomListener, so a failed check leaves the operator
				// ready for another request.
				mListener.done(false, OTAFailCode.FileDamage);
				return ;
			}		
		} catch (IOException e) {
			log.error("读取OTA文件失败",e);
			mListener.done(false, OTAFailCode.FileReadFail);
			return ;//文件读取失败
		}

		byte type = (byte) (otaType==OtaType.Watch?0x01:otaType==OtaType.Battery?0x02:otaType==OtaType.Motor?0x03:0x04);
		long fileByteCount = otaFileData.length;
		// The size is encoded little-endian and only its low four bytes are sent; e.g. 70,000
		// bytes (0x11170) goes out as 70 11 01 00.
		byte[] countBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(fileByteCount).array();
		// identity must hold at least three bytes; they follow the unit code, which is 1 to 4 for
		// Watch, Battery, Motor and anything else.
		byte[] data = new byte[] { (byte) 0x81, (byte) 0x81, 0x07, type, identity[0], identity[1], identity[2],
				countBytes[0], countBytes[1], countBytes[2], countBytes[3] };

		link.write(data, null);
		log.info(""+Utils.toHexString(data));

		// If the device does not answer within 5 seconds, the update ends as Timeout07.
		otaTimeoutCode = OTAFailCode.Timeout07;
		mHandler.postDelayed(mOtaTimeoutCallback, 5000);
	}
		
	
	/**
	 * Sends the file from the offset the device gave, and moves on to transferDone once the offset
	 * reaches the end. In partly mode it sends one chunk of at most 1000 bytes after 0x08 and
	 * waits for the next 0x08 reply under a Timeout08 timer, reporting the offset as progress;
	 * e.g. offset 2000 of 2500 sends the last 500 bytes. Otherwise it sends everything left after
	 * two header bytes, takes progress from the link and finishes when the write succeeds.
	 */
	private void transferFile(long transferedBytes) {
		if(uploadPartly){
			mListener.transferProgress((int) transferedBytes, otaFileData.length);
		}
		
		if(transferedBytes>= otaFileData.length){
			transferDone();
			return;
		}
		
		byte[] leftData = null;
		// Offset 0 reuses the array without copying; leftData is only read.
		if(transferedBytes==0){
			leftData = otaFileData;
		}else{
			leftData = Arrays.copyOfRange(otaFileData, (int)transferedBytes, otaFileData.length);
		}	
		
		byte[] data;
		if(uploadPartly){
			//分段长度UPLOAD_PARY_LENGTH，数据长度
			if(leftData.length>=UPLOAD_PARY_LENGTH){
				leftData = Arrays.copyOfRange(leftData, 0, UPLOAD_PARY_LENGTH);
			}
			data = new byte[leftData.length+3];
			byte[] template = new byte[] { (byte) 0x81, (byte) 0x81, 0x08 };
			System.arraycopy(template, 0, data, 0, 3);
			System.arraycopy(leftData, 0, data, 3, leftData.length);	
		}else{
			data = new byte[leftData.length+2];
			byte[] template = new byte[] { (byte) 0x81, (byte) 0x81 };
			System.arraycopy(template, 0, data, 0, 2);
			System.arraycopy(leftData, 0, data, 2, leftData.length);
		}
		
		link.write(data,new BleLink.IWriteResponse() {			
			@Override
			public void response(boolean success) {
				if(success){
					// In partly mode a successful write does nothing more, because the next step
					// waits for the device's 0x08 reply.
					if(!uploadPartly){
						transferDone();
					}
				}else{
					// A failed write ends the update; done then drops the listener, so later
					// replies reach no one.
					mListener.transferDone(false);
					mListener.done(false, OTAFailCode.FileTransferFail);
				}
			}
			
			@Override
			public void progress(int doneBytes, int totalBytes) {
				if(!uploadPartly){
					//整包发送就实时检查工作状态
					mListener.transferProgress(doneBytes, totalBytes);
				}	
			}
		});
		log.info("传输OTA文件(总共"+otaFileData.length+""+transferedBytes+""+leftData.length+"");
		
		if(uploadPartly){
			otaTimeoutCode = OTAFailCode.Timeout08;
			mHandler.postDelayed(mOtaTimeoutCallback, 5000);
		}
	}

	/**
	 * Lets the confirmer decide whether to finish. On confirm it writes 0x09 followed by the
	 * file's MD5 digest and reports transferDone with the write result, ending the update as
	 * CommandSendFail if the write fails; final success arrives later as a 0x09 reply in
	 * handlePacket. On cancel the update ends as OTACanceled.
	 */
	private void transferDone() {
		otaConfirmer.confirm(new Runnable() {
			@Override
			public void run() {
				byte[] dataMd5 = Utils.md5(otaFileData,true);
				byte[] template = new byte[] { (byte) 0x81, (byte) 0x81, 0x09 };
				byte[] data = new byte[dataMd5.length+3];
				System.arraycopy(template, 0, data, 0, 3);
				System.arraycopy(dataMd5, 0, data, 3, dataMd5.length);
				
				link.write(data,new BleLink.IWriteResponse() {					
					@Override
					public void response(boolean success) {
						mListener.transferDone(success);
						if(!success){
							mListener.done(false, OTAFailCode.CommandSendFail);
						}
					}
					@Override
					public void progress(int doneBytes, int totalBytes) {}
				});
				
				
				
				log.info("传送确认请求和MD5:"+Utils.toHexString(data));		
			}
		}, new Runnable() {
			@Override
			public void run() {
				mListener.done(false, OTAFailCode.OTACanceled);
			}
		});
	}
	
	/**
	 * Implementations run confirmed to send the final MD5 frame or canceled to end the update;
	 * running neither leaves the update pending with no timeout armed.
	 */
	public interface IOTAConfirmer{
		void confirm(Runnable confirmed,Runnable canceled);
	}
	
	/**
	 * continueRunner sends the next chunk from the device's offset; cancelRunner ends the update
	 * as FileTransferStoped.
	 */
	public interface IOTAUploadContinueChecker{
		void continueCheck(Runnable continueRunner,Runnable cancelRunner);
	}
	
	public interface IOtaListener {
		void startTransfer();
		
		/**
		 * 传输进度
		 * @param sent 已经传输数据
		 * @param total 总共数据
		 */
		void transferProgress(int sent,int total);
		
		
		/**
		 * 数据传输是否成功
		 * 
		 * @param success
		 */
		void transferDone(boolean success);
		
		/**
		 * OTA是否成功
		 * 
		 * @param success
		 * @param failCode
		 */
		void done(boolean success, OTAFailCode failCode);
	}
	

	public interface IQueryListener {
		void gotVersionInfo(byte[] versionData);
		void fail();
	}
	
	/**
	 * Converts the raw payload with parseVersion, so subclasses only implement gotVersion.
	 */
	public static abstract class AbstractQueryListener implements IQueryListener{
		
		@Override
		public void gotVersionInfo(byte[] versionData) {
			OTAVersion version = parseVersion(versionData);
			gotVersion(version);
		}
		

		protected abstract void gotVersion(OTAVersion version);
	}
	
	public enum OTAFailCode{
		UserDenied,//用户拒绝
		FileDamage, //文件损坏
		FileReadFail, //文件读取错误
		OTAFail,//OTA失败
		NoEnoughSpace,//空间不足
		FileTransferFail,//文件传输失败
		FileTransferStoped,//传输终止
		CommandSendFail,//发送指令失败
		Riding, //行车忙
		OTACanceled, //取消OTA
		/**
		 * Timeout07 and Timeout08 are reported by the timeout for the 0x07 and 0x08 waits;
		 * AlreadyRunning comes from a second requestOta.
		 */
		Timeout07,Timeout08,Timeout09,UnKnown,AlreadyRunning
	}
	
	public enum OtaType{
		Watch,Battery,Motor,MCU	
	}
}
