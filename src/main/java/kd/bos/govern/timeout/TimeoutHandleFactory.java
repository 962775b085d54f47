/*
 * Hands out one of two TimeoutHandle implementations, picked on each get() call by a boolean taken
 * from the system property web.request.timeout.enable. Both implementations are created by
 * reflection only once, when get() first loads the holder class. The switch is read again whenever
 * the configuration layer reports a change to that key, so callers should call get() each time
 * rather than keep the result.
 */
package kd.bos.govern.timeout;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutHandleFactory {
	private static final Logger log = LoggerFactory.getLogger(TimeoutHandleFactory.class);
	/**
	 * Volatile so that a value written by the change listener is seen by every thread that calls
	 * get(), with no locking.
	 */
	private static volatile boolean webRequestTimeoutEnable = Boolean.parseBoolean(System.getProperty("web.request.timeout.enable", "false"));

	private TimeoutHandleFactory() {
	}

	public static TimeoutHandle get() {
		return SingletonHolder.getInstance();
	}

	static {
		ConfigurationUtil.observeChange("web.request.timeout.enable", new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				// Reads the system property again rather than using newValue, so the switch takes
				// whatever value the property holds when the notification arrives.
				webRequestTimeoutEnable = Boolean.parseBoolean(System.getProperty("web.request.timeout.enable", "false"));
			}

		});
	}

	private static class SingletonHolder {
		private static final TimeoutHandle automaticImpl;
		private static final TimeoutHandle manualImpl;


		static {
			TimeoutHandle newAutomaticImpl;
			TimeoutHandle newManualImpl;
			// A failure is rethrown as an unchecked KDException. Because it is thrown from a
			// static initializer, the first get() sees an ExceptionInInitializerError and the
			// holder class cannot be used after that.
			try {
				newAutomaticImpl = (TimeoutHandle) Class.forName("kd.bos.mservice.timeout.AutomaticTimeoutHandleImpl").newInstance();
				newManualImpl = (TimeoutHandle) Class.forName("kd.bos.mservice.timeout.ManualTimeoutHandleImpl").newInstance();
			} catch (Exception e) {
				log.error("TimeoutHandleFactory SingletonHolder init instance error:", e);
				throw new KDException(BosErrorCode.govRequestTimeout, new Object[]{e});
			}
			automaticImpl = newAutomaticImpl;
			manualImpl = newManualImpl;
		}

		public static TimeoutHandle getInstance() {
			return webRequestTimeoutEnable ? automaticImpl : manualImpl;
		}
	}
}
