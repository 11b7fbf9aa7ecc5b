/*
 * Drives three trip-file requests to the vehicle over a BleLink: listing the files, downloading
 * one, and deleting one. It turns the replies fed to handlePacket into callbacks posted on the
 * main thread. Each request writes a short command, stores its callback in a field that also marks
 * that kind of request as busy, and posts a timeout Runnable on a main-looper Handler. A reply
 * cancels the timeout and ends the request through the same success or fail Runnables the timeout
 * uses, and these clear the callback field so a new request of that kind can start. While a
 * download is streaming, every incoming packet is taken as file data, so the caller must send all
 * packets through handlePacket.
 */
package com.zenvovia.ble;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 车上离线行程文件(Trip File)的查询,下载和删除.
 * 查询 71 81 13 -> 71 81 80 01 13 个数(1) {文件id(2) 长度(4)}...
 * 下载 71 81 14 id(2) -> 71 81 80 01 14 id(2) 长度(4),然后是数据包,第一个数据包带2字节头;失败时第6字节01为骑行中
 * 删除 71 81 15 id(2) -> 71 81 80 01 15 id(2)
 * 数据是19字节一条的行程记录,见StageBiz.saveRecordsFromHistoryData
 */
public class BleSyncOperator {
	private BleLink link;
	private Logger log = Logger.getLogger(BleSyncOperator.class);
	private QueryCallback queryCallback;
	private DownloadCallback downloadCallback;
	private DeleteCallback deleteCallback;
	private Handler handler;
	/**
	 * Length announced by the 0x14 reply, clamped to Integer.MAX_VALUE; the download ends when
	 * dataBuffer's position reaches exactly this value.
	 */
	private int fileBytes;
	/**
	 * Allocated to fileBytes when the download reply arrives and set back to null when the
	 * download ends either way.
	 */
	private ByteBuffer dataBuffer;
	/**
	 * True from a non-empty download reply until success or failure; while true, handlePacket
	 * takes every packet as data without checking any header.
	 */
	private boolean downloading;

