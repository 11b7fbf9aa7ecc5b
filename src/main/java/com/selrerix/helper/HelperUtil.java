/*
 * Must run once at startup, before the other helpers are used. It saves the context that
 * DensityUtil, SPUtils and Tool read from sContext. It then rebuilds log4j's root logger with a
 * rolling file and, in debug builds, console output.
 */
package com.selrerix.helper;

import android.app.Application;
import android.content.Context;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import java.io.File;

/**
 * 辅助库的初始化:保存Application的Context(给不带Context参数的工具类用),并配置log4j输出到日志文件.
 */
public class HelperUtil {
	private static final String LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] %c{1} - %m%n";
	private static final String MAX_FILE_SIZE = "1MB";
	private static final int MAX_BACKUP_INDEX = 5;

	/** 应用的Context,initialize之前为null */
	static Context sContext;

	/**
	 * @param app         应用
	 * @param logFilePath 日志文件路径,上级目录不存在时会创建
	 * @param debug       true时记录DEBUG级别并同时输出到控制台
	 */
	public static void initialize(Application app, String logFilePath, boolean debug) {
		sContext = app.getApplicationContext() != null ? app.getApplicationContext() : app;
		configureLog4j(logFilePath, debug);
	}

	private static void configureLog4j(String logFilePath, boolean debug) {
		Logger root = Logger.getRootLogger();
		// Removing the existing appenders first stops a repeated initialize from writing every
		// line twice.
		root.removeAllAppenders();
		root.setLevel(debug ? Level.DEBUG : Level.INFO);
		PatternLayout layout = new PatternLayout(LOG_PATTERN);

		if (debug) {
			root.addAppender(new ConsoleAppender(layout, ConsoleAppender.SYSTEM_OUT));
		}

		if (logFilePath != null) {
			try {
				File parent = new File(logFilePath).getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				// Appends to an existing file. The file rolls over at 1MB and up to five old files
				// are kept.
				RollingFileAppender fileAppender = new RollingFileAppender(layout, logFilePath, true);
				fileAppender.setMaxFileSize(MAX_FILE_SIZE);
				fileAppender.setMaxBackupIndex(MAX_BACKUP_INDEX);
				fileAppender.setEncoding("UTF-8");
				// activateOptions applies the settings above and opens the file, so it must come
				// after them and before the appender is added.
				fileAppender.activateOptions();
				root.addAppender(fileAppender);
			} catch (Exception e) {
				// 没有存储权限等情况下只能不写文件
				android.util.Log.e("HelperUtil", "无法创建日志文件:" + logFilePath, e);
			}
		}
	}
}
