/*
 * Manages five named partial wake locks. Each is created lazily from PowerManager on first use and
 * kept in a static field for the life of the process. Every public acquire and release method is
 * static synchronized on the class, so creation and acquire/release pairs never interleave. The
 * locks are reference counted: each acquire adds a reference, and the CPU may sleep again only
 * after a matching release for each one. The location service lock also keeps its own counter,
 * used only to log unbalanced use.
 */
package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.os.PowerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WakeLocks {

	private static final Logger Log = LoggerFactory.getLogger(WakeLocks.class);

	private static final String ENTITY_ID_REFRESH_WAKELOCK_NAME = "com.example.fieldapp.sec.entityid.refresh.wakelock";
	private static final String GCMHANDLER_WAKELOCK_NAME = "com.example.fieldapp.sec.gcmhandler.wakelock";
	private static final String LOCATION_SERVICE_WAKELOCK_NAME = "com.example.fieldapp.sec.locationservice.wakelock";
	private static final String PUSH_THREAD_WAKELOCK_NAME = "com.example.fieldapp.sec.push.wakelock";
	private static final String TRANSPORT_THREAD_WAKELOCK_NAME = "com.example.fieldapp.sec.transport.wakelock";

	/**
	 * Lazily created by the private getters, which run only inside the synchronized acquire and
	 * release methods.
	 */
	private static volatile PowerManager.WakeLock transportThreadWakeLock = null;
	private static volatile PowerManager.WakeLock pushThreadWakeLock = null;
	private static volatile PowerManager.WakeLock gcmHandlerWakeLock = null;
	private static volatile PowerManager.WakeLock locationServiceWakeLock = null;
	private static volatile PowerManager.WakeLock entityIdRefreshWakeLock = null;
	/**
	 * Tracks outstanding location lock acquires for warnings only; it is clamped at zero and never
	 * decides whether to release.
	 */
	private static volatile int locationServiceRefCount = 0;

	/**
	 * Entity Id refresh wake lock
	 */

	public static synchronized void acquireEntityIdRefreshWakeLock(Context context) {
		PowerManager.WakeLock wakeLock = getEntityIdRefreshWakeLock(context);

		// A repeat acquire is only logged, then still acquired. Two acquires therefore need two
		// releases: the first release leaves the lock held.
		if (wakeLock.isHeld()) {
			Log.warn("**** Entity ID wakelock already held");
		}

		wakeLock.acquire();
	}

	public static synchronized void releaseEntityIdRefreshWakeLock(Context context) {
		PowerManager.WakeLock wakeLock = getEntityIdRefreshWakeLock(context);

		// Releasing a reference-counted lock that is not held throws, so the isHeld check makes an
		// extra release a no-op.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Creates the lock on the first call only; the context passed on later calls is ignored.
	 */
	private static PowerManager.WakeLock getEntityIdRefreshWakeLock(Context context) {
		if (entityIdRefreshWakeLock == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			entityIdRefreshWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ENTITY_ID_REFRESH_WAKELOCK_NAME);
			// Reference counting makes each acquire add a count that a release removes, rather
			// than one release dropping every acquire.
			entityIdRefreshWakeLock.setReferenceCounted(true);
		}

		return entityIdRefreshWakeLock;
	}


	/**
	 * GCM handler wake lock
	 */

	public static synchronized void acquireGCMHandlerWakeLock(Context context) {
		PowerManager.WakeLock wakeLock = getGCMHandlerWakeLock(context);

		if (wakeLock.isHeld()) {
			Log.warn("**** GCM handler wakelock already held");
		}

		wakeLock.acquire();
	}
	
	public static synchronized void releaseGCMHandlerWakeLock(Context context) {
		PowerManager.WakeLock wakeLock = getGCMHandlerWakeLock(context);
		
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private static PowerManager.WakeLock getGCMHandlerWakeLock(Context context) {
		if (gcmHandlerWakeLock == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			gcmHandlerWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GCMHANDLER_WAKELOCK_NAME);
			gcmHandlerWakeLock.setReferenceCounted(true);
		}
		
		return gcmHandlerWakeLock;
	}


	/**
	 * Location service wake lock
	 */

	public static synchronized void acquireLocationServiceWakeLock(Context context) {
		PowerManager.WakeLock wakeLock = getLocationServiceWakeLock(context);
		wakeLock.acquire();
		// The counter is raised after acquire, matching the lock's internal count in the normal
		// case.
		locationServiceRefCount++;

		// More than five outstanding acquires is logged, but the acquire still happens.
		if (locationServiceRefCount > 5) {
			Log.warn("**** Location service wakelock ref cnt > 5: {}", locationServiceRefCount);
		}
	}

	public static synchronized void releaseLocationServiceWakeLock(Context context) {
		PowerManager.WakeLock wakeLock = getLocationServiceWakeLock(context);

		// The counter goes down before the held check. An unmatched release from zero gives -1, is
		// logged and is reset to 0.
		locationServiceRefCount--;

		if (locationServiceRefCount < 0) {
			Log.warn("**** Location service wakelock ref cnt < 0: {}", locationServiceRefCount);
			locationServiceRefCount = 0;
		}

		// Without this check, a release with no outstanding acquire would throw.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private static PowerManager.WakeLock getLocationServiceWakeLock(Context context) {
		if (locationServiceWakeLock == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			locationServiceWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCATION_SERVICE_WAKELOCK_NAME);
			locationServiceWakeLock.setReferenceCounted(true);
		}

		return locationServiceWakeLock;
	}
	
	
	/**
	 * Push registration thread wake lock
	 */
	
	public static synchronized void acquirePushThreadWakeLock(Context context) {
		PowerManager.WakeLock wakeLock = getPushThreadWakeLock(context);
		
		if (wakeLock.isHeld()) {
			Log.warn("**** Push reg thread wakelock already held");
		}
		
		wakeLock.acquire();
	}
	
	public static synchronized void releasePushThreadWakeLock(Context context) {
		PowerManager.WakeLock wakeLock = getPushThreadWakeLock(context);
		
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	private static PowerManager.WakeLock getPushThreadWakeLock(Context context) {
		if (pushThreadWakeLock == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			pushThreadWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PUSH_THREAD_WAKELOCK_NAME);
			pushThreadWakeLock.setReferenceCounted(true);
		}
		
		return pushThreadWakeLock;
	}


	/**
	 * Transport thread wake lock
	 */
	
	public static synchronized void acquireTransportThreadWakeLock(Context context) {
		PowerManager.WakeLock wakeLock = getTransportThreadWakeLock(context);
		
		if (wakeLock.isHeld()) {
			Log.warn("**** Transport thread wakelock already held");
		}
		
		wakeLock.acquire();
	}

	public static synchronized void releaseTransportThreadWakeLock(Context context) {
		PowerManager.WakeLock wakeLock = getTransportThreadWakeLock(context);
		
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	private static PowerManager.WakeLock getTransportThreadWakeLock(Context context) {
		if (transportThreadWakeLock == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			transportThreadWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TRANSPORT_THREAD_WAKELOCK_NAME);
			transportThreadWakeLock.setReferenceCounted(true);
		}
		
		return transportThreadWakeLock;
	}


	/**
	 * Private constructor; the class is only used through its static methods.
	 */
	private WakeLocks() { }
}