	public BleSyncOperator(BleLink link) {
		this.link = link;
		// Timeouts and user callbacks all run on the main looper, whichever thread calls the
		// public methods or handlePacket.
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * One entry of the query reply: the 16-bit id and the byte size, clamped to int.
	 */
	public static class File {
		public int fileId;
		public int size;

		public File(int fileId, int size) {
			this.fileId = fileId;
			this.size = size;
		}

		@Override
		public String toString() {
			return "File(" + fileId + "," + size + "字节)";
		}
	}

	public static interface QueryCallback {
		public void trips(List<File> files);

		public void fail();
	}

	public static interface DownloadCallback {
		public void progress(int downloaded, int total);

		public void done(byte[] data);

		public void fail();
	}

	public static interface DeleteCallback {
		public void success();

		public void fail();
	}

	public void query(QueryCallback queryCallback) {
		// A null callback, or a call while queryCallback is still set, is only logged; the caller
		// gets no callback at all.
		if (queryCallback == null) {
			log.error("query的callback不能为null");
		} else if (this.queryCallback != null) {
			log.error("当前已经有query动作正在进行");
		} else {
			this.queryCallback = queryCallback;
			byte[] bytes = new byte[] { (byte) 0x71, (byte) 0x81, (byte) 0x13 };
			link.write(bytes, null);
			// The timeout ends the query through queryFailCallback unless a 0x13 reply removes it
			// first.
			handler.postDelayed(queryFailCallback, 5000);// 5秒后请求超时
			log.info("请求查询Trip File:" + Utils.toHexString(bytes));
		}
	}

	public void download(File file, DownloadCallback downloadCallback) {
		if (downloadCallback == null) {
			log.error("download的callback不能为null");
		} else if (this.downloadCallback != null) {
			log.error("当前已经有download动作正在进行");
		} else {
			this.downloadCallback = downloadCallback;
			// The id goes out little-endian, so id 0x0102 is sent as 14 02 01.
			byte[] bytes = new byte[] { (byte) 0x71, (byte) 0x81, (byte) 0x14, (byte) (file.fileId & 0xff), (byte) (file.fileId >> 8 & 0xff) };
			link.write(bytes, null);
			// This timeout only covers the wait for the 0x14 reply; a successful reply swaps it
			// for one scaled to the file size.
			handler.postDelayed(downloadFailCallback, 5000);// 5秒后请求超时
			log.info("请求下载Trip File:" + file + ":" + Utils.toHexString(bytes));
		}
	}

	public void delete(File file, DeleteCallback deleteCallback) {
		if (deleteCallback == null) {
			log.error("delete的callback不能为null");
		} else if (this.deleteCallback != null) {
			log.error("当前已经有delete动作正在进行");
		} else {
			this.deleteCallback = deleteCallback;
			byte[] bytes = new byte[] { (byte) 0x71, (byte) 0x81, (byte) 0x15, (byte) (file.fileId & 0xff), (byte) (file.fileId >> 8 & 0xff) };
			link.write(bytes, null);
			handler.postDelayed(deleteFailCallback, 20000);// 20秒后请求超时
			log.info("请求删除Trip File:" + file + ":" + Utils.toHexString(bytes));
		}
	}

	/**
	 * Used both by the timeout and by an error reply; removing itself first stops a pending
	 * timeout from firing a second time after a reply has already ended the query.
	 */
	private final Runnable queryFailCallback = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(queryFailCallback);
			// The field is copied to a final local before being cleared, because the user callback
			// only runs later in the posted Runnable.
			final QueryCallback callback = queryCallback;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.fail();
					}
				});
			}
			queryCallback = null;
		}
	};

	/**
	 * Also drops the download state, so later packets are parsed as replies again instead of being
	 * appended as data.
	 */
	private final Runnable downloadFailCallback = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(downloadFailCallback);
			downloading = false;
			dataBuffer = null;
			final DownloadCallback callback = downloadCallback;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.fail();
					}
				});
			}
			downloadCallback = null;
		}
	};

	/**
	 * Runs when the buffer fills or directly for a zero-length file, which then yields an empty
	 * array.
	 */
	private final Runnable downloadSuccessCallback = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(downloadFailCallback);
			downloading = false;
			final DownloadCallback callback = downloadCallback;
			if (callback != null) {
				// The buffer was allocated at exactly fileBytes and is only complete when full, so
				// the whole backing array is the file.
				final byte[] data = dataBuffer.array();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.done(data);
					}
				});
			}
			dataBuffer = null;
			downloadCallback = null;
		}
	};

	private final Runnable deleteFailCallback = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(deleteFailCallback);
			final DeleteCallback callback = deleteCallback;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.fail();
					}
				});
			}
			deleteCallback = null;
		}
	};

	/**
	 * Cancels the pending delete timeout, so the caller gets success and never fail.
	 */
	private final Runnable deleteSuccessCallback = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(deleteFailCallback);
			final DeleteCallback callback = deleteCallback;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.success();
					}
				});
			}
			deleteCallback = null;
		}
	};

	/**
	 * Returns true when this class consumed the packet and false when it belongs to another
	 * handler.
	 */
	public boolean handlePacket(byte[] bytes) {
		if (downloading) {
			// 处理下载的数据,第一个包去掉2字节头
			if (dataBuffer.position() == 0) {
				bytes = Arrays.copyOfRange(bytes, 2, bytes.length);
			}
			// Bytes past the announced length are dropped so that put cannot overflow; with 5
			// bytes remaining, a 20-byte packet keeps only its first 5.
			if (bytes.length > dataBuffer.remaining()) {
				log.warn("此数据包超出了预期的长度,将被截取,最多还需要" + dataBuffer.remaining() + "字节,此数据包包含" + bytes.length + "字节");
				bytes = Arrays.copyOfRange(bytes, 0, dataBuffer.remaining());
			}
			dataBuffer.put(bytes);
			final int progress = dataBuffer.position();
			final DownloadCallback callback = downloadCallback;
			if (callback != null) {
				final int total = fileBytes;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.progress(progress, total);
					}
				});
			}
			log.debug("已接收Trip File数据:" + dataBuffer.position() + "字节");
			// Completion is detected only by an exact fill; the timeout covers a file that never
			// fills.
			if (dataBuffer.position() == fileBytes) {
				downloadSuccessCallback.run();
			}
			return true;
		}
		// Replies start 71 81 80, byte 3 is the status with 01 meaning success, and byte 4 echoes
		// the command.
		if (bytes.length < 5 || bytes[1] != (byte) 0x81 || bytes[0] != (byte) 0x71 || bytes[2] != (byte) 0x80) {// 必须的头标识
			return false;
		}
		if (bytes[4] == (byte) 0x13) {// 查询的响应
			// A failed status, or a reply too short to hold the count byte, fails the pending
			// query.
			if (bytes[3] != (byte) 0x01 || bytes.length < 6) {
				log.error("查询Trip File失败:" + Utils.toHexString(bytes));
				queryFailCallback.run();
				return true;
			}
			handler.removeCallbacks(queryFailCallback);
			final QueryCallback callback = queryCallback;
			// Cleared before the callback is posted, so the callback itself may start a new query.
			queryCallback = null;
			if (callback != null) {
				int count = bytes[5] & 0xff;
				final List<File> files = new ArrayList<File>(count);
				// Entries are 6 bytes each from offset 6: a 2-byte id and a 4-byte size, both
				// little-endian. The loop also stops at the end of the packet, so a count of 2 in
				// a 15-byte reply yields one file, because the second would need bytes 12 to 17.
				for (int i = 0, position = 6; i < count && position + 6 <= bytes.length; i++, position += 6) {
					int fileId = Utils.unsignedShortToInt(bytes, position);
					long size = Utils.unsignedIntToLong(bytes, position + 2);
					files.add(new File(fileId, (int) Math.min(size, Integer.MAX_VALUE)));
				}
				log.info("13响应:" + Utils.toHexString(bytes) + ":Trip File:" + files);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.trips(files);
					}
				});
			}
			return true;
		} else if (bytes[4] == (byte) 0x14) {// 下载的响应
			// A download reply with no download pending is still consumed, so it does not reach
			// other handlers.
			if (downloadCallback == null) {
				return true;
			}
			// Success needs status 01 and at least 11 bytes, because the length is read from
			// offsets 7 to 10, after the echoed id at 5 and 6.
			if (bytes[3] == (byte) 0x01 && bytes.length >= 11) {
				handler.removeCallbacks(downloadFailCallback);
				fileBytes = (int) Math.min(Utils.unsignedIntToLong(bytes, 7), Integer.MAX_VALUE);
				log.info("14响应:" + Utils.toHexString(bytes) + ":Trip File长度:" + fileBytes);
				dataBuffer = ByteBuffer.allocate(fileBytes);
				if (fileBytes > 0) {
					downloading = true;
					// The data timeout is one second per full KiB plus ten, so a 5000-byte file
					// gets (4 + 10) = 14 seconds.
					handler.postDelayed(downloadFailCallback, (fileBytes / 1024 + 10) * 1000);
					final DownloadCallback callback = downloadCallback;
					final int total = fileBytes;
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.progress(0, total);
						}
					});
				} else {
					// An empty file finishes at once, without any data packets or a progress call.
					downloadSuccessCallback.run();
				}
			} else {
				log.error("下载Trip File失败" + (bytes.length > 5 && bytes[5] == (byte) 0x01 ? "(骑行中)" : "") + ":" + Utils.toHexString(bytes));
				downloadFailCallback.run();
			}
			return true;
		} else if (bytes[4] == (byte) 0x15) {// 删除的响应
			// The delete reply is only told apart by its status byte; the echoed id is not
			// compared with the requested file.
			if (bytes[3] == (byte) 0x01) {
				deleteSuccessCallback.run();
			} else {
				deleteFailCallback.run();
			}
			return true;
		}
		return false;
	}

}
