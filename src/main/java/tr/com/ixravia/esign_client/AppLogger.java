/*
 * Writes timestamped log lines to a file and echoes each one to standard output, through static
 * methods that any class can call. The static initializer picks a writable file once: first under
 * APPDATA or the home directory, then under a logs folder in the detected application directory.
 * It then opens an appending, auto-flushing writer. Every public level method goes through the
 * synchronized log, which checks the file size before each line and rotates the file into up to
 * three numbered backups once it reaches MAX_SIZE. The writer and logFile fields are static state
 * shared under the class lock; if no file could be opened, writer stays null and every call does
 * nothing.
 */
package tr.com.ixravia.esign_client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

public class AppLogger {

	private static final String LOG_FILE_NAME = "esign-client.log";
	/**
	 * 1 * 1024 * 1024 = 1,048,576 bytes; the first write after the file reaches this length
	 * triggers rotation.
	 */
	private static final long MAX_SIZE = 1 * 1024 * 1024; // 1 MB
	private static final int MAX_BACKUPS = 3;

	private static PrintWriter writer;
	private static File logFile;
	/**
	 * SimpleDateFormat holds mutable state, so it is only used inside the synchronized log method.
	 */
	private static final SimpleDateFormat TS_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	static {
		// Runs once when the class is first used, so the first logging call already has a file
		// chosen and open.
		initialize();
	}

	private static void initialize() {
		File logDir;
		String appData = System.getenv("APPDATA");
		if (appData != null && !appData.isEmpty()) {
			logDir = new File(appData, "e-imza log");
		} else {
			logDir = new File(System.getProperty("user.home"), "e-imza log");
		}
		logDir.mkdirs();
		File userLog = new File(logDir, LOG_FILE_NAME);
		// ensureWritable also creates the file by appending nothing, so logFile is only set to a
		// path that could be opened for writing.
		if (ensureWritable(userLog)) {
			logFile = userLog;
		}

		// Fallback: uygulama dizininde logs/
		if (logFile == null) {
			File appDir = detectAppDirectory();
			if (appDir != null) {
				File appLog = new File(appDir, "logs/" + LOG_FILE_NAME);
				if (ensureWritable(appLog)) {
					logFile = appLog;
				}
			}
		}

		// If logFile is still null, openWriter returns early and writer stays null, so every later
		// log call returns without printing anything, not even to the console.
		openWriter();

		if (writer != null) {
			info("=== Log başladı ===");
			info("Log dosyası: " + logFile.getAbsolutePath());
			info("Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
			info("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.arch") + " v" + System.getProperty("os.version"));
		}
	}

	/**
	 * Uygulama kurulum dizinini tespit eder.
	 * Öncelik: ProcessHandle üzerinden exe/java yolu
	 */
	private static File detectAppDirectory() {
		// 1. Process command: jpackage exe
		try {
			// The command is the running executable's path, such as a launcher or the java binary,
			// and its folder is taken as the app directory.
			Optional<String> cmd = ProcessHandle.current().info().command();
			if (cmd.isPresent()) {
				File exe = new File(cmd.get());
				if (exe.exists()) {
					return exe.getParentFile();
				}
			}
		} catch (Exception ignored) {
		}

		// 2. JAR konumu: dev ortamı: target/classes → parent
		try {
			// Location of the classes folder or jar this class was loaded from; its parent folder
			// is returned.
			String path = AppLogger.class.getProtectionDomain()
				.getCodeSource().getLocation().getPath();
			File jarDir = new File(path).getParentFile();
			if (jarDir != null && jarDir.exists()) {
				return jarDir;
			}
		} catch (Exception ignored) {
		}

		// 3. Son çare: working dir
		File userDir = new File(System.getProperty("user.dir"));
		if (userDir.exists()) {
			return userDir;
		}

		return null;
	}

	/**
	 * Returns true only if the parent folder can be made and the file then exists and is writable;
	 * any exception gives false.
	 */
	private static boolean ensureWritable(File file) {
		try {
			file.getParentFile().mkdirs();
			if (file.exists()) {
				return file.canWrite();
			}
			// Test write
			try (FileWriter fw = new FileWriter(file, true)) {
				fw.write("");
			}
			return file.canWrite();
		} catch (Exception e) {
			return false;
		}
	}

	private static synchronized void openWriter() {
		closeWriter();
		if (logFile == null) return;
		try {
			// Append mode keeps earlier lines across restarts, and auto-flush on println keeps
			// logFile.length() current for the size check in checkRotation.
			writer = new PrintWriter(new FileWriter(logFile, true), true);
		} catch (IOException e) {
			System.err.println("Log dosyası açılamadı: " + logFile + " — " + e.getMessage());
		}
	}

	private static synchronized void closeWriter() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	private static synchronized void checkRotation() {
		if (logFile == null || !logFile.exists()) return;
		if (logFile.length() < MAX_SIZE) return;

		closeWriter();
		try {
			// .3 → sil, .2 → .3, .1 → .2, log → .1
			for (int i = MAX_BACKUPS; i >= 1; i--) {
				// With MAX_BACKUPS = 3: i=3 deletes .3, i=2 renames .2 to .3, i=1 renames .1 to
				// .2; then the live file becomes .1 and openWriter starts a fresh one.
				File backup = new File(logFile.getParent(), LOG_FILE_NAME + "." + i);
				if (i == MAX_BACKUPS && backup.exists()) {
					backup.delete();
				} else if (i < MAX_BACKUPS) {
					File prev = new File(logFile.getParent(), LOG_FILE_NAME + "." + (i + 1));
					if (backup.exists()) {
						backup.renameTo(prev);
					}
				}
			}
			logFile.renameTo(new File(logFile.getParent(), LOG_FILE_NAME + ".1"));
			logFile = new File(logFile.getParent(), LOG_FILE_NAME);
		} catch (Exception e) {
			// Rotation hatası loglamayı durdurmamalı
			System.err.println("Log rotasyon hatası: " + e.getMessage());
		}
		openWriter();
	}

	private static synchronized void log(String level, String msg) {
		if (writer == null) return;
		// Rotation runs before this line is written, so the file may sit slightly over MAX_SIZE
		// until the next call.
		checkRotation();
		String ts = TS_FMT.format(new Date());
		String line = String.format("[%s] %s: %s", ts, level, msg);
		writer.println(line);
		System.out.println(line);
	}

	/**
	 * The class lock is reentrant, so calling the two-argument log while holding it is allowed;
	 * the stack trace follows the message line in both outputs.
	 */
	private static synchronized void log(String level, String msg, Throwable t) {
		log(level, msg);
		if (writer != null && t != null) {
			t.printStackTrace(writer);
			t.printStackTrace(System.out);
		}
	}

	public static void debug(String msg) {
		log("DEBUG", msg);
	}

	public static void info(String msg) {
		log("INFO", msg);
	}

	public static void warn(String msg) {
		log("WARN", msg);
	}

	public static void error(String msg) {
		log("ERROR", msg);
	}

	public static void error(String msg, Throwable t) {
		log("ERROR", msg, t);
	}

	/**
	 * Null when neither candidate location was writable.
	 */
	public static File getLogFile() {
		return logFile;
	}
}
